/*
 * Plays a movie passed in the launching intent full screen on a TextureView, sized to fit the
 * usable screen while keeping the movie's aspect ratio, with a tap-toggled control bar on top.
 * onCreate reads the movie, start position, density and article file, computes the layout and
 * builds the controls. The MediaPlayer is created only in onSurfaceTextureAvailable, where it is
 * prepared asynchronously, then seeked to startPos and started. A repeating CountDownTimer
 * refreshes the time labels, seek bar and play icon, records the position in startPos for
 * recreation, and hides the bar. cleanupActivity cancels the timer and releases the player before
 * the activity closes or is destroyed.
 */
package com.allalin.twixlreader.views.detail.article.uibase.movie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.views.detail.article.model.TWXMovie;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.io.File;

public class TWXFullScreenMovie extends Activity implements TextureView.SurfaceTextureListener {

	private Activity mActivity;
	public MediaPlayer mMediaPlayer;
	private TWXMovie mMovie;

	/**
	 * Resource ids filled by setIds and used to find the control views inside the inflated control
	 * layout.
	 */
	private int rsbSeekbar, rtvProgressCurrent, rtvProgressLeft, ribPlayPause, ribFullscreen;
	private int screenWidth, screenHeight;
	private double density;
	private RelativeLayout videocontrols;
	private SeekBar seekbar;
	protected CountDownTimer timer;

	/**
	 * Control bar height in pixels, 40 times the density extra; density 2.0 gives 80.
	 */
	public int MOVIE_CONTROLS_HEIGHT;
	private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);

	/**
	 * Playback position in milliseconds; updated on each timer tick, saved across recreation and
	 * used as the seek target once the player is prepared.
	 */
	private int startPos = 0;
	private File articleFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_movie_fullscreen);

		Intent i = getIntent();
		mMovie = (TWXMovie) i.getSerializableExtra("Movie");
		// A fresh launch takes the intent's "position" extra (default 0); a recreated activity
		// takes the value saved in onSaveInstanceState, so playback resumes where the last tick
		// left it.
		if (savedInstanceState == null) {
			startPos = i.getIntExtra("position", 0);
		} else {
			startPos = savedInstanceState.getInt("startPos");
		}

		screenWidth = TWXDeviceKit.getScreenWidth(this);
		screenHeight = TWXDeviceKit.getScreenHeight(this) - TWXPixelKit.scaledPixel(TWXDeviceKit.getStatusBarHeight(this), this);

		// When the screen is taller than wide the navigation bar is taken from the height,
		// otherwise from the width.
		if (screenHeight > screenWidth)
			screenHeight -= TWXPixelKit.scaledPixel(TWXDeviceKit.getNavigationBarHeight(this), this);
		else
			screenWidth -= TWXPixelKit.scaledPixel(TWXDeviceKit.getNavigationBarHeight(this), this);

		density = i.getDoubleExtra("density", 1.0);
		articleFile = (File) i.getSerializableExtra("articleFile");

		// Must be set before initMovieControls, which sizes and positions the bar with it.
		MOVIE_CONTROLS_HEIGHT = (int) (40 * density);
		setIds();

		mActivity = this;

		RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.relLayout);
		RelativeLayout movieRelLayout = (RelativeLayout) findViewById(R.id.videoRelLayout);

		android.widget.RelativeLayout.LayoutParams videolp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		videolp.setMargins(0, 0, 0, 0);
		movieRelLayout.setLayoutParams(videolp);

		TextureView mTextureView = new TextureView(this);
		double movieHeight, movieWidth;
		// The model's size is the default; for a local file it is replaced by the file's own
		// metadata, and if extraction throws the model values are kept and the error is only
		// logged.
		double movieRealWidth = mMovie.getW();
		double movieRealHeight = mMovie.getH();

		/**
		 * Get width and height from the offline movie if the movie is not
		 * online URL
		 */
		if (!mMovie.getUrl().startsWith("http://") && !mMovie.getUrl().startsWith("https://")) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(TWXFileLocator.getPathForUrl(mMovie.getUrl(), articleFile).toString());

				movieRealWidth = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				movieRealHeight = Double.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				retriever.release();
			} catch (Exception e) {
				TWXLogger.error(e.toString());
			}
		}

		// Resize movie to video dimensions and fit the screen
		if (screenWidth > screenHeight) {
			if (movieRealWidth > movieRealHeight) {
				movieHeight = screenHeight;
				movieWidth = screenHeight * movieRealWidth / movieRealHeight;
			} else {
				movieWidth = screenWidth;
				movieHeight = screenWidth * movieRealHeight / movieRealWidth;
			}
		} else {
			if (movieRealWidth > movieRealHeight) {
				movieWidth = screenWidth;
				movieHeight = screenWidth * movieRealHeight / movieRealWidth;
			} else {
				movieHeight = screenHeight;
				movieWidth = screenHeight * movieRealWidth / movieRealHeight;
			}
		}

		// Only one branch runs, shrinking the oversized side to the screen and recomputing the
		// other from the aspect ratio; the 720x1280 case becomes 1080 high and 607.5 wide.
		if (movieWidth > screenWidth) {
			movieWidth = screenWidth;
			movieHeight = screenWidth * movieRealHeight / movieRealWidth;
		} else if (movieHeight > screenHeight) {
			movieHeight = screenHeight;
			movieWidth = screenHeight * movieRealWidth / movieRealHeight;
		}

		RelativeLayout.LayoutParams texturelp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);

		// Equal halves of the leftover space on each side centre the video; a 607-pixel-wide movie
		// on a 1920-pixel screen gets left and right margins of 656.
		texturelp.setMargins((screenWidth - (int) movieWidth) / 2, (screenHeight - (int) movieHeight) / 2,
				(screenWidth - (int) movieWidth) / 2, (screenHeight - (int) movieHeight) / 2);

		mTextureView.setLayoutParams(texturelp);
		// The player is only created once this listener reports that the texture's surface exists.
		mTextureView.setSurfaceTextureListener(this);
		movieRelLayout.addView(mTextureView);

		initMovieControls(relLayout);

		// Do not display close button when returning to poster frame
		if (!mMovie.isReturnToPosterFrame())
			addCloseButton(relLayout);

		// A tap anywhere on the video area shows or hides the control bar.
		movieRelLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMovieControls();
			}
		});
	}

	private void addCloseButton(RelativeLayout relLayout) {
		// A square of 30 times density pixels in the top-left corner; tapping it releases the
		// player before finishing.
		final Drawable drawable = mActivity.getResources().getDrawable(R.mipmap.webpopupclose);
		ImageView closeview = new ImageView(mActivity);
		closeview.setImageDrawable(drawable);
		closeview.setTag("closeview");

		RelativeLayout.LayoutParams closeview_lp = new RelativeLayout.LayoutParams((int) (30 * density), (int) (30 * density));
		closeview_lp.setMargins(5, 5, 0, 0);

		closeview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cleanupActivity();
				finish();
			}
		});

		relLayout.addView(closeview, closeview_lp);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the position last recorded by the timer so the recreated activity seeks back to
		// it.
		savedInstanceState.putInt("startPos", startPos);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		cleanupActivity();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		cleanupActivity();
		super.onDestroy();
	}

	/**
	 * Safe to reach more than once from close, back and destroy, because the player reference is
	 * cleared after its first release.
	 */
	private void cleanupActivity() {
		if (timer != null)
			timer.cancel();

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	public void initMovieControls(RelativeLayout relLayout) {
		// The top margin of screenHeight minus the bar height pins the bar to the bottom of the
		// video area.
		videocontrols = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_video, null);
		android.widget.RelativeLayout.LayoutParams videocontrolslp = new RelativeLayout.LayoutParams(screenWidth, MOVIE_CONTROLS_HEIGHT);
		videocontrolslp.setMargins(0, screenHeight - MOVIE_CONTROLS_HEIGHT, 0, 0);
		videocontrols.setLayoutParams(videocontrolslp);
		videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
		videocontrols.setTag("videoControls");

		final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
		final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);
		final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);
		ibPlayPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Player and timer are started or stopped together, so the labels freeze while
				// paused; timer is assigned further down in this method, before the bar is added
				// to the layout.
				if (mMediaPlayer != null) {
					if (!mMediaPlayer.isPlaying()) {
						ibPlayPause.setImageResource(R.drawable.media_pause);
						mMediaPlayer.start();
						timer.start();
					} else {
						ibPlayPause.setImageResource(R.drawable.media_play);
						mMediaPlayer.pause();
						timer.cancel();
					}
				}
			}
		});

		seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);
		// This runs from onCreate before any player exists, so the maximum is set later by
		// onPrepared or by a tick that finds it below 1.
		if (mMediaPlayer != null)
			seekbar.setMax(mMediaPlayer.getDuration());

		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Ticks resume after a drag only if the movie is playing.
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mMediaPlayer != null)
					if (mMediaPlayer.isPlaying())
						timer.start();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the timer is cancelled so its ticks do not move the bar
				// while the user drags it.
				if (fromUser) {
					timer.cancel();
					if (mMediaPlayer != null) {
						mMediaPlayer.seekTo(progress);

						// Integer division truncates to whole seconds before formatting; 75 500 ms
						// becomes 75 s, shown as "1:15".
						double currentSeconds = mMediaPlayer.getCurrentPosition() / 1000;
						int minutes = (int) (currentSeconds / 60.0);
						int seconds = (int) (currentSeconds % 60.0);
						tvProgressLeft.setText(minutes + (seconds < 10 ? ":0" : ":") + seconds);
					}
				}
			}
		});

		// A five-second countdown ticking every 300 ms, giving about sixteen refreshes per cycle.
		timer = new CountDownTimer(5000, 300) {
			public void onTick(long millisUntilFinished) {
				// Ticks read the player without a null check; cleanupActivity cancels the timer
				// before it releases and clears the player.
				startPos = mMediaPlayer.getCurrentPosition();

				double currentSeconds = mMediaPlayer.getCurrentPosition() / 1000;
				int currentMinutes = (int) (currentSeconds / 60.0);
				int currentSeconds2 = (int) (currentSeconds % 60.0);
				tvProgressCurrent.setText(currentMinutes + ((currentSeconds2 < 10) ? ":0" : ":") + currentSeconds2);

				// Remaining time is whole duration seconds minus current seconds: 200 000 ms at 75
				// 500 ms gives 200 - 75 = 125 s, shown as "-2:05".
				double lastSeconds = (mMediaPlayer.getDuration() / 1000) - currentSeconds;
				int lastMinutes = (int) (lastSeconds / 60.0);
				int lastSeconds2 = (int) (lastSeconds % 60.0);
				tvProgressLeft.setText("-" + lastMinutes + ((lastSeconds2 < 10) ? ":0" : ":") + lastSeconds2);

				// A maximum below 1 means the duration was not yet known, so this tick sets it
				// instead of the progress.
				if (seekbar.getMax() < 1) {
					seekbar.setMax(mMediaPlayer.getDuration());
				} else {
					double current = mMediaPlayer.getCurrentPosition();
					seekbar.setProgress((int) current);
				}

				if (videocontrols.getVisibility() == View.VISIBLE) {
					if (mMediaPlayer.isPlaying())
						ibPlayPause.setImageResource(R.drawable.media_pause);
					else
						ibPlayPause.setImageResource(R.drawable.media_play);
				}
			}

			// Cancelling and restarting makes the countdown repeat until cleanup, so a bar shown
			// by a tap is hidden at the end of the current cycle, at most five seconds later.
			public void onFinish() {
				if (videocontrols.getVisibility() == View.VISIBLE) {
					videocontrols.setVisibility(View.INVISIBLE);
				}

				timer.cancel();
				timer.start();
			}
		};

		// The fullscreen button closes the activity the same way as the close button.
		ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);
		ibFullscreen.setTag("fullscreen");
		ibFullscreen.setImageResource(R.drawable.media_fullscreen_back);
		ibFullscreen.setEnabled(true);
		ibFullscreen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cleanupActivity();
				finish();
			}
		});

		relLayout.addView(videocontrols);
	}

	private void toggleMovieControls() {
		if (videocontrols.getVisibility() == View.VISIBLE) {
			videocontrols.setVisibility(View.INVISIBLE);
		} else {
			videocontrols.setVisibility(View.VISIBLE);
		}
	}

	private void setIds() {
		rsbSeekbar = R.id.sbSeekbar;
		rtvProgressCurrent = R.id.tvProgressCurrent;
		rtvProgressLeft = R.id.tvProgressLeft;
		ribPlayPause = R.id.ibPlayPause;
		ribFullscreen = R.id.ibFullscreen;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Surface s = new Surface(surface);

		try {
			// If the surface becomes available again, the existing player is reset to its idle
			// state so a new data source can be set.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			} else {
				mMediaPlayer.reset();
			}

			// http and https URLs are streamed directly; any other URL is resolved against
			// articleFile, as in the metadata lookup in onCreate.
			if (mMovie.getUrl().startsWith("http://") || mMovie.getUrl().startsWith("https://"))
				mMediaPlayer.setDataSource(mMovie.getUrl());
			else {
				mMediaPlayer.setDataSource(TWXFileLocator.getPathForUrl(mMovie.getUrl(), articleFile).toString());
			}

			mMediaPlayer.setSurface(s);

			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Seeking to startPos before starting lets a recreated activity continue where
					// it stopped; the seek bar maximum and the timer are set only now that the
					// duration is known.
					mp.seekTo(startPos);
					mp.start();
					if (seekbar != null)
						seekbar.setMax(mp.getDuration());
					if (timer != null)
						timer.start();
				}
			});
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setLooping(mMovie.isLoop());

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					mediaPlayer.setLooping(mMovie.isLoop());

					// With returnToPosterFrame, the end of the movie releases the player and
					// closes the activity.
					if (mMovie.isReturnToPosterFrame()) {
						cleanupActivity();
						finish();
					}
				}
			});

			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					// Returning false makes MediaPlayer report an error through the completion
					// listener, so an error also closes the activity when returnToPosterFrame is
					// set.
					return false;
				}
			});

			// Returns at once; playback begins in onPrepared when the source is ready.
			mMediaPlayer.prepareAsync();

		} catch (Exception e) {
			// A failure here, such as an unreadable path, is only logged, leaving the screen
			// without playback.
			TWXLogger.error(e.toString());
		}
	}
}
