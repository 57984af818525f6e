/*
 * Scales the image through a matrix so it covers the padded content area, centered horizontally
 * and pinned to the top. The matrix is rebuilt when the view's frame or its drawable changes,
 * whichever comes last.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/*!
 * @discussion An image view that fills its bounds with the image, keeping the top of the image (cropped at the bottom or the sides).
 */
public class TWXTopCropImageView extends ImageView {

    public TWXTopCropImageView(Context context) {
        super(context);
        // The MATRIX scale type is needed because ImageView only uses setImageMatrix in that mode.
        setScaleType(ScaleType.MATRIX);
    }

    public TWXTopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public TWXTopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The frame is set first so getWidth and getHeight below return the new size.
        boolean changed = super.setFrame(l, t, r, b);
        recomputeImageMatrix();
        return changed;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        recomputeImageMatrix();
    }

    private void recomputeImageMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        // Before layout the size is 0, and drawables without an intrinsic size report -1; the
        // matrix is left unchanged then, and the next setFrame computes it.
        if (viewWidth <= 0 || viewHeight <= 0 || drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }

        // The larger ratio makes the image cover both sides. Example: view 300x200, image 100x100:
        // scale 3, image 300x300, dx 0, so 100 px are cut at the bottom.
        float scale = Math.max((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        // A negative dx centers a wider image: view 200x300 with that image gives scale 3 and dx
        // -50, cutting 50 px from each side.
        float dx = (viewWidth - drawableWidth * scale) / 2F;

        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // There is no vertical shift, so the top edge of the image stays at the top of the content
        // area.
        matrix.postTranslate(dx, 0);
        setImageMatrix(matrix);
    }
}
