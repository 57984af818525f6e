/*
 * Splits a flat list of content items into lines for a grid, using the style's column count as the
 * width budget and each item's column span as its width. Items join the current line until the
 * next one would push the summed span past the column count; that line is then closed and the item
 * starts a new one.
 */
package com.allalin.twixlreader.shared.kits;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.model.TWXLine;
import com.allalin.twixlreader.shared.model.pojo.TWXCollectionStylePojo;
import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;

import java.util.ArrayList;
import java.util.List;

public class TWXLinesKit {

  public static List<TWXLine> renderLines(ArrayList<TWXContentItemPojo> mContentItems, TWXCollectionStylePojo mStyle) {
    List<TWXLine> mLines = new ArrayList<>();

    // maximum number of columns in a row
    int numberOfColumns = mStyle.getNumberOfColumns();
    // Running sum of spans in the open line; it restarts at the span of whichever item opens a new
    // line.
    int countNumberOfColumns = 0;

    // list of all items in the current row
    ArrayList<TWXContentItemPojo> mItemsInCurrentRow = new ArrayList<>();

    TWXLine mCurrentRow = new TWXLine();

    // fill rows
    for (int i = 0; i < mContentItems.size(); i++) {
      try {
        TWXContentItemPojo mContentItem = mContentItems.get(i);
        // Both scroll directions add the span the same way, so the result does not depend on
        // direction.
        if (mStyle.getScrollDirection().equals("vertical")) {
          // vertical
          countNumberOfColumns = (int) (countNumberOfColumns + mContentItem.getCellStyle().getColSpan());

        } else {
          // horizontal
          countNumberOfColumns = (int) (countNumberOfColumns + mContentItem.getCellStyle().getColSpan());
        }
        // Example with 3 columns and spans 2, 2, 1: the first item gives 2 and stays; the second
        // gives 4 > 3, so the line [first] is closed and the count restarts at 2; the third gives
        // 3, which fits, ending with [second, third].
        if (countNumberOfColumns > numberOfColumns) {
          if (mStyle.getScrollDirection().equals("vertical")) {
            // vertical
           countNumberOfColumns = (int) mContentItem.getCellStyle().getColSpan();

          } else {
            // horizontal
            countNumberOfColumns = (int) mContentItem.getCellStyle().getColSpan();
          }
          // filled current row
          mCurrentRow.setItems(mItemsInCurrentRow);
          mLines.add(mCurrentRow);

          mItemsInCurrentRow = new ArrayList<>();
          mCurrentRow = new TWXLine();

          // add item to the new row
          mItemsInCurrentRow.add(mContentItem);
        } else {
          // add item to the current row
          mItemsInCurrentRow.add(mContentItem);
        }
      } catch (Exception e) {
        // An item that throws, for example from a missing cell style, is logged and left out while
        // the loop continues.
        TWXLogger.error(e);
      }
    }
    // Adds the last open line, which the loop never closes; an empty input returns an empty list.
    if (mItemsInCurrentRow.size() > 0) {
      mCurrentRow.setItems(mItemsInCurrentRow);
      mLines.add(mCurrentRow);
    }

    return mLines;
  }
}
