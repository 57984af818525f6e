/*
 * Feeds purchase options into the paywall list, building each row from a layout with a bold title
 * and an info line. The adapter keeps two lists in step: the ArrayAdapter's own items, which set
 * the row count, and the options field, which getView indexes by position. reload refills both
 * together, so their sizes match as long as items change only through reload.
 */
package com.allalin.twixlreader.views.paywall;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.kits.TWXPixelKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;

import java.util.ArrayList;

public class TWXPurchaseOptionTableViewAdapter extends ArrayAdapter<TWXPurchaseOption> {

    private Context context;
    private ArrayList<TWXPurchaseOption> options;

    public TWXPurchaseOptionTableViewAdapter(Context context, ArrayList<TWXPurchaseOption> options) {
        super(context, 0, options);
        this.context = context;
        this.options = options;
    }

    /**
     * Reviewer apps list every option; other app types drop options whose available flag is false.
     * For example, three options with the middle one unavailable give two rows in a normal app and
     * three in a reviewer app.
     */
    public void reload(ArrayList<TWXPurchaseOption> options) {
        clear();
        int l = options.size();
        ArrayList<TWXPurchaseOption> _options = new ArrayList<>();
        if (l > 0) {
            for (int i = 0; i < l; i++) {
                TWXPurchaseOption option = options.get(i);

                if (TWXReaderSettings.appType(getContext()) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {
                    _options.add(option);
                    this.add(option);
                } else {
                    if (option.available) {
                        _options.add(option);
                        this.add(option);
                    }
                }
            }
        }
        // Replacing the field with the filtered list keeps position n in getView pointing at the
        // same option as the adapter's item n.
        this.options = _options;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TWXPurchaseOption purchaseOption = options.get(position);
        return configureWithPurchaseOption(purchaseOption, parent);
    }

    private View configureWithPurchaseOption(TWXPurchaseOption cellData, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.purchase_rowlayout, parent, false);
        // Keeps the added text views from taking focus, so focus and selection stay on the list
        // row.
        relativeLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        TWXPixelKit.setScaledMargins(paramsTitle, 10, 5, 0, 0, context);

        TextView title = new TextView(context);
        title.setText(cellData.purchaseTitle);
        title.setTypeface(null, TWXFontKit.boldBaseFontTypeFace());
        title.setTextColor(Color.BLACK);
        relativeLayout.addView(title, paramsTitle);

        TextView info = new TextView(context);
        RelativeLayout.LayoutParams paramsInfo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A 40 top margin puts the info line below the title, whose top margin is 5. The 100 right
        // margin keeps the info text clear of the row's right edge.
        TWXPixelKit.setScaledMargins(paramsInfo, 10, 40, 100, 0, context);

        info.setText(cellData.purchaseInfo);
        relativeLayout.addView(info, paramsInfo);

        return relativeLayout;
    }
}
