/*
 * Shows a numbered series of image files one frame at a time, advanced either by a timer
 * (autoplay) or by horizontal drags. The constructor shows the first image, and init wires a
 * gesture detector and a Runnable posted on a Handler. Both paths change the shared frame index
 * image and then call renderImageSequence, which builds the frame's file name, decodes it into a
 * reused bitmap and displays it. Taps toggle autoplay, and stopAutoPlay or cleanUp remove any
 * pending frame advance.
 */
package com.allalin.twixlreader.views.detail.article.uibase.imagesequence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXImageSequence;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TWXImageSequenceView extends AppCompatImageView {
	Context context;
	
	/**
	 * Accumulated horizontal drag in pixels, kept within 0..mMaxScroll and divided by the
	 * pixels-per-frame value to pick the frame.
	 */
	private double totalX 		= 0;
	private TWXImageSequence imageSequence;
	
	/**
	 * Current frame index; previousImage starts at -1 so the first render always decodes a frame.
	 */
	private int image 		= 0; 
	private int previousImage = -1;
	
	private Handler refresh;
	private Runnable runnable;
	private boolean autoplayTriggered = false;
	
	/**
	 * Shared across decodes; after the first load its inBitmap points at decodedBitmap so later
	 * frames reuse that pixel buffer.
	 */
	private BitmapFactory.Options mBitmapOptions = null;
	
	private Bitmap decodedBitmap;
	
	private GestureDetector mGestureDetector;
	private boolean analyticsSend = false;
	
	private TWXDetailPageArticle twxDetailPageArticle;
	private ScrollView scrollview;
	

	
	@SuppressWarnings("deprecation")
	public TWXImageSequenceView(Context context, TWXDetailPageArticle twxDetailPageArticle, AttributeSet attrs, TWXImageSequence imageSequenceO) {
		super(context, attrs);
		
		this.refresh = new Handler();
		
		this.imageSequence = imageSequenceO;
		this.context = context;
		this.twxDetailPageArticle = twxDetailPageArticle;

		init(twxDetailPageArticle);

	}
	
	private void init(TWXDetailPageArticle twxDetailPageArticle){

		GestureListener mGestureListener = new GestureListener();
		
		this.mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);
		
		analyticsSend = false;
		
			Drawable d = TWXFile.loadImage(imageSequence.getFirstImageUrl(), twxDetailPageArticle.articleFile);
			this.setImageDrawable(d);
		
		this.setScaleType(ImageView.ScaleType.FIT_CENTER);
		

			
		this.scrollview = twxDetailPageArticle.getScrollView();
		
		// With image 0 and previousImage -1 this immediately replaces the first image with frame
		// 000 from the numbered series.
		renderImageSequence();

		// Advances one frame per interval; wraps around when looping, otherwise stops after the last frame
		this.runnable = new Runnable(){
            public void run() {
            	// Without looping the index still rises past the last frame: with 10 frames, after
            	// frame 9 image becomes 10, nothing is rendered and the runnable is not posted
            	// again.
            	int mMaxCount = imageSequence.getCount()-1;

            		image++;
            	if ( imageSequence.isLoop() ) {
            		if (image > mMaxCount) {
            			image = 0;
            		}
            		renderImageSequence();
            		refresh.postDelayed(this, (long)imageSequence.getInterval());
            	} else {
            		if (image <= mMaxCount) {
            			renderImageSequence();
            			refresh.postDelayed(this, (long)imageSequence.getInterval());
            		}
            	}
               }
        };
         
	}
	
	
	
		
	/**
	 * Starts only for autoplay sequences and only once until stopAutoPlay resets the flag; the
	 * first advance waits delay plus one interval.
	 */
	public void runAutoPlay(){
		if ( imageSequence.isAutoPlay() ) {
			if (!autoplayTriggered) {
				autoplayTriggered = true;
				refresh.postDelayed(runnable, (long)(imageSequence.getDelay() + imageSequence.getInterval()));
			}
		}
	}
	
	
	/**
	 * The frame index is kept, so a later runAutoPlay resumes from the current frame.
	 */
	public void stopAutoPlay(){
		autoplayTriggered = false;
		refresh.removeCallbacks(runnable);
	}


	public void cleanUp(){
		refresh.removeCallbacks(runnable);
		this.setImageBitmap(null);
	}
	 
	
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		Drawable d =  this.getDrawable();
		if (d != null) {
		d.setDither(true);
		}
	}

	
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent e) {
		    return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (autoplayTriggered){
				stopAutoPlay();
			} else {
				runAutoPlay();
			}
		    return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			
			if ( !imageSequence.isAutoPlay() ) {
				
				// Pixels of drag per frame, truncated to int. Example: width 1000 and 20 frames
				// give 50, so mMaxScroll is 999 and totalX 260 selects frame 5.
				int mScrollSpeed = (int)imageSequence.getW()/imageSequence.getCount();				
				int mMaxScroll = imageSequence.getCount() * mScrollSpeed - 1;
				// distanceX is the previous minus the new position, so a rightward drag is
				// negative; negating it makes rightward drags advance frames unless reverse is
				// set.
				if ( !imageSequence.isReverse() ) {
					distanceX *= -1;
				}
				
				if ( imageSequence.isLoop() ) {
					
					// Looping jumps to the opposite end instead of carrying the overshoot.
					if ( totalX + distanceX > mMaxScroll ) {
						totalX = 0;
					} else if ( totalX + distanceX < 0 ) {
						totalX = mMaxScroll;
					} else {
						totalX = totalX + distanceX;
					}
					
					
				} else {
					
					if ( totalX + distanceX > mMaxScroll ) {
						totalX = mMaxScroll;
					} else if ( totalX + distanceX < 0 ) {
						totalX = 0;
					} else {
						totalX = totalX + distanceX;
					}
					
				}
				
				// Only the index changes here; onTouchEvent renders it on ACTION_MOVE.
				image = (int)(totalX / mScrollSpeed);			
					
			}
			
		    return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}
	


	
	@SuppressLint("ClickableViewAccessibility") @Override
	public boolean onTouchEvent(MotionEvent ev) {

		boolean handled = false; 
		
		// Stops an enclosing ScrollView from taking over the touch stream so horizontal drags
		// reach this view.
		if ( imageSequence.isAllowSwiping() ) {
			
		   	if ( scrollview != null ) {
		   		scrollview.requestDisallowInterceptTouchEvent(true);
		   	}
		    
		    // Runs before rendering so onScroll has already updated image for this move event.
		    handled = mGestureDetector.onTouchEvent(ev);
			final int action = ev.getAction();
			switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_MOVE: {
				if (!analyticsSend) {
					analyticsSend = true;
				}
				
				renderImageSequence();

				break;
			}
			}
		} else {
			// Without swiping, touches reach the detector only for tap-to-pause autoplay
			// sequences; otherwise the event is reported unhandled.
			if ( imageSequence.isAutoPlay() ) {
				if ( imageSequence.isTapPlayPause() ) {
					handled = mGestureDetector.onTouchEvent(ev);
				}
			}
		}
		

		return handled;

	}

	

	public void renderImageSequence(){

		// Skips decoding when small drags stay on the same frame.
		if (image != previousImage) {
			previousImage = image;
			
			// Frame numbers are zero-padded to three digits
			String imagenumber;
			// Example: 7 becomes "007", 42 becomes "042" and 123 stays "123"; indices of 1000 or
			// more get four digits.
			if (image < 10) {
				imagenumber = "00"+image;
			} else if (image < 100) {
				imagenumber = "0"+image;
			} else {
				imagenumber = image+"";
			}

			try {

					// Frame files are named basepath_NNN.format and resolved against the article's
					// files.
					File imageFile = TWXFileLocator.getPathForUrl(imageSequence.getBasepath()+"_"+imagenumber+"."+imageSequence.getFormat(), twxDetailPageArticle.articleFile);

					loadImageFromSD(false,imageFile);
					
				this.setImageBitmap( decodedBitmap );
				
			} catch (Exception e1) {
				// previousImage is already updated, so a failed frame is not retried until the
				// index changes.
				TWXLogger.error(e1.toString());
			}
		}

	}


	
	
	private void loadImageFromAssets( boolean createNew, InputStream is  ){
		
		if (mBitmapOptions == null || createNew ) {
			
	        mBitmapOptions = new BitmapFactory.Options();
	        mBitmapOptions.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(is, null, mBitmapOptions);
	        
	        decodedBitmap = Bitmap.createBitmap(
	        		mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);
	        mBitmapOptions.inJustDecodeBounds = false;
	        mBitmapOptions.inBitmap = decodedBitmap;
	        mBitmapOptions.inSampleSize = 1;
	        mBitmapOptions.inScaled = false;
	        mBitmapOptions.inPurgeable = true;
	        BitmapFactory.decodeStream(is, null, mBitmapOptions);
	        
		  } else {

		        mBitmapOptions.inBitmap = decodedBitmap;
		        
		        try{
		        	
		        	decodedBitmap = BitmapFactory.decodeStream(is, null, mBitmapOptions);

		        } catch (IllegalArgumentException e) {
		        	//Bitmap is already created so we want to restore from a fresh one
		        	loadImageFromAssets(true, is);
		        }
		        
		  }
		
	}
	
	/**
	 * On the first call or when createNew is set, reads only the image bounds, allocates an
	 * ARGB_8888 bitmap of that size and decodes into it. Later calls decode into the existing
	 * bitmap, and an IllegalArgumentException, as when that bitmap cannot hold the new frame,
	 * restarts with a fresh allocation. Other failures are logged and not rethrown.
	 */
	private void loadImageFromSD( boolean createNew, File file ) throws IOException{
		try{
		
		if (mBitmapOptions == null || createNew ) {
			
	        mBitmapOptions = new BitmapFactory.Options();
	        mBitmapOptions.inJustDecodeBounds = true;
	        
	        decodeFile(file, mBitmapOptions);
	        
	        decodedBitmap = Bitmap.createBitmap(
	        		mBitmapOptions.outWidth, mBitmapOptions.outHeight, Bitmap.Config.ARGB_8888);
	        mBitmapOptions.inJustDecodeBounds = false;
	        mBitmapOptions.inBitmap = decodedBitmap;
	        mBitmapOptions.inSampleSize = 1;
	        mBitmapOptions.inScaled = false;
	        mBitmapOptions.inPurgeable = true;
	        decodeFile(file, mBitmapOptions);
	        
		  } else {

		        mBitmapOptions.inBitmap = decodedBitmap;
		        
		        try{

			        decodedBitmap = decodeFile(file, mBitmapOptions);
		   
		        } catch (IllegalArgumentException e) {
		        	//Bitmap is already created so we want to restore from a fresh one
		        	loadImageFromSD(true, file);
		        }
		        
		  }
        
		} catch (Exception e) {
            TWXLogger.error("loadImageFromSD " + e.toString());
        }
	}
	
	/**
	 * Opens a new stream on each call and closes it in finally, so the bounds pass and the pixel
	 * pass each read the file from its start.
	 */
	private static Bitmap decodeFile(File file, BitmapFactory.Options options) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			return BitmapFactory.decodeStream(fis, null, options);
		} finally {
			fis.close();
		}
	}
	
}
