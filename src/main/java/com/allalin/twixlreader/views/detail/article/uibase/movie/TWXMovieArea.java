/*
 * An inline video player that is laid over an article page and either runs the movie inside the
 * page or hands it to a fullscreen activity. startMovie builds a container with a TextureView and,
 * if the movie shows controls, an inflated controls strip and an optional close button. The
 * MediaPlayer is only created once the texture's surface becomes available. Local files are
 * prepared synchronously and started there, while http(s) URLs are prepared asynchronously and
 * started from onPrepared. A CountDownTimer refreshes the time labels and seek bar, and touches
 * show or hide the controls. stopMovie cancels that timer, releases the player and removes the
 * container, resetting the flags so a later startMovie builds everything again.
 */
package com.allalin.twixlreader.views.detail.article.uibase.movie;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXMovie;
import com.allalin.twixlreader.views.detail.article.uibase.TWXUISound;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Only the TextureView surface, prepared, completion, touch and click callbacks carry behaviour;
 * the SurfaceHolder callbacks and most texture callbacks are empty.
 */
public class TWXMovieArea extends RelativeLayout implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback, TextureView.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        TextureView.OnClickListener {
    /**
     * Only MULTISTATE and SCROLLABLE are tested, in startMovie, where they reset the fullscreen
     * flag.
     */
    public enum MovieLayoutType {
        VANILLA,
        MULTISTATE,
        SCROLLABLE
    };

    private TWXMovie movie;

    private TextureView videoview;
    /**
     * Guards clickFullscreen so the fullscreen activity is launched once; stopMovie clears it.
     */
    private boolean isMovieFullscreen;
    private MediaPlayer mMediaPlayer;
    /**
     * False until the first startMovie builds the container, so later calls only toggle pause and
     * resume; the delayed start in playMovie also checks it so a stopped movie is not restarted.
     */
    private boolean isMoviePlaying = false;
    private RelativeLayout globalmoviecontainer;
    /**
     * Grey at alpha 60 of 255, so the video shows through the controls strip.
     */
    private int MOVIE_CONTROLS_BACKGROUND_COLOR = Color.argb(60, 163, 163, 163);
    /**
     * Height of the controls strip in pixels, set in the constructor from the page's screen
     * density.
     */
    private int MOVIE_CONTROLS_HEIGHT;
    private RelativeLayout videocontrols;
    /**
     * Resource ids for the controls, filled by setIds before initMovieControls looks them up.
     */
    private int rsbSeekbar;
    private int rtvProgressCurrent;
    private int rtvProgressLeft;
    private int ribPlayPause;
    private int ribFullscreen;
    /**
     * Stays null until initMovieControls runs, which is why onTouch and stopMovie test it before
     * use.
     */
    private CountDownTimer timer;
    /**
     * Time of the last handled touch, used by onTouch to ignore touches that come within 200 ms.
     */
    private long previous;

    private TWXDetailPageArticle mDetailPage;
    private MovieLayoutType parentType;

    public TWXMovieArea(Context context, TWXMovie movieModel, MovieLayoutType layoutType, TWXDetailPageArticle detailPage) {
        super(context);
        this.movie = movieModel;
        this.parentType = layoutType;
        this.mDetailPage = detailPage;

        // For example, a density of 2.0 gives a strip 80 px high.
        MOVIE_CONTROLS_HEIGHT = (int) (40.0 * mDetailPage.screenDensity);
    }

    public void startMovie(boolean fromFullScreen) {
        // Always stop other sounds
        TWXUISound.stopSound();

        // A fullscreen movie opens the fullscreen activity unless the call comes from there; when
        // it does, neither branch runs and nothing happens.
        if (movie.isPlayFullscreen() && !fromFullScreen) {
            clickFullscreen();
        } else if (!movie.isPlayFullscreen()) {
            // Only the first call builds the views; a repeat call toggles pause and resume, and
            // only when controls are shown.
            if (!isMoviePlaying) {
                isMoviePlaying = true;

                this.setIds();

                // The box is the movie's frame scaled to the page; x is derived from the whole
                // page, y from its scale alone.
                final int x = Math.round(movie.getScaledX(mDetailPage));
                final int y = Math.round(movie.getScaledY(mDetailPage.scale));
                final int w = (int) Math.round(movie.getW() * mDetailPage.scale);
                final int h = (int) Math.round(movie.getH() * mDetailPage.scale);
                // Fallback intrinsic size used for remote URLs or when metadata cannot be read;
                // only its aspect ratio matters below.
                double videoWidth = (movie.getW() * mDetailPage.screenDensity);
                double videoHeight = (movie.getH() * mDetailPage.screenDensity);

                // If offline try to get video metadata
                if (!movie.getUrl().startsWith("http://") && !movie.getUrl().startsWith("https://")) {
                    // If either metadata value is missing, Double.valueOf throws, the error is
                    // logged and the fallback values are kept, with the width possibly already
                    // replaced.
                    try {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(TWXFileLocator.getPathForUrl(movie.getUrl(), mDetailPage.articleFile).toString());
                        String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

                        videoWidth = Double.valueOf(width);
                        videoHeight = Double.valueOf(height);
                        retriever.release();
                    } catch (Exception e) {
                        TWXLogger.error(e);
                    }
                }

                // Fits the video into the w×h box while keeping its aspect ratio. For example, a
                // 400×300 box with a 1920×1080 video takes the first branch, giving a height of
                // 300 and a width of 300·1920/1080 ≈ 533.
                double movieHeight, movieWidth;
                if (w > h) {
                    if (videoWidth > videoHeight) {
                        movieHeight = h;
                        movieWidth = (h * videoWidth) / videoHeight;
                    } else {
                        movieWidth = w;
                        movieHeight = (w * videoHeight) / videoWidth;
                    }
                } else {
                    if (videoWidth > videoHeight) {
                        movieWidth = w;
                        movieHeight = (w * videoHeight) / videoWidth;
                    } else {
                        movieHeight = h;
                        movieWidth = (h * videoWidth) / videoHeight;
                    }
                }

                // The first guess can overflow the box, so it is clamped once more. In the
                // example, 533 > 400 gives a width of 400 and a height of 400·1080/1920 = 225,
                // letterboxed inside the box.
                if (movieWidth > w) {
                    movieWidth = w;
                    movieHeight = (w * videoHeight) / videoWidth;
                } else {
                    if (movieHeight > h) {
                        movieHeight = h;
                        movieWidth = (h * videoWidth) / videoHeight;
                    }
                }

                RelativeLayout.LayoutParams lp;

                // The container fills the movie's scaled box, placed with left and top margins
                // inside this layout.
                this.globalmoviecontainer = new RelativeLayout(getContext());
                lp = new RelativeLayout.LayoutParams(w, h);
                lp.setMargins(x, y, 0, 0);
                if (parentType == MovieLayoutType.MULTISTATE || parentType == MovieLayoutType.SCROLLABLE) {
                    isMovieFullscreen = false;
                }

                // The player is not created here. It is created in onSurfaceTextureAvailable, once
                // the view is attached and its surface exists.
                this.videoview = new TextureView(getContext());
                videoview.setTag(movie.getId());
                this.isMoviePlaying = true;
                this.videoview.setSurfaceTextureListener(this);

                // Center
                RelativeLayout.LayoutParams centerlp = new RelativeLayout.LayoutParams((int) movieWidth, (int) movieHeight);
                // The video is centred, so any space left by the aspect fit is split evenly on
                // both sides.
                centerlp.addRule(CENTER_HORIZONTAL, RelativeLayout.TRUE);
                centerlp.addRule(CENTER_VERTICAL, RelativeLayout.TRUE);

                globalmoviecontainer.addView(videoview, centerlp);
                if (movie.isShowControls()) {
                    // Add controls
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent; its size and position come from lpcontrols when
                    // it is added.
                    this.videocontrols = (RelativeLayout) inflater.inflate(R.layout.layout_video, null);
                    videocontrols.setBackgroundColor(MOVIE_CONTROLS_BACKGROUND_COLOR);
                    videocontrols.setTag("videocontrols");
                    videocontrols.setVisibility(View.VISIBLE);

                    // The top margin of h minus the strip height pins the strip to the bottom edge
                    // of the box.
                    final RelativeLayout.LayoutParams lpcontrols = new RelativeLayout.LayoutParams(w, MOVIE_CONTROLS_HEIGHT);
                    lpcontrols.setMargins(0, h - MOVIE_CONTROLS_HEIGHT, 0, 0);
                    // Starts the debounce clock, so a touch within 200 ms of starting is ignored.
                    previous = System.currentTimeMillis();

                    // Touches toggle the controls only when the movie has controls.
                    videoview.setOnTouchListener(TWXMovieArea.this);

                    globalmoviecontainer.addView(videocontrols, lpcontrols);

                    // A black background fills the letterbox areas, but only for movies with
                    // controls.
                    this.globalmoviecontainer.setBackgroundColor(Color.BLACK);

                    // Close button
                    if (!movie.isReturnToPosterFrame()) {
                        // No close button when the movie returns to its poster frame, because
                        // onCompletion then removes the player on its own.
                        addCloseButton();
                    }
                }

                globalmoviecontainer.setLayoutParams(lp);
                // Attaching the container makes the TextureView create its surface, which calls
                // onSurfaceTextureAvailable.
                addView(globalmoviecontainer);
            } else {
                if (movie.isShowControls()) {
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        pauseMovie();
                    } else {
                        resumeMovie();
                    }
                }
            }
        }
    }

    public void pauseMovie() {
        if (this.mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Cancels the timer before releasing the player so onTick cannot query it afterwards. It then
     * clears both flags and removes the container; a failed removal is only logged.
     */
    public void stopMovie() {
        if (timer != null) {
            timer.cancel();
        }

        if (this.mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        isMoviePlaying = false;
        isMovieFullscreen = false;
        if (this.videoview != null && this.globalmoviecontainer != null) {
            try {
                videoview.setVisibility(View.INVISIBLE);
                globalmoviecontainer.setVisibility(View.INVISIBLE);
                removeView(globalmoviecontainer);
            } catch (Exception e) {
                TWXLogger.error("Failed to remove view", e);
            }
        }
    }

    public void resumeMovie() {
        if (this.mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    /**
     * The delay is in seconds; for example, a delay of 3 schedules the start 3000 ms later on a
     * background Timer thread, which then posts to the UI thread.
     */
    public void playMovie(int delay) {
        if (delay > 0) {
            // The current player is captured so the delayed task can tell whether it has since
            // been replaced or the movie stopped.
            final MediaPlayer player = mMediaPlayer;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run()
                {
                    // executed once the delay has passed
                    mDetailPage.getActivity().runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            // Skips the start if no player existed when scheduled, if a new player
                            // has taken its place, or if stopMovie has run in the meantime.
                            if (player == null || player != mMediaPlayer || !isMoviePlaying) {
                                return;
                            }
                            player.start();
                            if (videocontrols != null) {
                                // Keeps the controls strip drawn above the video once playback
                                // begins.
                                videocontrols.bringToFront();
                            }
                        }
                    });
                }
            }, delay * 1000);
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface wraps the texture that the TextureView has just made available; the player
        // renders into it.
        Surface s = new Surface(surface);

        try
        {
            mMediaPlayer = new MediaPlayer();

            // Local paths are resolved relative to the article file.
            if (!movie.getUrl().startsWith("http://") && !movie.getUrl().startsWith("https://")) {
                mMediaPlayer.setDataSource(TWXFileLocator.getPathForUrl(movie.getUrl(), mDetailPage.articleFile).toString());
            } else {
                mMediaPlayer.setDataSource(movie.getUrl());
            }

            mMediaPlayer.setSurface(s);
            // Remote streams are prepared asynchronously and the method returns early; onPrepared
            // then handles looping, the delayed start and the controls.
            if (movie.getUrl().startsWith("http://") || movie.getUrl().startsWith("https://")) {
                mMediaPlayer.setOnPreparedListener(this);
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.prepareAsync();
                return;
            }
            // Local files are prepared synchronously on the UI thread, so playback and controls
            // can be set up right after it returns.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(movie.isLoop());

            // start playback with delay
            playMovie((int) movie.getDelay());

            // Controls are set up only after prepare, because initMovieControls reads the duration
            // for the seek bar.
            if (movie.isShowControls()) {
                // Init movie controls
                initMovieControls();
            }

            mMediaPlayer.setOnCompletionListener(this);
            // Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion.
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
        }
        catch (Exception e)
        {
            // Any failure in creating or preparing the player is logged, and the container stays
            // on screen without video.
            TWXLogger.error(e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    private void setIds() {
        this.rsbSeekbar = R.id.sbSeekbar;
        this.rtvProgressCurrent = R.id.tvProgressCurrent;
        this.rtvProgressLeft = R.id.tvProgressLeft;
        this.ribPlayPause = R.id.ibPlayPause;
        this.ribFullscreen = R.id.ibFullscreen;
    }

    /**
     * Touches within 200 ms of the last handled one are ignored. Any other touch flips the
     * controls' visibility and restarts the 5 s countdown that hides them again. Returning false
     * leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        long current = System.currentTimeMillis();
        if (current - previous > 200) {
            previous = System.currentTimeMillis();
            if (videocontrols != null) {
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    videocontrols.setVisibility(View.INVISIBLE);
                } else {
                    videocontrols.setVisibility(View.VISIBLE);
                }
            }

            if (timer != null) {
                timer.cancel();
                timer.start();
            }
        }

        return false;
    }

    /**
     * When the movie loops, MediaPlayer does not report completion, so this runs only at the end
     * of a non-looping movie or after an error.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Should return to poster frame
        if (movie != null && movie.isReturnToPosterFrame()) {
            stopMovie();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(movie.isLoop());
        // The identity check ignores callbacks from a player that has since been replaced. Local
        // files were already started in onSurfaceTextureAvailable, so only remote ones are started
        // here.
        if (mp == mMediaPlayer && (movie.getUrl().startsWith("http://") || movie.getUrl().startsWith("https://"))) {
            // start playback with delay
            playMovie((int) movie.getDelay());
            if (movie.isShowControls()) {
                // Init movie controls
                initMovieControls();
            }
        }
        // Starts the 5 s countdown that refreshes the time display and hides the controls.
        if (movie.isShowControls() && timer != null) {
            timer.start();
        }
    }

    /**
     * Adds a 30 dp square close button at the top-left of the container, with raw 5 px margins;
     * its tag is what onClick matches.
     */
    private void addCloseButton() {
        Resources res = this.getContext().getResources();
        final Drawable drawable = res.getDrawable(R.mipmap.webpopupclose);

        ImageView closeview = new ImageView(this.getContext());
        closeview.setImageDrawable(drawable);
        closeview.setTag("closeview");
        RelativeLayout.LayoutParams closeview_lp = new RelativeLayout.LayoutParams((int) (30.0 * mDetailPage.screenDensity), (int) (30.0 * mDetailPage.screenDensity));
        closeview_lp.setMargins(5, 5, 0, 0);
        closeview.setOnClickListener(this);

        globalmoviecontainer.addView(closeview, closeview_lp);
    }

    /**
     * Only the close button is handled, matched by its tag, and it tears the movie down.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            if (v.getTag().equals("closeview")) {
                stopMovie();
            }
        }
    }

    private void addMovieControlsToContainer(RelativeLayout movieControls, RelativeLayout childContainer, TWXMovie movie, RelativeLayout.LayoutParams lpnested) {
    }

    /**
     * Requires videocontrols to be inflated and the ids set, and is called only for movies with
     * controls. The listeners refer to timer, which is assigned at the end of this method and is
     * used only when the listeners fire later.
     */
    private void initMovieControls() {
        final SeekBar seekbar = (SeekBar) videocontrols.findViewById(rsbSeekbar);
        final TextView tvProgressCurrent = (TextView) videocontrols.findViewById(rtvProgressCurrent);
        final TextView tvProgressLeft = (TextView) videocontrols.findViewById(rtvProgressLeft);
        final ImageButton ibPlayPause = (ImageButton) videocontrols.findViewById(ribPlayPause);
        final ImageButton ibFullscreen = (ImageButton) videocontrols.findViewById(ribFullscreen);

        ibPlayPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pausing cancels the timer so the controls stay visible; playing restarts the
                // countdown.
                if (mMediaPlayer.isPlaying()) {
                    ibPlayPause.setImageResource(R.drawable.media_play);
                    pauseMovie();
                    timer.cancel();
                } else {
                    ibPlayPause.setImageResource(R.drawable.media_pause);
                    playMovie(0);
                    timer.start();
                }
            }
        });

        if (this.mMediaPlayer != null) {
            // The seek bar works in milliseconds. A duration below 1 is fixed later by onTick.
            seekbar.setMax(mMediaPlayer.getDuration());
        }

        // Add listener to update seekBar
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Only user drags seek. The timer is cancelled so the controls are not hidden
            // mid-drag, and onStopTrackingTouch restarts it only if the movie is playing.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // When the seek bar changes progress manually
                if (fromUser) {
                    timer.cancel();
                    mMediaPlayer.seekTo(progress);

                    // Integer division truncates to whole seconds; for example, 125400 ms gives
                    // 125 s, so m is 2 and s is 5, shown as "2:05".
                    double current = mMediaPlayer.getCurrentPosition() / 1000;
                    int m = (int) (current / 60d);
                    int s = (int) (current%60d);

                    tvProgressCurrent.setText(m + (s < 10 ? ":0" : ":") + s);

                    // With a 200 s duration and 125 s played, 75 s are left, shown as "-1:15".
                    double left = (mMediaPlayer.getDuration() / 1000) - current;
                    m = (int) (left / 60d);
                    s = (int) (left % 60);

                    tvProgressLeft.setText("-" + m + (s < 10 ? ":0" : ":") + s);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mMediaPlayer.isPlaying()) {
                    timer.start();
                }
            }
        });

        ibFullscreen.setEnabled(true);
        ibFullscreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickFullscreen();
            }
        });

        // Ticks every 300 ms to refresh the labels and seek bar. After 5 s onFinish hides the
        // controls and restarts, so the refresh continues until the timer is cancelled.
        timer = new CountDownTimer(5000, 300) { // adjust the milli seconds here

            public void onTick(long millisUntilFinished) {
                double current = mMediaPlayer.getCurrentPosition() / 1000;
                int m = (int) (current / 60d);
                int s = (int) (current%60d);
                tvProgressCurrent.setText(m + (s < 10 ? ":0" : ":") + s);

                double left = (mMediaPlayer.getDuration() / 1000) - current;
                m = (int) (left / 60d);
                s = (int) (left % 60);

                tvProgressLeft.setText("-" + m + (s < 10 ? ":0" : ":") + s);

                // A maximum below 1 means the duration was not known when the controls were set
                // up, so it is read again instead of setting progress.
                if (seekbar.getMax() < 1){
                    seekbar.setMax(mMediaPlayer.getDuration());
                } else {
                    current = mMediaPlayer.getCurrentPosition();
                    seekbar.setProgress((int) current);
                }
                // The play and pause icon is kept in sync with the player only while the controls
                // are visible.
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    if (mMediaPlayer.isPlaying()) {
                        ibPlayPause.setImageResource(R.drawable.media_pause);
                    } else {
                        ibPlayPause.setImageResource(R.drawable.media_play);
                    }
                }
            }

            // Restarting here keeps the periodic refresh going even after the controls are hidden.
            public void onFinish() {
                if (videocontrols.getVisibility() == View.VISIBLE) {
                    videocontrols.setVisibility(View.INVISIBLE);
                }
                timer.cancel();
                timer.start();
            }
        };
    }

    /**
     * The flag stops repeated taps from opening several fullscreen activities.
     */
    private void clickFullscreen() {
        // Go to fullscreen
        if (!isMovieFullscreen) {
            isMovieFullscreen = true;
            goToFullscreenMovie();
        }
    }

    /**
     * Sends the movie, the density and the article file, with position 0 so fullscreen playback
     * starts from the beginning. The inline player is then stopped and removed.
     */
    private void goToFullscreenMovie() {
        Intent intent = new Intent(getContext(), TWXFullScreenMovie.class);
        intent.putExtra("Movie", movie);
        intent.putExtra("density", mDetailPage.screenDensity);
        intent.putExtra("articleFile", mDetailPage.articleFile);
        intent.putExtra("position", 0);

        TWXDetailCollectionActivity activity = (TWXDetailCollectionActivity) mDetailPage.getActivity();
        // This static flag is set before the activity starts.
        TWXDetailCollectionActivity.fromFullScreen = true;

        // Start Fullscreen movie activity
        mDetailPage.getActivity().startActivity(intent);

        stopMovie();
    }

    private void startControlsTimer() {
    }
}
