package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * One PDF page inside a ZoomableLinearLayout. It always measures minWidth x minHeight, so the
 * page keeps its aspect whatever drawable it shows. offsetX and offsetY are the page width and
 * height in PDF points.
 *
 * The drawable is stretched to the view like FIT_XY, but through the image matrix (scale type
 * MATRIX), so the drawable keeps its intrinsic bounds. FocusedRenderTask builds a LayerDrawable
 * whose layer insets are screen pixels after zooming; its intrinsic size is the zoomed page size,
 * and stretching that onto the unzoomed view divides the insets by the zoom, which the container's
 * matrix then multiplies back. FIT_XY would set the bounds to the view size and leave the insets
 * unscaled, misplacing the focused layer at any zoom above 1.
 */
public class PageView extends android.widget.ImageView {
    public int minWidth;
    public int minHeight;
    public float offsetX;
    public float offsetY;
    public int tintColor;

    public PageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * A copy of other without its drawable. Shares other's layout params, as the copy replaces it.
     */
    public PageView(PageView other) {
        super(other.getContext());
        minWidth = other.minWidth;
        minHeight = other.minHeight;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        tintColor = other.tintColor;
        setMinimumWidth(other.getMinimumWidth());
        setMinimumHeight(other.getMinimumHeight());
        if (other.getLayoutParams() != null) {
            setLayoutParams(other.getLayoutParams());
        }
        setScaleType(other.getScaleType());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (minWidth > 0 && minHeight > 0) {
            setMeasuredDimension(minWidth, minHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitDrawable();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitDrawable();
    }

    // Maps the drawable's intrinsic rect onto the view. Drawables without an intrinsic size (such
    // as ColorDrawable) are given the view's bounds by ImageView and ignore the matrix.
    private void fitDrawable() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }

        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.FILL);
        setImageMatrix(m);
    }
}
