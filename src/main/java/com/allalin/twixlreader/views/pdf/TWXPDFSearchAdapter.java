/*
 * Shows PDF search results in a RecyclerView, each row with a bold title and a thumbnail of the
 * page where the result lies. setMenuItem loads the PDF into a PDFDocument held by the adapter,
 * stores the results and listener, and redraws the list. updateMenuItems later swaps in new
 * results without reloading the document. Each bind renders its page on a background AsyncTask. A
 * tap reports the title and the result's page index, not its list position. The colour and
 * listener must be set before holders are created, and release frees the document.
 */
package com.allalin.twixlreader.views.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.allalin.allalin.Allalin;
import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.views.base.TWXTopCropImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class TWXPDFSearchAdapter extends RecyclerView.Adapter<TWXPDFSearchAdapter.MenuViewHolder> {

    /**
     * Starts empty so getItemCount is zero until results arrive; both setters replace this
     * reference with the caller's list.
     */
    private List<TWXPDFSearchItem> searchItems = new ArrayList<>();
    private SearchItemSelectedListener searchItemSelectedListener;
    private Context context;
    private int foregroundColor;
    /**
     * Stays null if the file is missing or fails to load. Thumbnail tasks then throw inside their
     * try, log, and leave rows blank.
     */
    private PDFDocument doc;

    public TWXPDFSearchAdapter(Context context) {
        this.context = context;

    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * Loads the document before swapping in the results and listener. A missing file or load error
     * is only logged, the results are still listed, and doc keeps its previous value.
     */
    public void setMenuItem(List<TWXPDFSearchItem> menuItems, SearchItemSelectedListener menuItemSelectedListener, String pdfPath) {

        File imageUrlFile = new File(pdfPath);

        try {
            if (imageUrlFile.exists()) {
                byte datas[] = Allalin.readFileAsBytes(imageUrlFile.getAbsolutePath());
                TWXLogger.debug("Rendering PDF file: " + imageUrlFile.toString());
                doc = new PDFDocument(datas, datas.length, "");
            }
        } catch (Exception e) {
            TWXLogger.error("Error render pdf", e);
        }

        this.searchItems = menuItems;
        this.searchItemSelectedListener = menuItemSelectedListener;


        notifyDataSetChanged();
    }

    /**
     * Keeps the current document and listener, so the new results must refer to pages of the PDF
     * already loaded.
     */
    public void updateMenuItems(List<TWXPDFSearchItem> menuItems) {
        this.searchItems = menuItems;
        notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Colour and listener are fixed per holder here; later calls to setForegroundColor or
        // setMenuItem do not reach holders that already exist.
        return new MenuViewHolder(foregroundColor, searchItemSelectedListener, LayoutInflater.from(context).inflate(R.layout.menu_toc_item_cell, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final MenuViewHolder menuViewHolder, final int position) {
        final TWXPDFSearchItem menuItem = searchItems.get(position);

        menuViewHolder.textView.setText(menuItem.getTitle());
        // Stores the result's page index, not its list position, so the click handler reports the
        // page to jump to.
        menuViewHolder.textView.setTag(R.integer.TAG_POSITION_ID, menuItem.getPageIndex());

        // Blanks the recycled row's old thumbnail while the new page renders.
        menuViewHolder.imageView.setImageBitmap(null);
        // Runs the page rendering in the background; onPostExecute sets the bitmap on the main
        // thread only when rendering succeeded.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if(bitmap != null)
                    menuViewHolder.imageView.setImageBitmap(bitmap);
            }
            @Override
            protected Bitmap doInBackground(Void... voidme) {
                Bitmap bitmap = null;
                try {
                    int unifiedHeight = TWXPixelKit.scaledPixel(100,context);
                    double alpha = 255;
                    PointF pt  = doc.getPageSize(menuItem.getPageIndex());
                    int bw = unifiedHeight;
                    int bh = unifiedHeight;

                    // Scales the longer page side to H, the scaled 100, and keeps the aspect ratio
                    // for the other side. For example, with H = 300 a 400x800 page gives bw =
                    // 300*0.5 = 150 and bh = 300. An 800x400 page gives bw = 300 and bh = 150.
                    // Equal sides take the first branch and give H by H.
                    if (pt.y >= pt.x) {
                        bw = (int) (unifiedHeight * (pt.x / pt.y));
                    } else {
                        bh = (int) (unifiedHeight * (pt.y / pt.x));
                    }

                    bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
                    // Renders the full page over the full bitmap from 0,0.
                    doc.drawPage(menuItem.getPageIndex(), bitmap, bitmap.getWidth(), bitmap.getHeight(), 0, 0, bitmap.getWidth(), bitmap.getHeight(), alpha);

                } catch (Exception ex) {
                    TWXLogger.error("Failed to read: <assets>/", ex);
                }

                return bitmap;
            }
        }.execute();
    }

    /**
     * A null doc is skipped, and the wasReleased check keeps repeated calls from releasing it
     * twice.
     */
    public void release(){
        if(doc != null  && !doc.wasReleased()) {
            doc.release();
        }
    }

    @Override
    public int getItemCount() {
        return searchItems.size();
    }

    /**
     * Holds one result row's views. The click handler reads the title and page index from
     * textView, which each bind updates.
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout relLayout;
        public TextView textView;
        public TWXTopCropImageView imageView;
        public View divider;

        public MenuViewHolder(int foregroundColor, final SearchItemSelectedListener menuItemSelectedListener, View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position argument passed here is the page index stored by
                    // onBindViewHolder.
                    menuItemSelectedListener.searchItemSelected(textView.getText().toString(), (int) textView.getTag(R.integer.TAG_POSITION_ID));
                }
            });

            relLayout = (RelativeLayout) itemView.findViewById(R.id.menuRelativeLayout);
            textView = (TextView) itemView.findViewById(R.id.menuTextview);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextColor(foregroundColor);

            imageView = (TWXTopCropImageView) itemView.findViewById(R.id.menuImage);

            divider = itemView.findViewById(R.id.menuDivider);
            // Falls back to a white divider if applying the foreground colour throws. Either way
            // the divider is drawn at a quarter opacity.
            try {
                divider.setBackgroundColor(foregroundColor);
            } catch (Throwable e) {
                divider.setBackgroundColor(Color.WHITE);
            }
            divider.setAlpha(0.25f);
        }
    }

    /**
     * The position parameter receives the result's page index from the tapped row.
     */
    public interface SearchItemSelectedListener {
        public void searchItemSelected(String title, int position);
    }
}
