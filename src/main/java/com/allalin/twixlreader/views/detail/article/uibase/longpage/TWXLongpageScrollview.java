/*
 * Shows a tall article page in a vertical scroll view by cutting it into horizontal slices, each
 * two thirds of the article frame high, and decoding only the slices near the visible area.
 * render() first shows a thumbnail, then a background task opens either the PDF (to read its page
 * size) or a region decoder for the image. When that task completes it creates one ImageView per
 * full slice plus one for the leftover bottom strip, and starts worker tasks for the first three
 * slices and the strip. onScrollChanged then moves a window of slice positions as the scroll
 * offset crosses slice boundaries, starting a task for each newly reached slice. cleanup() cancels
 * the tasks, drops the bitmaps and resets the window so that render() can run again.
 */
package com.allalin.twixlreader.views.detail.article.uibase.longpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.bitmap.TWXBitmapDecoderWorkerTask;
import com.allalin.twixlreader.views.detail.article.bitmap.TWXBitmapPdfWorkerTask;
import com.allalin.twixlreader.views.detail.article.model.TWXPage;
import com.allalin.twixlreader.views.detail.article.model.TWXPublication;
import com.allalin.twixlreader.views.detail.article.util.TWXFileLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TWXLongpageScrollview extends ScrollView {
	/**
	 * Scaled page size in view pixels, set in onPostExecute as the page's width and height times
	 * the article scale.
	 */
	private int pageHeight;
	private int pageWidth;
	/**
	 * Parallel to imagesRendered: index i is the slice whose top sits at SPLIT_HEIGHT*i. The
	 * bottom strip is kept apart in imageviewlatest.
	 */
	private List<ImageView> images = new ArrayList<ImageView>();
	/**
	 * Set true just before a slice's task starts and cleared only by cleanup, so each slice is
	 * decoded at most once per render.
	 */
	private List<Boolean> imagesRendered = new ArrayList<Boolean>();
	/**
	 * Every started task is kept here so that cleanup can cancel it.
	 */
	private List<TWXBitmapPdfWorkerTask> taskspdf = new ArrayList<TWXBitmapPdfWorkerTask>();
	private List<TWXBitmapDecoderWorkerTask> tasks = new ArrayList<TWXBitmapDecoderWorkerTask>();
	/**
	 * Slice height in view pixels: two thirds of the article frame height, truncated, e.g. 800 for
	 * a 1200-pixel frame.
	 */
	private int SPLIT_HEIGHT;
	/**
	 * The same slice height measured in source-image rows, used for the region-decoder bounds.
	 */
	private int IMAGE_SPLIT_HEIGHT;
	/**
	 * Number of full slices, plus one once onPostExecute adds the bottom strip.
	 */
	private int totalItems;
	/**
	 * Labels from 1 to 3 that rotate on each window shift; the three scroll branches differ only
	 * in which labels they set next.
	 */
	private int lowImage = 1;
	private int highImage = 1;
	/**
	 * One-based positions of the first and last slice in the current window. The next slice loaded
	 * downward is index highImagePosition, and the next one upward is index lowImagePosition-2.
	 */
	private int lowImagePosition = 1;
	private int highImagePosition = 1;
	/**
	 * Number of full slices, fixed before the bottom strip is counted, so the downward window
	 * stops at the last full slice.
	 */
	private int maxImagePosition;
	/**
	 * Scroll offsets that trigger a shift: scrolling above lowImageY moves the window up, and
	 * scrolling below highImageY moves it down. Both move by SPLIT_HEIGHT on each shift.
	 */
	private int lowImageY;
	private int highImageY;
	private ImageView imageviewlatest;
	/**
	 * Height of the leftover bottom strip in view pixels; latestVerticalImageHeight holds the same
	 * strip in source rows.
	 */
	private double latestVerticalHeight;
	private TWXDetailPageArticle twxDetailPageArticle;
	/**
	 * Page size read from the PDF on the background thread and used only in onPostExecute.
	 */
	private PointF pt;
	private double latestVerticalImageHeight;
	private BitmapFactory.Options bitmapOptions;
	private BitmapRegionDecoder bitmapDecoder;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Whole PDF file held in memory and handed to each PDF slice task.
	 */
	private byte[] data;
	private boolean pdfBased = false;
	private TWXPage longpage;
	private Context context;
	/**
	 * Opacity value passed unchanged to every PDF slice task.
	 */
	private double opacity = 255;
	private boolean scrollingToTop = false;
	private boolean scrollingToBottom = false;
	private boolean isRendered = false;
	private AsyncTask<Void,Void,String> loadTask;
	private ImageView thumbImageView;
	private TWXPublication twxPublication;
	private TWXLongpageBackgroundContainer backgroundContainer;
	public TWXLongpageInteractiveContainer interactiveContainer;

  /**
   * Chooses the PDF path when the page's full-size file name ends in .pdf, and otherwise treats
   * the file as an image for region decoding.
   */
  public TWXLongpageScrollview( Context context, TWXPage lp, TWXDetailPageArticle twxDetailPageArticle, TWXPublication twxPublication )  {
    super( context );
    this.longpage = lp;
    if ( longpage.getFull(twxPublication.getPublicationXml()).endsWith( ".pdf" ) )
      this.pdfBased = true;
    this.context = context;
    this.twxDetailPageArticle = twxDetailPageArticle;
    this.twxPublication = twxPublication;

    this.thumbImageView = new ImageView(context);
    backgroundContainer = new TWXLongpageBackgroundContainer(context);
    interactiveContainer = new TWXLongpageInteractiveContainer( context, lp, twxDetailPageArticle );
    interactiveContainer.setTag( "longpage" );

    RelativeLayout container = new RelativeLayout(context);
    setVerticalScrollBarEnabled( false );
    setHorizontalScrollBarEnabled(false);

    SPLIT_HEIGHT = (int)( twxDetailPageArticle.height*2/3D );

    // frame on the screen itself
    int offsetX = (int)Math.round( twxDetailPageArticle.offsetX );
    int offsetY = (int)Math.round( twxDetailPageArticle.offsetY );
    // The scroll view fills the article frame less offsetX on the left and right and offsetY on
    // the top and bottom.
    RelativeLayout.LayoutParams scrollPageParams = new RelativeLayout.LayoutParams( (int) twxDetailPageArticle.width - offsetX*2, (int)twxDetailPageArticle.height - offsetY*2 );
    scrollPageParams.setMargins( offsetX, offsetY, offsetX, offsetY );
    setLayoutParams( scrollPageParams );

    // full page
    RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams( (int) twxDetailPageArticle.width - offsetX*2, (int) Math.round(longpage.getHeight()*twxDetailPageArticle.scale) );
    // The inner container is as tall as the scaled page, which gives the scroll view its scroll
    // range. The layers are added in drawing order, so the interactive layer sits above the slices
    // and the slices sit above the thumbnail.
    container.setLayoutParams( fullPageParams );
    container.addView( thumbImageView, fullPageParams );
    container.addView( backgroundContainer, fullPageParams );
    container.addView( interactiveContainer, fullPageParams );
    addView( container, fullPageParams );

    setBackgroundColor( 0x00000000 );

    // Touches go through a GestureDetector so that only confirmed single taps, not scroll drags,
    // reach the article's tap check.
    GestureDetector gestureDetector = new GestureDetector( context, new GestureListener() );
    OnTouchListener gestureTouchListener = new OnTouchListener() {
      public boolean onTouch( View v, MotionEvent event ) { return gestureDetector.onTouchEvent( event ); }
    };
    setOnTouchListener( gestureTouchListener );

  }

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the web overlay is shown, the scroll view never claims the gesture, so touches
		// stay with the child views instead of scrolling the page.
		if (twxDetailPageArticle.isWeboverlayShown)
			return false;
		else
			return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Does nothing on repeated calls until cleanup resets isRendered. The thumbnail is decoded
	 * synchronously on the calling thread before loading starts.
	 */
	public void render() {
		if (!isRendered) {
			isRendered = true;
			// If the path lacks the _full.pdf suffix, String.replace leaves it unchanged, so the
			// full file's own path is checked.
			File thumbFile = TWXFileLocator.getPathForUrl(longpage.getFull(twxPublication.getPublicationXml()).replace("_full.pdf", "_thumb1.jpg"), twxDetailPageArticle.articleFile);
			
			if (thumbFile.exists()) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				int maxTextureSize = TWXDeviceKit.getMaxTextureSize();
				
				// If the scaled page exceeds the device's maximum texture size in either
				// dimension, inSampleSize 2 decodes the thumbnail at half width and half height.
				if (longpage.getHeight() * twxDetailPageArticle.scale > maxTextureSize || longpage.getWidth() * twxDetailPageArticle.scale > maxTextureSize)
					opts.inSampleSize = 2;
				
				Bitmap myBitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), opts);
				
				thumbImageView.setImageBitmap(myBitmap);
			}

			loadTask = new AsyncTask<Void,Void,String>() {

				@Override
				protected String doInBackground(Void... params) {
					String status = "NOK";
					
					File imageUrlFile = TWXFileLocator.getPathForUrl(longpage.getFull(twxPublication.getPublicationXml()), twxDetailPageArticle.articleFile);
					
					try {
						if(imageUrlFile.exists()){
							if( pdfBased ) {
								data = Allalin.readFileAsBytes( imageUrlFile.getAbsolutePath() );
								TWXLogger.debug( "Rendering PDF file: "+imageUrlFile.toString() );

								// The document is opened only to read the size of page 0 and is
								// released straight away; the slice tasks get the raw bytes
								// instead.
								PDFDocument doc = new PDFDocument(data, data.length , "");
								pt = doc.getPageSize(0);
								if (doc!=null && !doc.wasReleased()) {
									doc.release();
								}
							} else
								bitmapDecoder = BitmapRegionDecoder.newInstance( imageUrlFile.toString(), true );

							
							status = "OK";
						} else {
							status = "NOK";	
						}
					}catch (Exception e) {
						status = "NOK";
						TWXLogger.error("Failed to read: <assets>/" , e);
					}
					
					return status;
				}

				// Covers a decoder that doInBackground opened after cleanup had already run its
				// own recycle check.
				@Override
				protected void onCancelled(String status) {
					// the page was cleaned up before loading finished
					if (!isRendered && bitmapDecoder != null)
						bitmapDecoder.recycle();
				}

				// Runs on the main thread after doInBackground, so pt and bitmapDecoder are
				// already set when they are read here.
				@Override
				protected void onPostExecute(String status) {
					// nothing was loaded, so there is nothing to slice
					if (!"OK".equals(status))
						return;
					pageWidth = (int)( longpage.getWidth()*twxDetailPageArticle.scale );
					pageHeight = (int)( longpage.getHeight()*twxDetailPageArticle.scale );
					if(pdfBased){
						imageWidth = (int) pt.x;
						imageHeight = (int) pt.y;
					} else {
						imageWidth = bitmapDecoder.getWidth();
						imageHeight = bitmapDecoder.getHeight();
					}

					// Multiplying before dividing keeps precision. For example, a 6000-row image
					// on a 3000-pixel page with 800-pixel slices gives 1600 source rows per slice.
					IMAGE_SPLIT_HEIGHT = imageHeight*SPLIT_HEIGHT/pageHeight;
					bitmapOptions = new BitmapFactory.Options();

					// Integer division counts only full slices: 3000/800 = 3, which leaves a
					// 600-pixel strip that is handled below.
					totalItems = pageHeight/SPLIT_HEIGHT;
					for( int i = 0; i < totalItems; i++ ) {
						ImageView imageView = new ImageView( context );
						imageView.setLayerType( View.LAYER_TYPE_NONE, null );
						imageView.setScaleType( ImageView.ScaleType.FIT_XY );

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( pageWidth, SPLIT_HEIGHT );
						// Slices are placed by their top margin, so slice i starts at view row
						// SPLIT_HEIGHT*i.
						params.setMargins( 0, SPLIT_HEIGHT*i, 0, 0 );
						imageView.setLayoutParams( params );

						backgroundContainer.addView(imageView);
						images.add( imageView );
						imagesRendered.add(false);
					}

					// calculate the latest vertical height so that we can display the last part of the page
					latestVerticalHeight = (pageHeight % SPLIT_HEIGHT);
					if( IMAGE_SPLIT_HEIGHT > 0 ){
						// The strip takes whatever source rows the full slices leave: 6000 -
						// 3*1600 = 1200 in the example above. If a slice rounds to zero source
						// rows, the strip height is set to 0.
						latestVerticalImageHeight = imageHeight - totalItems*IMAGE_SPLIT_HEIGHT;
					} else {
						latestVerticalImageHeight = 0;
					}

					// The window starts at the top with slice position 1, lowImageY 0 and
					// highImageY one slice down, so the first downward shift happens after
					// scrolling past SPLIT_HEIGHT.
					maxImagePosition = totalItems;
					lowImageY = 0;
					highImageY = SPLIT_HEIGHT;

					// render the first three slices up front
					if (totalItems > 0) {
						imagesRendered.set(0, true);
						// Decoder tasks for slice i get the bounds 0, IMAGE_SPLIT_HEIGHT*i,
						// imageWidth-1 and IMAGE_SPLIT_HEIGHT*(i+1)-1. PDF tasks get the scaled
						// page size, then the slice's top offset and size in view pixels.
						if(pdfBased){
							TWXBitmapPdfWorkerTask task =  new TWXBitmapPdfWorkerTask(images.get( 0 ), data, opacity);
							task.execute(pageWidth, pageHeight, 0, 0, pageWidth, SPLIT_HEIGHT);							
							taskspdf.add(task);
						} else {
							TWXBitmapDecoderWorkerTask task =  new TWXBitmapDecoderWorkerTask(images.get( 0 ), bitmapDecoder, bitmapOptions);
							task.execute(0, 0, imageWidth-1, IMAGE_SPLIT_HEIGHT-1);
							tasks.add(task);
						}

					}

					if (totalItems > 1) {
						imagesRendered.set(1, true);
						if(pdfBased){
							TWXBitmapPdfWorkerTask task =  new TWXBitmapPdfWorkerTask(images.get( 1 ), data, opacity);
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT, pageWidth, SPLIT_HEIGHT);
							taskspdf.add(task);
						} else {
							TWXBitmapDecoderWorkerTask task =  new TWXBitmapDecoderWorkerTask( images.get( 1 ), bitmapDecoder, bitmapOptions );
							task.execute(0, IMAGE_SPLIT_HEIGHT, imageWidth-1, IMAGE_SPLIT_HEIGHT*2-1);
							tasks.add(task);
						}
						// highImage and highImagePosition follow how many slices the initial
						// window holds, up to three.
						highImage = 2;
						highImagePosition = 2;
					}

					if (totalItems > 2) {
						imagesRendered.set(2, true);
						if(pdfBased){
							TWXBitmapPdfWorkerTask task =  new TWXBitmapPdfWorkerTask( images.get( 2 ), data, opacity);
							task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT*2, pageWidth, SPLIT_HEIGHT);	
							taskspdf.add(task);
						} else {
							TWXBitmapDecoderWorkerTask task =  new TWXBitmapDecoderWorkerTask( images.get( 2 ), bitmapDecoder, bitmapOptions );
							task.execute(0, IMAGE_SPLIT_HEIGHT*2, imageWidth-1, IMAGE_SPLIT_HEIGHT*3-1);
							tasks.add(task);
						}
						highImage = 3;
						highImagePosition = 3;
					}

					// remaining partial slice at the bottom of the page
					if (latestVerticalHeight > 0 ) {
						// draw bottom part of the page into this imageview
						imageviewlatest = new ImageView(context);
						// The strip is started whatever the scroll position. It is not in the
						// images list, so the scroll handling never requests it again.
						if( pdfBased ) {
							TWXBitmapPdfWorkerTask task =  new TWXBitmapPdfWorkerTask( imageviewlatest, data ,opacity );
							task.execute(pageWidth, pageHeight, 0, totalItems*SPLIT_HEIGHT, pageWidth, (int)latestVerticalHeight);	
							taskspdf.add(task);
						} else {
							TWXBitmapDecoderWorkerTask task =  new TWXBitmapDecoderWorkerTask( imageviewlatest, bitmapDecoder, bitmapOptions  );
							// In the example this covers source rows 4800 to 5999.
							task.execute(0, totalItems*IMAGE_SPLIT_HEIGHT, imageWidth-1, (int)(totalItems*IMAGE_SPLIT_HEIGHT+latestVerticalImageHeight)-1 );
							tasks.add(task);
						}
						imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( pageWidth, (int)latestVerticalHeight );
						params.setMargins( 0, totalItems*SPLIT_HEIGHT, 0, 0);
						imageviewlatest.setLayoutParams(params);
						backgroundContainer.addView(imageviewlatest);
						// Counts the strip in totalItems; maxImagePosition was set earlier, so the
						// scroll window does not include it.
						totalItems++;
					}
				}
			}.execute();

			// The interactive layer is rendered at once, without waiting for the slice loading
			// above.
			interactiveContainer.render();
		}
		
	}

	public void runAutoPlay( boolean isInFullScreen ){
		interactiveContainer.runAutoPlay( isInFullScreen );
	}

  /**
   * A negative change in y moves the window up, and any other change, including none, moves it
   * down. At most one shift happens per call, so a jump across several slices still moves the
   * window by only one slice in that call.
   */
  @Override
  protected void onScrollChanged( int x, int y, int oldX, int oldY ) {
    super.onScrollChanged( x, y, oldX, oldY );
    // Until render has run there are no slices, so scrolling changes nothing.
    if( isRendered ) {
      // scrolling towards the top
      if( y - oldY < 0 ) {

        // did we pass above the lowest rendered slice?
        if( lowImagePosition > 1) {
          // Example with 800-pixel slices and window 2..4: scrolling above lowImageY 800 starts
          // slice index 0, and the window becomes 1..3 with thresholds 0 and 800.
          if( y < lowImageY ){

            if( highImage == 1 ) {
              // This local flag hides the field and only decides whether this slice is loaded.
              // While scrollToTop is running, slices are skipped until the window reaches the
              // first three, and the flag clears once the window is back at the top.
              boolean isRendered = true;
              if (scrollingToTop) {
                if (lowImagePosition > 4) {
                  isRendered = false;
                }

                if (lowImagePosition == 2) {
                  scrollingToTop = false;
                }
              }

              // Skipped slices stay unflagged, so they can still load on a later pass.
              if (isRendered && !imagesRendered.get(lowImagePosition - 2)) {
                imagesRendered.set(lowImagePosition - 2, true);
                ImageView imageView = images.get(lowImagePosition - 2);

                if (pdfBased) {
                  TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageView, data, opacity);
                  task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
                  taskspdf.add(task);
                } else {
                  TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions);
                  task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, (IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1));
                  tasks.add(task);
                }
              }

              highImage = 3;
              lowImage = 1;
              lowImagePosition -= 1;
              highImagePosition -= 1;
              lowImageY -= SPLIT_HEIGHT;
              highImageY -= SPLIT_HEIGHT;

            }
            else if( highImage == 2) {
              boolean isRendered = true;
              if(scrollingToTop){
                if(lowImagePosition>4){
                  isRendered = false;
                }

                if(lowImagePosition==2){
                  scrollingToTop = false;
                }
              }
              if (isRendered && !imagesRendered.get(lowImagePosition - 2)) {
                imagesRendered.set(lowImagePosition - 2, true);
                ImageView imageView = images.get(lowImagePosition - 2);
                if (pdfBased) {
                  TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageView, data, opacity);
                  task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
                  taskspdf.add(task);
                } else {
                  TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions);
                  task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, (IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1));
                  tasks.add(task);
                }
              }
              highImage = 1;
              lowImage = 2;
              lowImagePosition -= 1;
              highImagePosition -= 1;

              lowImageY -= SPLIT_HEIGHT;
              highImageY -= SPLIT_HEIGHT;

            }

            else if( highImage == 3 ) {
              boolean isRendered = true;
              if(scrollingToTop){
                if(lowImagePosition>4){
                  isRendered = false;
                }

                if(lowImagePosition==2){
                  scrollingToTop = false;
                }
              }
              if (isRendered && !imagesRendered.get(lowImagePosition - 2)) {
                imagesRendered.set(lowImagePosition - 2, true);
                ImageView imageView = images.get(lowImagePosition - 2);
                if (pdfBased) {
                  TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageView, data, opacity);
                  task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * (lowImagePosition - 2), pageWidth, SPLIT_HEIGHT);
                  taskspdf.add(task);
                } else {
                  TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions);
                  task.execute(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth - 1, (IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1) - 1));
                  tasks.add(task);
                }
              }
              highImage = 2;
              lowImage = 3;
              lowImagePosition -= 1;
              highImagePosition -= 1;

              lowImageY -= SPLIT_HEIGHT;
              highImageY -= SPLIT_HEIGHT;
            }
          }
        }

        // scrolling towards the bottom
      } else {
        // The downward window stops once its last position reaches the final full slice, so this
        // code never requests the bottom strip.
        if( maxImagePosition > highImagePosition ) {
          if( y > highImageY ) {
            // With window 1..3 and highImageY 800, scrolling past 800 starts slice index 3 and
            // moves the window to 2..4 with thresholds 800 and 1600.
            if( lowImage==1 ) {
              boolean isRendered = true;
              // While scrollToBottom is running, slices are skipped as long as more than three
              // full slices remain below the window. The flag clears when the window reaches the
              // second-to-last slice.
              if(scrollingToBottom){
                if(( maxImagePosition - highImagePosition ) > 3){
                  isRendered = false;
                }
                if(highImagePosition>= maxImagePosition-1){
                  scrollingToBottom = false;
                }
              }
              if (isRendered && !imagesRendered.get(highImagePosition)) {
                imagesRendered.set(highImagePosition, true);
                ImageView imageView = images.get(highImagePosition);
                if (pdfBased) {
                  TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageView, data, opacity);
                  task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT);
                  taskspdf.add(task);
                } else {
                  TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions);
                  task.execute(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, (IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1));
                  tasks.add(task);
                }
              }
              highImage = 1;
              lowImage = 2;
              lowImagePosition += 1;
              highImagePosition += 1;
              lowImageY += SPLIT_HEIGHT;
              highImageY += SPLIT_HEIGHT;
            } else if( lowImage == 2 ) {
              boolean isRendered = true;
              if(scrollingToBottom){
                if(( maxImagePosition - highImagePosition ) > 3){
                  isRendered = false;
                }
                if(highImagePosition>= maxImagePosition-1){
                  scrollingToBottom = false;
                }
              }
              if (isRendered && !imagesRendered.get(highImagePosition)) {
                imagesRendered.set(highImagePosition, true);
                ImageView imageView = images.get(highImagePosition);
                if (pdfBased) {
                  TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageView, data, opacity);
                  task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT);
                  taskspdf.add(task);
                } else {
                  TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions);
                  task.execute(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, (IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1));
                  tasks.add(task);
                }
              }
              highImage = 2;
              lowImage = 3;
              lowImagePosition += 1;
              highImagePosition += 1;

              lowImageY += SPLIT_HEIGHT;
              highImageY += SPLIT_HEIGHT;
            }
            else if( lowImage == 3 ) {
              boolean isRendered = true;
              if(scrollingToBottom){
                if(( maxImagePosition - highImagePosition ) > 3){
                  isRendered = false;
                }
                if(highImagePosition>= maxImagePosition-1){
                  scrollingToBottom = false;
                }
              }
              if (isRendered && !imagesRendered.get(highImagePosition)) {
                imagesRendered.set(highImagePosition, true);
                ImageView imageView = images.get(highImagePosition);
                if (pdfBased) {
                  TWXBitmapPdfWorkerTask task = new TWXBitmapPdfWorkerTask(imageView, data, opacity);
                  task.execute(pageWidth, pageHeight, 0, SPLIT_HEIGHT * highImagePosition, pageWidth, SPLIT_HEIGHT);
                  taskspdf.add(task);
                } else {
                  TWXBitmapDecoderWorkerTask task = new TWXBitmapDecoderWorkerTask(imageView, bitmapDecoder, bitmapOptions);
                  task.execute(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth - 1, (IMAGE_SPLIT_HEIGHT * (highImagePosition + 1) - 1));
                  tasks.add(task);
                }
              }
              highImage = 3;
              lowImage = 1;
              lowImagePosition += 1;
              highImagePosition += 1;

              lowImageY += SPLIT_HEIGHT;
              highImageY += SPLIT_HEIGHT;
            }
          }
        }
      }
    }
  }

	/**
	 * The flag is set before posting, so the onScrollChanged calls caused by fullScroll already
	 * skip the slices in between. post runs fullScroll later on the UI thread's queue.
	 */
	public void scrollToTop() {
		scrollingToTop = true;
		post(new Runnable() { public void run() {
			fullScroll( ScrollView.FOCUS_UP );
		} });
	}

	public void scrollToBottom() {
		scrollingToBottom = true;
		post( new Runnable() { public void run() {
			fullScroll( ScrollView.FOCUS_DOWN );
		} });
	}

	/**
	 * Acts only after render. Bitmaps are dropped, slice views removed and tasks cancelled before
	 * the decoder is recycled. isRendered is cleared last; the load task's onCancelled checks it,
	 * and render can run again afterwards.
	 */
	public void cleanup() {
		if (isRendered) {
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i) != null) {
					images.get(i).setImageBitmap(null);
					backgroundContainer.removeView(images.get(i));
				}
			}
			if (taskspdf.size() > 0) {
				for (int i = 0; i < taskspdf.size(); i++) {
					taskspdf.get(i).cancel(true);
				}
			}
			if (tasks.size() > 0) {
				for (int i = 0; i < tasks.size(); i++) {
					tasks.get(i).cancel(true);
				}
			}
			if (imageviewlatest != null) {
				imageviewlatest.setImageBitmap(null);
				backgroundContainer.removeView(imageviewlatest);
			}
			imageviewlatest = null;
			images.clear();
			imagesRendered.clear();
			taskspdf.clear();
			tasks.clear();
			
			if (loadTask != null)
				loadTask.cancel(true);
			if (bitmapDecoder != null)
				bitmapDecoder.recycle();
			// Only the four window counters are reset here; the scroll thresholds and
			// maxImagePosition are set again in the next onPostExecute.
			lowImage = 1;
			highImage = 1;
			lowImagePosition = 1;
			highImagePosition = 1;
			
			cleanupInteractiveContent();
			isRendered = false;
		}
	}

  public void cleanupInteractiveContent(){ interactiveContainer.cleanup(); }
  public void stopAutoPlay(){ interactiveContainer.stopAutoPlay(); }

  class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Touch coordinates are relative to the visible scroll view, so the article offsets
			// and the current scroll offset are added to get a position on the full page.
			twxDetailPageArticle.tapCheck(e.getX() + twxDetailPageArticle.offsetX, e.getY() + TWXLongpageScrollview.this.getScrollY() + twxDetailPageArticle.offsetY);
			return super.onSingleTapConfirmed(e);
		}
	}

} // end class
