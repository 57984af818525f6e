/*
 * Embeds one interactive web element of an article page as a WebView whose position, size and
 * behaviour come from a TWXWebviewer model. Construction stores the model and containers, wraps
 * the view in an inflated browser frame and applies web settings. It then installs a chrome client
 * that moves fullscreen video into a separate container. Unless the URL needs a network connection
 * the device lacks, it gives the view a random id, registers that id in the article's visible
 * loadings and loads the URL. A WebViewClient routes tapped links to PDF handling, the navigator
 * or inline loading, and it adds and removes a centred progress loader tagged "webview" plus the
 * id in the interactive container.
 */
package com.allalin.twixlreader.views.detail.article.uibase.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.views.detail.TWXDetailPageArticle;
import com.allalin.twixlreader.views.detail.article.model.TWXWebviewer;
import com.allalin.twixlreader.views.detail.article.util.TWXDeviceUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXFile;
import com.allalin.twixlreader.views.detail.article.util.TWXLinkUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXPdfUtil;
import com.allalin.twixlreader.views.detail.article.util.TWXUtil;

/**
 * The suppressions silence lint for newer-API calls and the deprecation warnings of
 * CookieSyncManager and setPluginState; only setMediaPlaybackRequiresUserGesture is guarded by an
 * SDK check.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class TWXUIWebview extends WebView {

	private Context mContext;
	private TWXWebviewer mWebviewModel;
	/**
	 * Supplied by the caller; receives fullscreen video views in onShowCustomView and is hidden
	 * again in onHideCustomView.
	 */
	private FrameLayout mCustomViewContainer;
	TWXDetailPageArticle twxDetailPageArticle;
    /**
     * Non-null while a fullscreen custom view is shown, which makes a second show request be
     * declined.
     */
    private View mCustomView;
    /**
     * Kept so onHideCustomView can tell the WebView its custom view is gone.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Outer frame returned by getLayout; it holds the inflated browser frame, whose main_content
     * frame contains this webview.
     */
    private FrameLayout mLayout;
    /**
     * Parent to which loader overlays are added in onPageStarted and from which they are removed
     * in onPageFinished.
     */
    private RelativeLayout interactiveContainer;

    /**
     * Does not call init, so the model, article and containers stay unset.
     */
    public TWXUIWebview(Context context) {
		super(context);
	}

	public TWXUIWebview(final Context context, final TWXDetailPageArticle twxDetailPageArticle, TWXWebviewer webviewModel, RelativeLayout ic, FrameLayout customViewContainer) {
		super(context);
		// The model must be assigned before init, because initWebSettings reads mWebviewModel.
		mWebviewModel = webviewModel;
        mCustomViewContainer = customViewContainer;
        init(context, twxDetailPageArticle, ic);
	}

	private void init(final Context context, final TWXDetailPageArticle twxDetailPageArticle, RelativeLayout ic) {
		mContext = context;
		this.twxDetailPageArticle = twxDetailPageArticle;
		interactiveContainer = ic;

        twxDetailPageArticle.getScrollView();

        //                            ----------------------------------------------------------------------------

        //                            LAYOUT WRAPPING FOR CUSTOM VIEWS OR VIDEOS
        //                            ----------------------------------------------------------------------------

        mLayout = new FrameLayout(context);
        // Inflated without a parent, so mLayout supplies MATCH_PARENT params when it adds the
        // frame below.
        FrameLayout mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(context)
                .inflate(R.layout.layout_webbrowser, null);

        FrameLayout mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.main_content);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        mLayout.addView(mBrowserFrameLayout, layoutParams);

//                            ----------------------------------------------------------------------------

        // Initialize Web Settings
        initWebSettings();

        MyWebChromeClient mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        // Places this webview inside main_content, so it must not already have a parent.
        mContentView.addView(this);

        // Resolves the model's URL against the article's file through TWXFile before any loading.
        final String newUrl = TWXFile.getWebviewUrl(mWebviewModel.getUrl(), twxDetailPageArticle.articleFile);

        // no internet, so webview wont open
		if (twxDetailPageArticle.connectionNeededUrl(newUrl) == true && TWXUtil.hasNetworkConnection(mContext) == false) {

        } else {
            // The id, 0 to 999999, keys both the visibleloadings entry and the loader tag; id 4821
            // gives the tag "webview4821".
            setId((int)(Math.random()*1000000));

            setTag(mWebviewModel.getY());
            // onPageStarted draws a loader only while this id is still in visibleloadings.
            twxDetailPageArticle.visibleloadings.add(this.getId()); // add to visible loadings

            loadUrl(newUrl);

            // The CookieSyncManager instance created here is what the sync call in inline link
            // loading relies on.
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().startSync();

            // Reset so that link loads before the first page finishes stay in this view instead of
            // going through loadInlineWebviewer.
            mWebviewModel.setFirsttimeloadedcomplete(false);

            setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    
                    // Asset webkit URLs fall through to return true, so the navigation is consumed
                    // with no action.
                    if (url.startsWith("file:///android_asset/webkit/") || url.startsWith("file://android_asset/webkit/")) {
                        
                        // WEBVIEWER GOT STARTED
                        
                    } else if (url.endsWith(".pdf")) {
                        // Spaces are encoded before handing off, e.g. "a b.pdf" becomes
                        // "a%20b.pdf"; the suffix test is case-sensitive, so ".PDF" falls through.
                        TWXPdfUtil.handlePdf(twxDetailPageArticle, url.replace(" ", "%20"), 0);
                    } else if (url.contains(TWXAppConstants.EXTERNAL_BROWSER_STRING)) {
                        // External-browser links carry the article's project id, while web-browser
                        // links below pass null.
                        TWXNavigator.navigateToURL(Uri.parse(url), twxDetailPageArticle.getContentItemProjectId() ,mContext);
                    } else if (url.contains(TWXAppConstants.WEB_BROWSER_STRING)) {
                        TWXNavigator.navigateToURL(Uri.parse(url), null, mContext);
                    } else if (TWXLinkUtil.detectLink(twxDetailPageArticle, url) == true) {
                    } else {
                        
                        try {
                            // getScheme returns null for URLs without a scheme; the resulting
                            // exception is logged and handling continues with the inline rules.
                            Uri uri = Uri.parse(url);
                            if ((uri.getScheme().equalsIgnoreCase("fb")) || (uri.getScheme().equalsIgnoreCase("facebook"))) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                twxDetailPageArticle.startActivity(intent);
                                // Returning false here, unlike every other branch, lets the
                                // WebView also load the URL itself.
                                return false;
                            }
                        } catch (Exception e) {
                            TWXLogger.error(e.toString());
                        }
                        
                        // Inline mode keeps ordinary links in this view and sends mail and phone
                        // links to the navigator.
                        if (mWebviewModel.isOpenLinksInline()) {
                            
                            if (url.startsWith("mailto:")) {
                                TWXNavigator.navigateToEmailSheet(Uri.parse(url), mContext);
                            } else if (url.startsWith("tel:") || url.startsWith("callto:")) {
                                TWXNavigator.navigateToCall(mContext, url);
                            } else {
                                view.loadUrl(url);
                                // Flushes cookies after starting the inline load.
                                CookieSyncManager.getInstance().sync();
                            }
                        } else {
                        	
                        	// Before the first page finishes, links such as redirects load in
                        	// place; afterwards they open through loadInlineWebviewer.
                        	if (mWebviewModel.isFirsttimeloadedcomplete()) {
                        		loadInlineWebviewer(url);
                        	} else {
                        		loadUrl(url);
                        	}
                        }
                    }
                    
                    // True stops the WebView's own loading, since each branch above has handled
                    // the URL itself.
                    return true;
                }

				@Override
				public void onPageFinished(WebView webview, String url) {
					
					// From here on, non-inline links go through loadInlineWebviewer.
					mWebviewModel.setFirsttimeloadedcomplete(true);
					
					// Make sure all currently displayed loaders are removed //
					for (int i = 0; i < interactiveContainer.getChildCount(); i++){
						// The loop removes every loader tagged for this view; i-- rechecks the
						// index, because removing child 2 moves child 3 into slot 2.
						View v = interactiveContainer.getChildAt(i);
						if (v.getTag() != null && v.getTag().equals("webview" + webview.getId())) {
							interactiveContainer.removeView(v);
							i--;
						}
					}
					
					// Make sure current loader is removed, even if it's not added yet //
					interactiveContainer.removeView(interactiveContainer.findViewWithTag("webview" + webview.getId()));
				}
				
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {

					// The loader is shown only when the model enables it.
					if (mWebviewModel.isShowLoadingIndicator()) {

						// If this webview is still in the visible loadings, show a loader //
						if (twxDetailPageArticle.visibleloadings.contains(view.getId())){
							// Create a new indicator //
							RelativeLayout progresslayout = new RelativeLayout(mContext);
							progresslayout.setTag("webview" + view.getId());
							ProgressBar pb = new ProgressBar(mContext);

                            // Make sure that the loader is placed centered of the webview //

                            int webviewerx = (int)Math.round(twxDetailPageArticle.scale * mWebviewModel.getX());
                            // Model coordinates are multiplied by the article scale and rounded to
                            // whole pixels.
                            int webviewery = (int)Math.round(twxDetailPageArticle.scale * mWebviewModel.getY());
                            int webviewerw = (int)Math.round(twxDetailPageArticle.scale * mWebviewModel.getW());
                            int webviewerh = (int)Math.round(twxDetailPageArticle.scale * mWebviewModel.getH());

                            // The loader is a fixed 20 by 20 pixel box.
                            int loadersize = 20;
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(loadersize, loadersize);
                            // Centres the loader on the element: with x=100, y=50, w=300, h=200 at
                            // scale 1, left = 150+100-10 = 240 and top = 100+50-10 = 140.
                            lp.setMargins((webviewerw/2) + webviewerx - (loadersize/2), (webviewerh/2) + webviewery - (loadersize/2), 0, 0);
                            progresslayout.addView(pb, lp);
							interactiveContainer.addView(progresslayout);
						}
					}
				}
			});

			if (mWebviewModel.isTransparent()){
				// Lets content behind the element show through.
				setBackgroundColor(Color.TRANSPARENT);
			}

			twxDetailPageArticle.getScrollView();
			// Both scrollbars follow the model's single flag.
			setVerticalScrollBarEnabled(mWebviewModel.isShowScrollbars());
			setHorizontalScrollBarEnabled(mWebviewModel.isShowScrollbars());

		}
	}

	/**
	 * Runs before setWebChromeClient in init, so the geolocation client set here is replaced by
	 * MyWebChromeClient, whose own override grants prompts the same way.
	 */
	private void initWebSettings() {
        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(false);

        settings.setDisplayZoomControls(false); // hide zoom controls

        settings.setSupportZoom(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);

        // The API 17 setting that allows media to start without a tap.
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // Lets pages loaded from local article files make requests to any origin.
        settings.setAllowUniversalAccessFromFileURLs(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setAllowContentAccess(true);

        settings.setAllowFileAccess(true);

        settings.setPluginState(WebSettings.PluginState.ON);

        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);

        // SETTINGS THAT REQUIRE GPS
        if (TWXDeviceUtil.hasGPSSupport(mContext)) {

            settings.setGeolocationEnabled(true);
            setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin,
                                                               GeolocationPermissions.Callback callback) {
                    // Grants geolocation to the origin without remembering the decision.
                    callback.invoke(origin, true, false);
                }
            });
        }

        settings.setDomStorageEnabled(true);

        // Enable responsive layout
        if (mWebviewModel.isScaleToFit()) {
            // Scale-to-fit uses a wide viewport with overview mode so the page is zoomed out to
            // its width; otherwise narrow columns and no wide viewport.
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        } else {

            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setUseWideViewPort(false);
            settings.setLoadWithOverviewMode(false);
        }

	}

	//                           ----------------------------------------------------------------------------

    //                            WEBCHROMECLIENT WITH SUPPORT FOR VIDEOS
    //                            ----------------------------------------------------------------------------

    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Inflated on first request in getVideoLoadingProgressView and reused afterwards.
         */
        private LinearLayout mVideoProgressView;

        public MyWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        /**
         * Casts the context to Activity, so the view must be built with an Activity context.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            callback.invoke(origin, true, false);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return super.getDefaultVideoPoster();
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            setVisibility(View.GONE);

            // Only one custom view is shown at a time; a second request is declined through its
            // callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            FrameLayout layout = (FrameLayout) view;
            mCustomView = view;

            setVisibility(View.GONE);
            mCustomViewContainer
                    .setVisibility(View.VISIBLE);
            mCustomViewContainer.addView(view);
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            // Nothing to hide when no custom view is showing.
            if (mCustomView == null)
                return;

            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);

            // Tells the WebView its custom view is gone before the page is shown again.
            mCustomViewCallback.onCustomViewHidden();
            // Show the content view.
            setVisibility(View.VISIBLE);
        }

        @Override
        public View getVideoLoadingProgressView() {

            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                mVideoProgressView = (LinearLayout) inflater.inflate(R.layout.layout_video_loading_progress, null);
            }

            return mVideoProgressView;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cmsg)
        {
            // False leaves console messages to the default handling.
            return false;
        }
    }

    //                            ----------------------------------------------------------------------------

    //                            GET THE WEBLAYOUT TO ADD FULLSCREEN VIEW
    //                            ----------------------------------------------------------------------------

    public FrameLayout getLayout(){
        // Callers add this frame, not the webview, since the webview already sits inside it.
        return mLayout;
    }

    // Exceptions thrown by the default key handling are swallowed
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		try {
			return super.onKeyDown(keyCode, event);
		} catch (final Exception ex) {
		}
		// False reports the key as unhandled so it can reach other handlers.
		return false;
	}

	// Handling the disappearance of webviews //
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Replacing the page with about:blank stops its scripts and media once the view leaves the
		// window.
		loadUrl("about:blank");
	}

	public void unloadWebview() {
		// Lets callers blank the page without detaching the view.
		loadUrl("about:blank");
	}

	// =============================
	// Inline Browser
	// =============================

	private void loadInlineWebviewer(String url) {
		// Same connectivity rule as construction: a URL that needs a connection does nothing while
		// offline.
		if (twxDetailPageArticle.connectionNeededUrl(url) == true && TWXUtil.hasNetworkConnection(mContext) == false) {

		} else {
			// Opens through the navigator with the article's project id and the article's own
			// context.
			TWXNavigator.navigateToURL(Uri.parse(url), twxDetailPageArticle.getContentItemProjectId(), twxDetailPageArticle.getContext());
        }
	}

}
