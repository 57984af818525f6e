/*
 * Builds each row or column of a browse, detail or search collection in a RecyclerView, creating
 * every cell view in code from a TWXLine of content items and a collection style. onBindViewHolder
 * sizes each cell with CellSizeCalculator and layers the cover image, an optional web view, the
 * title and subtitle labels, borders and overlays inside it. It puts spacer views between cells,
 * then sizes and sets margins on the whole line from the accumulated extent. Cell taps are routed
 * back to the hosting activity, and the adapter is also the callback for the web views it creates,
 * handling custom URL schemes, link routing and popup windows. Embedded web views are kept in a
 * shared list so sendNotifications can forward notifications to them.
 */
package com.allalin.twixlreader.views.browse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.allalin.allalin.CellSizeCalculator;
import com.allalin.allalin.Size;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.TWXAlerter;
import com.allalin.twixlreader.TWXNavigator;
import com.allalin.twixlreader.callbacks.TWXCallbackWebView;
import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXDetailCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXSearchActivity;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXColorKit;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXJavaScriptKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.kits.TWXViewKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXLine;
import com.allalin.twixlreader.shared.model.TWXNotification;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.shared.model.pojo.TWXCellStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;
import com.allalin.twixlreader.shared.model.realm.TWXCustomFont;
import com.allalin.twixlreader.shared.model.realm.TWXProject;
import com.allalin.twixlreader.views.base.TWXWebView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The adapter is its own click listener for cells and its own TWXCallbackWebView for every web
 * view it creates, so these callbacks learn which item or page is involved only from the view's
 * tag or the WebView argument.
 */
public final class TWXBrowseCollectionViewLayoutAdapter extends RecyclerView.Adapter<TWXBrowseCollectionViewLayoutAdapter.ViewHolder> implements View.OnClickListener, TWXCallbackWebView {

    /**
     * One TWXLine per adapter position; each line becomes one LinearLayout holding all its items,
     * either side by side or stacked.
     */
    private List<TWXLine> lines;
    private String projectId;
    private Context context;
    private Activity twxActivity;
    private TWXCollectionStylePojo twxCollectionStylePojo;
    /**
     * When non-null, this style replaces each item's own cell style for every cell.
     */
    private TWXCellStylePojo twxCellStylePojo;
    /**
     * Screen dimensions, passed unchanged to CellSizeCalculator for each cell.
     */
    private long screenWidth, screenHeight;
    /**
     * Either "search" or "browse", fixed in the constructor; it decides which title and subtitle
     * texts the cells show.
     */
    private String activityType;

    /**
     * Embedded web views currently placed in bound lines. Entries are added during binding,
     * dropped when their line is rebound, and are the only targets of sendNotifications.
     */
    private List<TWXBrowseCollectionWebView> webviews = new ArrayList<>();

    public TWXBrowseCollectionViewLayoutAdapter(List<TWXLine> lines, String projectId, Context context, Activity twxActivity, TWXCollectionStylePojo twxCollectionStylePojo, TWXCellStylePojo twxCellStylePojo, long screenWidth, long screenHeight) {
        this.lines = lines;
        this.projectId = projectId;
        this.context = context;
        this.twxActivity = twxActivity;
        this.twxCollectionStylePojo = twxCollectionStylePojo;
        this.twxCellStylePojo = twxCellStylePojo;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        // Only a TWXSearchActivity host gets "search"; detail and browse hosts both use "browse".
        if (twxActivity instanceof TWXSearchActivity) {
            activityType = "search";

        } else {
            activityType = "browse";

        }
    }

    /**
     * Swaps the list reference only; RecyclerView is not told, so the caller has to trigger a
     * notify call before the new lines are shown.
     */
    public void updateLines(List<TWXLine> lines) {
        this.lines = lines;
    }

    @Override
    public TWXBrowseCollectionViewLayoutAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder starts as an empty LinearLayout and viewType is ignored. All children, the
        // orientation and the layout params are rebuilt on each bind, because a recycled holder
        // keeps the previous line's views until then.
        LinearLayout rl = new LinearLayout(context);

        return new TWXBrowseCollectionViewLayoutAdapter.ViewHolder(rl);
    }

    @Override
    public void onBindViewHolder(TWXBrowseCollectionViewLayoutAdapter.ViewHolder viewHolder, int position) {
        TWXLine line = lines.get(position);
        LinearLayout linearLayout = viewHolder.linearLayout;
        // Drops tracked embedded web views that sit in a cell of this recycled layout, walking
        // backwards so that removals do not skip entries. This must run before removeAllViews:
        // after that the cell containers are detached, their parent becomes null, the
        // getParent().getParent() match no longer finds them, and the stale views stay in the
        // list.
        for (int w = webviews.size() - 1; w >= 0; w--) {
            if (webviews.get(w).getParent() != null && webviews.get(w).getParent().getParent() == linearLayout) {
                webviews.remove(w);
            }
        }
        linearLayout.removeAllViews();

        // Set direction
        if (twxCollectionStylePojo.getScrollDirection().equals("horizontal")) {
            // With horizontal scrolling a line is a column, so its items stack vertically;
            // otherwise a line is a row with items laid left to right.
            linearLayout.setOrientation(LinearLayout.VERTICAL);

        } else {
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        // Add items for each line
        double width = 0;
        // width and height accumulate the line's extent in the same unscaled units as the style
        // values; they are converted to pixels only when the line's own layout params are built
        // after the loop.
        double height = 0;
        // Each item is built inside its own try block, so an item that throws is logged and the
        // loop goes on to the next one. Extent already added for the failed item stays in the
        // totals.
        for (int i = 0; i < line.getItems().size(); i++) {
            try {
                final TWXContentItemPojo contentItem = line.getItems().get(i);
                TWXCellStylePojo usedCellStyle;

                // A style given to the adapter wins over each item's own cell style.
                if (twxCellStylePojo == null) {
                    usedCellStyle = contentItem.getCellStyle();
                } else {
                    usedCellStyle = twxCellStylePojo;
                }

                String title_string;
                String subtitle_string;

                // Search results show their dedicated search texts instead of the normal title and
                // subtitle.
                if (activityType.equals("search")) {
                    title_string = contentItem.getSearchTitleText();
                    subtitle_string = contentItem.getSearchSubtitleText();

                } else {
                    title_string = contentItem.getTitleText();
                    subtitle_string = contentItem.getSubtitleText();
                }

                // ITEM -----------------------------------------------------------------------------------------------------------------------------------------------------------
                // ITEM - Set base
                CellSizeCalculator calculator = new CellSizeCalculator(
                        twxCollectionStylePojo.getScrollDirection(),
                        twxCollectionStylePojo.getNumberOfColumns(),
                        screenWidth,
                        screenHeight,
                        0,
                        twxCollectionStylePojo.getPaddingTop(),
                        twxCollectionStylePojo.getPaddingRight(),
                        twxCollectionStylePojo.getPaddingBottom(),
                        twxCollectionStylePojo.getPaddingLeft(),
                        twxCollectionStylePojo.getSpacingHorizontal(),
                        twxCollectionStylePojo.getSpacingVertical()
                );
                // The cell's size comes from its column span, row span and row height, with the
                // row height truncated to a long before the call.
                Size result = calculator.calculate(usedCellStyle.getColSpan(), usedCellStyle.getRowSpan(), (long) usedCellStyle.getRowHeight());
                double lineWidth = result.getWidth();
                double lineHeight = result.getHeight();

                // Along the line's axis the line grows by each cell; across it, the line takes the
                // size of its largest cell. Example with vertical scroll: cells 100, 120 and 100
                // wide and 80, 90 and 80 high, with horizontal spacing 10 added by the spacers
                // below, give width 100+10+120+10+100 = 340 and height 90.
                if (twxCollectionStylePojo.getScrollDirection().equalsIgnoreCase("horizontal")) {
                    if (width < lineWidth) {
                        width = lineWidth;
                    }

                    height += lineHeight;

                } else {
                    width += lineWidth;

                    if (height < lineHeight) {
                        height = lineHeight;
                    }
                }

                // ITEM - Set container
                RelativeLayout rl = new RelativeLayout(context);
                // Each cell is a RelativeLayout so the image, web view, labels, borders and
                // overlays can be layered and placed independently inside it.
                TWXColorKit.setBackgroundColor(rl, usedCellStyle.getCellBackgroundColor(), usedCellStyle.getCellBackgroundColorOpacity());
                // The item is stored under R.id.my_btn so onClick can recover it from the tapped
                // view.
                rl.setTag(R.id.my_btn, contentItem);
                rl.setOnClickListener(this);

                // These params carry the full cell size and are reused for any web view in the
                // cell, so that web view covers the whole cell.
                RelativeLayout.LayoutParams params = TWXPixelKit.layoutWithScaledSize((float) lineWidth, (float) lineHeight, context);
                rl.setLayoutParams(params);
                TWXViewKit.logLayoutParams(params, "LineParams", "line-" + String.valueOf(position) + ", item-" + String.valueOf(i), context);

                // ITEM - Set image
                ImageView imageView = new ImageView(context);
                // The image is the cell size minus the cover paddings, and the same paddings are
                // applied as margins, so it sits inset. Example: a 200 by 150 cell with cover
                // padding 10 on every side gives a 180 by 130 image offset 10 from the top left.
                RelativeLayout.LayoutParams layoutParams = TWXPixelKit.layoutWithScaledSize((float) (lineWidth - usedCellStyle.getCoverPaddingLeft() - usedCellStyle.getCoverPaddingRight()), (float) (lineHeight - usedCellStyle.getCoverPaddingTop() - usedCellStyle.getCoverPaddingBottom()), context);
                TWXPixelKit.setScaledMargins(layoutParams, usedCellStyle.getCoverPaddingLeft(), usedCellStyle.getCoverPaddingTop(), usedCellStyle.getCoverPaddingRight(), usedCellStyle.getCoverPaddingBottom(), context);

                if (!TextUtils.isEmpty(usedCellStyle.getCoverBackgroundColor())) {
                    TWXColorKit.setBackgroundColor(imageView, usedCellStyle.getCoverBackgroundColor(), usedCellStyle.getCoverBackgroundColorOpacity());
                }
                // The cover scaling string is read for every cell, not only cells with an image,
                // so each style needs a non-null value here.
                imageView.setScaleType(coverContentMode(usedCellStyle.getCoverScaling()));

                TWXViewKit.logLayoutParams(layoutParams, "ImageParams", "line-" + String.valueOf(position) + ", item-" + String.valueOf(i), context);
                rl.addView(imageView, layoutParams);

                // No image is requested when the URL is null or the scaling is "none" in any case;
                // the image view then stays an empty, possibly colored, box.
                if (contentItem.getCoverImageUrl() != null && !usedCellStyle.getCoverScaling().equalsIgnoreCase("none")) {

                    Picasso.with(context).load(contentItem.getCoverImageUrl()).into(imageView);
                }

                // ITEM - If webbased content
                if (!TextUtils.isEmpty(contentItem.getContentType())) {
                    // A "webviewer" item loads its content data as a URL in a TWXWebView. Such
                    // views are not added to webviews, so they receive no notifications.
                    if (contentItem.getContentType().equalsIgnoreCase("webviewer")) {
                        TWXWebView webView = new TWXWebView(twxActivity);
                        webView.webViewCallback = this;
                        webView.loadUrl(contentItem.getContentData());

                        // Added after the image, so the web view is drawn above the cover.
                        rl.addView(webView, params);

                    } else if (contentItem.getContentType().equalsIgnoreCase("embedded-webviewer")) {

                        // Embedded web views are built from the item id and tracked in webviews so
                        // sendNotifications can reach them; their inner TWXWebView reports back to
                        // this adapter.
                        TWXBrowseCollectionWebView webView = new TWXBrowseCollectionWebView(twxActivity, contentItem.getId());
                        webView.twxWebView.webViewCallback = this;
                        webviews.add(webView);

                        rl.addView(webView, params);
                    }
                }

                // ITEM - Set title & subtitle labels
                TWXTitleLabel twxTitleLabel = new TWXTitleLabel(context);
                // Both labels are always created, but each one is added to the cell only when its
                // text is non-empty.
                TWXTitleLabel twxSubtitleLabel = new TWXTitleLabel(context);

                // ITEM - Set title
                if (!TextUtils.isEmpty(title_string)) {
                    // Style label
                    twxTitleLabel.setText(title_string);
                    // The subtitle's BELOW rule refers to this id when both labels share a
                    // container, so the subtitle itself needs no id.
                    twxTitleLabel.setId(R.id.my_title);
                    twxTitleLabel.setTextSize(TWXFontKit.scaledFontSize(usedCellStyle.getTitleSize()));
                    twxTitleLabel.setLineSpacing(0, usedCellStyle.getTitleLineHeight());
                    twxTitleLabel.setGravity(getTextAligment(usedCellStyle.getTitleHorizontalAlignment()));

                    // "empty" marks that there is no custom font. Otherwise the font is looked up
                    // in a short-lived Realm that is closed right after, and a font that is not
                    // found leaves the default typeface.
                    if (!usedCellStyle.getTitleFontId().equals("empty")) {
                        Realm realm = Realm.getDefaultInstance();
                        TWXCustomFont font = TWXContentRepository.fontById(usedCellStyle.getTitleFontId(), realm);
                        if (font != null) {
                            twxTitleLabel.setTypeface(font.getTypeface(context));
                        }
                        TWXContentRepository.closeRealm(realm);
                    }

                    TWXColorKit.setTextColor(twxTitleLabel, usedCellStyle.getTitleColor(), usedCellStyle.getTitleColorOpacity());

                    // A background is set only when a title background color is given; otherwise
                    // the label stays transparent over the cover.
                    if (!TextUtils.isEmpty(usedCellStyle.getTitleBackgroundColor())) {
                        TWXColorKit.setBackgroundColor(twxTitleLabel, usedCellStyle.getTitleBackgroundColor(), usedCellStyle.getTitleBackgroundOpacity());
                    }

                    // Set padding
                    twxTitleLabel.setPadding(
                            TWXPixelKit.scaledPixel((float) usedCellStyle.getTitlePaddingLeft(), context),
                            TWXPixelKit.scaledPixel((float) usedCellStyle.getTitlePaddingTop(), context),
                            TWXPixelKit.scaledPixel((float) usedCellStyle.getTitlePaddingRight(), context),
                            TWXPixelKit.scaledPixel((float) usedCellStyle.getTitlePaddingBottom(), context));
                }

                // ITEM - Set subtitle
                if (!TextUtils.isEmpty(subtitle_string)) {
                    // Style label
                    twxSubtitleLabel.setText(subtitle_string);
                    twxSubtitleLabel.setTextSize(TWXFontKit.scaledFontSize(usedCellStyle.getSubtitleSize()));
                    twxSubtitleLabel.setLineSpacing(0, usedCellStyle.getSubtitleLineHeight());
                    twxSubtitleLabel.setGravity(getTextAligment(usedCellStyle.getSubtitleHorizontalAlignment()));

                    // Same font lookup as for the title, with its own Realm instance opened and
                    // closed around it.
                    if (!usedCellStyle.getSubtitleFontId().equals("empty")) {
                        Realm realm = Realm.getDefaultInstance();
                        TWXCustomFont font = TWXContentRepository.fontById(usedCellStyle.getSubtitleFontId(), realm);
                        if (font != null) {
                            twxSubtitleLabel.setTypeface(font.getTypeface(context));
                        }
                        TWXContentRepository.closeRealm(realm);
                    }
                    TWXColorKit.setTextColor(twxSubtitleLabel, usedCellStyle.getSubtitleColor(), usedCellStyle.getSubtitleColorOpacity());

                    if (!TextUtils.isEmpty(usedCellStyle.getSubtitleBackgroundColor())) {
                        TWXColorKit.setBackgroundColor(twxSubtitleLabel, usedCellStyle.getSubtitleBackgroundColor(), usedCellStyle.getSubtitleBackgroundOpacity());
                    }

                    // Set padding
                    twxSubtitleLabel.setPadding(TWXPixelKit.scaledPixel((float) usedCellStyle.getSubtitlePaddingLeft(), context),
                            TWXPixelKit.scaledPixel((float) usedCellStyle.getSubtitlePaddingTop(), context),
                            TWXPixelKit.scaledPixel((float) usedCellStyle.getSubtitlePaddingRight(), context),
                            TWXPixelKit.scaledPixel((float) usedCellStyle.getSubtitlePaddingBottom(), context));
                }

                // ITEM - Set title/subtitle container position
                if (!TextUtils.isEmpty(title_string) && !TextUtils.isEmpty(subtitle_string) && usedCellStyle.getTitleVerticalAlignment().equals(usedCellStyle.getSubtitleVerticalAlignment())) {
                    // When both texts exist and share a vertical alignment, they go into one
                    // full-width container with the subtitle below the title, and the container is
                    // the view that gets aligned. Placing the two labels separately with the same
                    // rule would put one on top of the other.
                    RelativeLayout titleContainer = new RelativeLayout(context);

                    RelativeLayout.LayoutParams titleContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    RelativeLayout.LayoutParams subTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    subTitleParams.addRule(RelativeLayout.BELOW, R.id.my_title);

                    titleContainerParams.addRule(getVerticalAlignment(usedCellStyle.getTitleVerticalAlignment()));

                    titleContainer.addView(twxTitleLabel, titleParams);
                    titleContainer.addView(twxSubtitleLabel, subTitleParams);

                    rl.addView(titleContainer, titleContainerParams);

                } else {
                    // With different alignments, or when only one text exists, each label is
                    // aligned on its own within the cell.
                    if (!TextUtils.isEmpty(title_string)) {
                        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        titleParams.addRule(getVerticalAlignment(usedCellStyle.getTitleVerticalAlignment()));

                        rl.addView(twxTitleLabel, titleParams);
                    }

                    if (!TextUtils.isEmpty(subtitle_string)) {
                        RelativeLayout.LayoutParams subTitleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        subTitleParams.addRule(getVerticalAlignment(usedCellStyle.getSubtitleVerticalAlignment()));

                        rl.addView(twxSubtitleLabel, subTitleParams);
                    }
                }

                // Create border views
                // ITEM - Left
                if (usedCellStyle.getBorderWidthLeft() != 0) {
                    // Border strips are separate views drawn over the cell content. The left strip
                    // sits at the cell origin with the border width and the full cell height; the
                    // top strip likewise spans the full width.
                    View borderLeftView = new View(context);
                    TWXColorKit.setBackgroundColor(borderLeftView, usedCellStyle.getBorderColorLeft(), usedCellStyle.getBorderColorLeftOpacity());
                    RelativeLayout.LayoutParams borderLeftParams = TWXPixelKit.layoutWithScaledSize(usedCellStyle.getBorderWidthLeft(), (float) lineHeight, context);
                    borderLeftView.setLayoutParams(borderLeftParams);

                    rl.addView(borderLeftView);
                }

                // ITEM - Top
                if(usedCellStyle.getBorderWidthTop() != 0) {
                    View borderTopView = new View(context);
                    TWXColorKit.setBackgroundColor(borderTopView, usedCellStyle.getBorderColorTop(), usedCellStyle.getBorderColorTopOpacity());
                    RelativeLayout.LayoutParams borderTopParams = TWXPixelKit.layoutWithScaledSize((float) lineWidth, usedCellStyle.getBorderWidthTop(), context);
                    borderTopView.setLayoutParams(borderTopParams);

                    rl.addView(borderTopView);
                }

                // ITEM - Right
                if(usedCellStyle.getBorderWidthRight() != 0) {
                    View borderRightView = new View(context);
                    TWXColorKit.setBackgroundColor(borderRightView, usedCellStyle.getBorderColorRight(), usedCellStyle.getBorderColorRightOpacity());
                    RelativeLayout.LayoutParams borderRightParams = TWXPixelKit.layoutWithScaledSize(usedCellStyle.getBorderWidthRight(), (float) lineHeight, context);
                    // The right strip is pushed right by a left margin of the cell width minus the
                    // border width. Example: a 200-wide cell with a 2-wide border gets margin 198,
                    // so the strip covers 198 to 200.
                    TWXPixelKit.setScaledMargins(borderRightParams, (float) (lineWidth - usedCellStyle.getBorderWidthRight()), 0, 0, 0, context);
                    borderRightView.setLayoutParams(borderRightParams);

                    rl.addView(borderRightView);
                }

                // ITEM - Bottom
                if(usedCellStyle.getBorderWidthBottom() != 0) {
                    View borderBottomView = new View(context);
                    TWXColorKit.setBackgroundColor(borderBottomView, usedCellStyle.getBorderColorBottom(), usedCellStyle.getBorderColorBottomOpacity());
                    RelativeLayout.LayoutParams borderBottomParams = TWXPixelKit.layoutWithScaledSize((float) lineWidth, usedCellStyle.getBorderWidthBottom(), context);
                    // The bottom strip is moved down by a top margin of the cell height minus the
                    // border width, in the same way as the right strip.
                    TWXPixelKit.setScaledMargins(borderBottomParams, 0, (float) (lineHeight - usedCellStyle.getBorderWidthBottom()), 0, 0, context);
                    borderBottomView.setLayoutParams(borderBottomParams);

                    rl.addView(borderBottomView);
                }

                // The status overlay appears only when the preference is on, and is pinned to the
                // cell's top right corner.
                if(TWXPreferences.showStatusOverlays(context)) {
                    // Status view
                    TWXContentItemStatusView statusView = new TWXContentItemStatusView(context, contentItem.getFormattedStatus(), contentItem.isPublished());
                    RelativeLayout.LayoutParams statusViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    statusViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    statusViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    rl.addView(statusView, statusViewLayoutParams);
                }

                // Add debug overlay
                if (twxActivity instanceof TWXBrowseCollectionActivity) {
                    // Debug overlays exist only in browse collection hosts that report
                    // showDebugInfo. Each cell gets a full-size translucent layer (alpha 175) in a
                    // random color so that neighbouring cells can be told apart.
                    TWXBrowseCollectionActivity twxBrowseCollectionActivity = (TWXBrowseCollectionActivity) twxActivity;

                    if (twxBrowseCollectionActivity.showDebugInfo()) {
                        RelativeLayout debugContainer = new RelativeLayout(context);
                        RelativeLayout.LayoutParams debugParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                        Random rnd = new Random();
                        debugContainer.setBackgroundColor(Color.argb(175, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)));

                        rl.addView(debugContainer, debugParams);

                        // The line position is kept in the tag as "debug" plus the number and
                        // parsed back on tap, so "debug3" gives 3. Because the overlay covers the
                        // cell and has its own listener, taps in debug mode show the line's items
                        // in an alert instead of opening the item.
                        debugContainer.setTag("debug" + position);
                        debugContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = Integer.parseInt(v.getTag().toString().replace("debug", ""));
                                TWXLine line = lines.get(pos);
                                try {
                                    // Any failure while showing the alert is swallowed, so the tap
                                    // simply does nothing.
                                    TWXAlerter.showOpenMessage("Line position " + pos, line.getItems().toString(), context, null);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                }

                // The cell is added only after all its children are in place, so a cell whose
                // build threw earlier is left out of the line.
                linearLayout.addView(rl);

                // SPACING -----------------------------------------------------------------------------------------------------------------------------------------------------------
                if (i < line.getItems().size() - 1) {
                    // A spacer follows every item except the last. It is sized across the line and
                    // given the spacing along it, and that spacing is added to the line's extent.
                    // Example with horizontal scroll: two cells 150 high with vertical spacing 8
                    // give height 150+8+150 = 308.
                    View view = new View(context);

                    RelativeLayout.LayoutParams dividerParams;

                    if (twxCollectionStylePojo.getScrollDirection().equalsIgnoreCase("horizontal")) {
                        // Spacing is vertical
                        dividerParams = TWXPixelKit.layoutWithScaledSize((float) lineWidth, twxCollectionStylePojo.getSpacingVertical(), context);
                        height += twxCollectionStylePojo.getSpacingVertical();

                    } else {
                        // Spacing is horizontal
                        dividerParams = TWXPixelKit.layoutWithScaledSize(twxCollectionStylePojo.getSpacingHorizontal(), (float) lineHeight, context);
                        width += twxCollectionStylePojo.getSpacingHorizontal();
                    }

                    // For debugging
                    TWXViewKit.logLayoutParams(dividerParams, "DividerParams", "line-" + String.valueOf(position) + ", item-" + String.valueOf(i), context);

                    view.setLayoutParams(dividerParams);

                    linearLayout.addView(view);
                }

            } catch (Exception e) {
                // Errors are logged per item, so one bad item does not stop the rest of the line.
                TWXLogger.error(e);
            }
        }

        // LINE -----------------------------------------------------------------------------------------------------------------------------------------------------------
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(TWXPixelKit.scaledPixel((float) width, context), TWXPixelKit.scaledPixel((float) height, context));

        // With horizontal scrolling every line, being a column, gets the top padding. With
        // vertical scrolling only the first row does, because the rows below are separated by the
        // previous row's bottom spacing margin.
        int marginTop = 0;
        if (twxCollectionStylePojo.getScrollDirection().equals("horizontal")) {
            // Horizontal direction = vertical spacing = padding top
            marginTop = (int) twxCollectionStylePojo.getPaddingTop();
        } else {
            if (position == 0) {
                marginTop = (int) twxCollectionStylePojo.getPaddingTop();
            }
        }

        // The margins place the line within the collection: a line that is not the last gets
        // spacing after it, and the last line gets the end paddings instead. Example with vertical
        // scroll and three rows: row 0 gets left paddingLeft, top paddingTop and bottom
        // spacingVertical; row 1 gets left paddingLeft and bottom spacingVertical; row 2 gets left
        // paddingLeft and bottom paddingBottom. In horizontal mode a single line takes the
        // last-line branch, so it gets a left margin of 0.
        if (position < lines.size() - 1) {
            // LINE - Set line position if it's not the last line
            if (twxCollectionStylePojo.getScrollDirection().equalsIgnoreCase("horizontal")) {
                // Spacing is vertical, items are horizontal
                if (position == 0) {
                    // Only the first column gets paddingLeft; each later column starts right after
                    // the previous column's spacingHorizontal right margin.
                    TWXPixelKit.setScaledMargins(params, twxCollectionStylePojo.getPaddingLeft(), marginTop, twxCollectionStylePojo.getSpacingHorizontal(), 0, context);
                } else {
                    // Set margin left 0, only the first line gets padding left
                    TWXPixelKit.setScaledMargins(params, 0, marginTop, twxCollectionStylePojo.getSpacingHorizontal(), 0, context);
                }

            } else {
                // Spacing is horizontal, items are vertical
                TWXPixelKit.setScaledMargins(params, twxCollectionStylePojo.getPaddingLeft(), marginTop, 0, twxCollectionStylePojo.getSpacingVertical(), context);
            }

        } else {
            // LINE - Line is last, set padding too
            if (twxCollectionStylePojo.getScrollDirection().equalsIgnoreCase("horizontal")) {
                // Spacing is vertical, items are horizontal
                // Add padding on right side
                TWXPixelKit.setScaledMargins(params, 0, marginTop, twxCollectionStylePojo.getPaddingRight(), twxCollectionStylePojo.getPaddingBottom(), context);

            } else {
                // Spacing is horizontal, items are vertical
                TWXPixelKit.setScaledMargins(params, twxCollectionStylePojo.getPaddingLeft(), marginTop, 0, twxCollectionStylePojo.getPaddingBottom(), context);
            }
        }

        // LINE - Set
        linearLayout.setLayoutParams(params);

        // For debugging
        TWXViewKit.logLayoutParams(params, "LineParams", "line-" + String.valueOf(position), context);
    }

    @Override
    public int getItemCount() {
        // A null list counts as having no lines.
        return (lines != null) ? lines.size() : 0;
    }

    /**
     * Holds the line's LinearLayout; the cast relies on onCreateViewHolder always passing one.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linearLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView;
        }
    }

    // Cover content mode
    private ImageView.ScaleType coverContentMode(String coverScaling) {
        // "fit" in any case gives FIT_CENTER; every other value, including "none", maps to
        // CENTER_CROP.
        return coverScaling.toLowerCase().equals("fit") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP;
    }

    // Vertical alignment
    private int getVerticalAlignment(String alignment) {
        // Values are matched exactly: "top" and "middle" map to their rules, and any other value
        // aligns to the bottom.
        return alignment.equals("top") ? RelativeLayout.ALIGN_PARENT_TOP : alignment.equals("middle") ? RelativeLayout.CENTER_VERTICAL : RelativeLayout.ALIGN_PARENT_BOTTOM;
    }

    private int getTextAligment(String alignment) {
        // "center" and "right" map to their gravities; any other value falls back to left.
        return alignment.equals("center") ? Gravity.CENTER_HORIZONTAL : alignment.equals("right") ? Gravity.RIGHT : Gravity.LEFT;
    }

    /**
     * Each embedded web view gets the notification inside its own try block, so one failing view
     * does not stop delivery to the rest. With no tracked views, nothing happens.
     */
    public void sendNotifications(TWXNotification notification) {
        if (webviews.size() > 0) {
            for (int i = 0; i < webviews.size(); i++) {
                try {
                    webviews.get(i).consumeNotification(notification);
                } catch (Exception e) {
                    TWXLogger.error(e);
                }
            }
        }
    }

    // Webview callback methods

    @Override
    public void onReceivedTitle(String title) {

    }

    /**
     * These web view callbacks are no-ops; the adapter does not react to titles, loading state,
     * errors or window closing.
     */
    @Override
    public void onStartLoading() {

    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onError(String error) {

    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Returning true means the adapter handled the URL and the web view does not load it;
        // false lets the web view load it. Branches are chosen by scheme, compared ignoring case.
        // For http and https the checks run in order: a URL ending in .pdf opens the PDF
        // controller with spaces encoded as %20, then the external-browser marker is checked, then
        // the in-app browser marker. Only a URL that matches none of them is loaded in place.
        boolean externalLink;
        final Uri uri = Uri.parse(url);

        // Reads the project's entitlement token into a local string and closes the Realm. It then
        // hands the token to the page through the JavaScript kit, together with the request URI.
        if (uri.getScheme().equalsIgnoreCase("tp-entitlements-get-token")) {
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
            String entitlementToken = project.getEntitlementToken();
            TWXContentRepository.closeRealm(realm);

            TWXJavaScriptKit.runGetEntitlementToken(uri, view, entitlementToken);

            externalLink = true;

        } else if (uri.getScheme().equalsIgnoreCase("tp-device-info")) {
            // Same pattern as the token request: the device UUID, app version, app identifier and
            // token are collected first, and the Realm is closed before the reply is sent.
            Realm realm = Realm.getDefaultInstance();
            TWXProject project = TWXContentRepository.projectById(projectId, context, realm);
            String deviceUUID = TWXDeviceKit.getUUID(context);
            String appVersion = TWXReaderSettings.appVersion(context);
            String appIdentifier = TWXReaderSettings.appIdentifier(context);
            String entitlementToken = project.getEntitlementToken();
            TWXContentRepository.closeRealm(realm);

            TWXJavaScriptKit.runGetDeviceInfo(uri, view, deviceUUID, appVersion, appIdentifier, entitlementToken);

            externalLink = true;

        } else if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
            // External pdf link
            if (uri.toString().endsWith(".pdf")) {
                // Show in pdf controller
                TWXNavigator.navigateToExternalPdfController(projectId, uri.toString().replace(" ", "%20"), context);

                // Override url loading
                externalLink = true;

            } else if (uri.toString().contains(TWXAppConstants.EXTERNAL_BROWSER_STRING)) {
                // Show in external browser controller
                TWXNavigator.navigateToBrowser(uri.toString(), context);

                // Override url loading
                externalLink = true;

            } else if (uri.toString().contains(TWXAppConstants.WEB_BROWSER_STRING)) {
                // Show in internal browser controller
                TWXNavigator.navigateToURL(uri, projectId, context);

                // Override url loading
                externalLink = true;

            } else {
                // Let the web view load it
                externalLink = false;
            }

        } else {
            // Other schemes are left to TWXNavigator.onLoadUrl, and its result decides whether the
            // web view loads the URL.
            externalLink = TWXNavigator.onLoadUrl(url, projectId, null, twxActivity);
        }
        
        return externalLink;
    }

    @Override
    public void onCloseWindow() {

    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
        // A popup request gets a fresh WebView that is never attached to the layout. It is handed
        // back through the transport in resultMsg, and sending the message lets the requesting
        // page load into it; returning true reports that the window was created.
        WebView targetWebView = new WebView(context);
        targetWebView.setWebViewClient(new WebViewClient() {

            // The flag makes only the first page start navigate. Later starts in the same popup,
            // such as redirects, are ignored and do not reach super.
            protected boolean hasLoaded = false;

            @Override
            public void onPageStarted(WebView popupView, String url, Bitmap facIcon) {
                if (!hasLoaded) {
                    hasLoaded = true;
                    TWXLogger.info("Loading popup view: " + url);
                    TWXNavigator.navigateToURLString(url, null, context);
                    super.onPageStarted(popupView, url, facIcon);
                }
            }
        });

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(targetWebView);
        resultMsg.sendToTarget();

        return true;
    }

    @Override
    public void onClick(View view) {
        // The item comes from the tag set on each cell container. Hosts other than the three
        // activity types listed ignore the tap.
        TWXContentItemPojo contentItem = (TWXContentItemPojo) view.getTag(R.id.my_btn);

        if (twxActivity instanceof TWXBrowseCollectionActivity) {
            TWXBrowseCollectionActivity twxBrowseCollectionActivity = (TWXBrowseCollectionActivity) twxActivity;
            twxBrowseCollectionActivity.contentItemClicked(contentItem);

        } else if (twxActivity instanceof TWXDetailCollectionActivity) {
            TWXDetailCollectionActivity twxDetailCollectionActivity = (TWXDetailCollectionActivity) twxActivity;
            twxDetailCollectionActivity.contentItemClicked(contentItem);

        } else if (twxActivity instanceof TWXSearchActivity) {
            TWXSearchActivity twxSearchActivity = (TWXSearchActivity) twxActivity;
            twxSearchActivity.contentItemClicked(contentItem);
        }
    }
}
