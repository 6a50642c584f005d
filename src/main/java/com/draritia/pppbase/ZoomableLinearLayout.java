package com.draritia.pppbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Vertical layout of PageViews drawn through one matrix (scale and translation). Children lay out
 * unscaled, one under another; pinch zooms and dragging pans. Scale stays at 1 or more.
 */
public class ZoomableLinearLayout extends LinearLayout {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(Matrix matrix, int firstVisible, int lastVisible);
    }

    public interface OnSingleTapListener {
        /**
         * tap is in PDF points of page pageIndex, with the origin at the page's bottom-left.
         */
        void onSingleTap(PointF tap, int pageIndex);
    }

    /**
     * Zero-based page to scroll to at the next layout, or -1 for none.
     */
    public int _pendingPage = -1;

    private final Matrix _matrix = new Matrix();
    private float _scaleFactor = 1;
    private OnMatrixChangedListener _matrixListener;
    private OnSingleTapListener _tapListener;
    private final ScaleGestureDetector _scaleDetector;
    private final GestureDetector _gestureDetector;

    public ZoomableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(1, _scaleFactor * detector.getScaleFactor());
                float factor = newScale / _scaleFactor;
                _scaleFactor = newScale;
                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                matrixChanged();
                return true;
            }
        });

        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (_scaleDetector.isInProgress()) {
                    return false;
                }
                _matrix.postTranslate(-distanceX, -distanceY);
                matrixChanged();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return singleTap(e.getX(), e.getY());
            }
        });
    }

    public void setOnMatrixChangedListener(OnMatrixChangedListener listener) {
        _matrixListener = listener;
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        _tapListener = listener;
    }

    /**
     * values holds 9 values as from Matrix.getValues. null is ignored.
     */
    public void setMatrix(float[] values, float scaleFactor) {
        if (values == null) {
            return;
        }
        _matrix.setValues(values);
        _scaleFactor = scaleFactor;
        invalidate();
    }

    public float[] getMatrixValues() {
        float[] values = new float[9];
        _matrix.getValues(values);
        return values;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    /**
     * Replaces the child at index, keeping the order. An index past the children (for example
     * after removeAllViews) is ignored.
     */
    public void replaceView(View view, int index) {
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        removeViewAt(index);
        addView(view, index);
    }

    /**
     * Calls the matrix listener with the current matrix and the first and last child whose mapped
     * top and bottom overlap the view's height. With no such child, the range is 0 to -1.
     */
    public void notifyVisibleRange() {
        if (_matrixListener == null) {
            return;
        }

        float[] v = getMatrixValues();
        int first = -1;
        int last = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float top = child.getTop() * v[Matrix.MSCALE_Y] + v[Matrix.MTRANS_Y];
            float bottom = child.getBottom() * v[Matrix.MSCALE_Y] + v[Matrix.MTRANS_Y];
            if (bottom > 0 && top < getHeight()) {
                first = first < 0 ? i : first;
                last = i;
            }
        }

        _matrixListener.onMatrixChanged(_matrix, Math.max(first, 0), last);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(_matrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    /**
     * Scrolls to _pendingPage when one is set, otherwise clamps and notifies only when this view's
     * frame changed. Child replacements relayout without a frame change, so they do not notify.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (_pendingPage >= 0 && getChildCount() > 0) {
            View child = getChildAt(Math.min(_pendingPage, getChildCount() - 1));
            float[] v = getMatrixValues();
            v[Matrix.MTRANS_Y] = -child.getTop() * v[Matrix.MSCALE_Y];
            _matrix.setValues(v);
            _pendingPage = -1;
            matrixChanged();
        } else if (changed) {
            matrixChanged();
        }
    }

    private void matrixChanged() {
        clampTranslation();
        invalidate();
        notifyVisibleRange();
    }

    // Content wider (or taller) than the view cannot leave a gap at either edge; narrower content
    // may move only within the view.
    private void clampTranslation() {
        float contentWidth = 0;
        float contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            contentWidth = Math.max(contentWidth, getChildAt(i).getRight());
            contentHeight = Math.max(contentHeight, getChildAt(i).getBottom());
        }

        float[] v = getMatrixValues();
        v[Matrix.MTRANS_X] = clamp(v[Matrix.MTRANS_X], getWidth() - contentWidth * v[Matrix.MSCALE_X]);
        v[Matrix.MTRANS_Y] = clamp(v[Matrix.MTRANS_Y], getHeight() - contentHeight * v[Matrix.MSCALE_Y]);
        _matrix.setValues(v);
    }

    private static float clamp(float translation, float limit) {
        return Math.max(Math.min(0, limit), Math.min(Math.max(0, limit), translation));
    }

    private boolean singleTap(float x, float y) {
        Matrix inverse = new Matrix();
        if (_tapListener == null || !_matrix.invert(inverse)) {
            return false;
        }

        float[] point = {x, y};
        inverse.mapPoints(point);

        for (int i = 0; i < getChildCount(); i++) {
            PageView page = (PageView) getChildAt(i);
            if (point[0] >= page.getLeft() && point[0] < page.getRight() && point[1] >= page.getTop() && point[1] < page.getBottom()) {
                float localX = point[0] - page.getLeft();
                float localY = point[1] - page.getTop();
                _tapListener.onSingleTap(new PointF(localX * page.offsetX / page.getWidth(), page.offsetY - localY * page.offsetY / page.getHeight()), i);
                return true;
            }
        }
        return false;
    }
}
