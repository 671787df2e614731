/*
 * Keeps all zoom and pan state in one Matrix: scale is read back from MSCALE_X and position from
 * MTRANS_X/MTRANS_Y. Pinch, drag, fling and the animated double-tap each change the matrix, then
 * call fixTranslation to clamp it, then setImageMatrix to show it. resetToFit recomputes fitScale
 * and maxScale and recentres the image whenever the bitmap or view size changes. Before that it
 * calls stopMotion, so a running fling or animation cannot keep moving the new matrix. Touches are
 * consumed only while a drawable is set.
 */
package pl.solnelix.gonetdroid.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

/**
 * ImageView w trybie ImageView.ScaleType.MATRIX ze zwykłymi gestami Androida - pinch-zoom
 * (ScaleGestureDetector), przeciąganie po powiększeniu, inercja, podwójne stuknięcie
 * (dopasuj do ekranu ↔ 3×) i pojedyncze stuknięcie (woła performClick, więc onClick
 * działa dalej).
 */
public class ZoomImageView extends ImageView {

    /**
     * maxScale never drops below this, even for large images. For example, fitScale 0.5 gives
     * max(0.5*4, 4) = 4.
     */
    private static final float MAX_NATIVE = 4f; // sufit powiększenia co najmniej 4x rozmiar natywny

    private static final float MAX_FIT_MULT = 4f;  // sufit powiększenia co najmniej 4x dopasowanie
    private static final float DOUBLE_TAP_MULT = 3f; // podwójne stuknięcie: 3x dopasowanie

    private static final long ANIM_TIME = 250;

    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;

    /**
     * The pinch lower bound. It stays 1 until resetToFit runs with real view and image sizes.
     */
    private float fitScale = 1f; // skala "dopasuj do ekranu" (nigdy zoom-out na mniej)
    private float maxScale = 1f; // sufit powiększenia

    private ValueAnimator animator;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getScale();

                // The target scale is clamped first, then turned into a factor relative to the
                // current scale, because postScale multiplies. For example, current 2, gesture
                // factor 3 and maxScale 4 give next 4 and factor 2.
                float next = Math.max(fitScale, Math.min(maxScale, current * detector.getScaleFactor()));
                float factor = next / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                stopFling();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                matrix.postTranslate(-distanceX, -distanceY);
                fixTranslation();
                setImageMatrix(matrix);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                fling(velocityX, velocityY);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // The 5% tolerance counts a scale just above fit as already fitted. Such a tap
                // zooms in, while anything larger zooms back out to fit around the view centre.
                if (getScale() > fitScale * 1.05f) {
                    animateScale(fitScale, getWidth() / 2f, getHeight() / 2f);
                } else {
                    // 3x dopasowanie, co najmniej rozmiar natywny, nie ponad sufit
                    animateScale(Math.min(maxScale, Math.max(fitScale * DOUBLE_TAP_MULT, 1f)),
                            event.getX(), event.getY());
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                performClick();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Motion is stopped before the drawable changes, so no fling frame or animator update
        // lands on the matrix after resetToFit has set it.
        stopMotion();
        super.setImageBitmap(bm);
        resetToFit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        stopMotion();
        resetToFit();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopMotion();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a drawable there is nothing to zoom, so the plain ImageView touch handling,
        // including clicks, applies.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }

        // Both detectors see every event. Returning true keeps the move and up events of the
        // gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void resetToFit() {
        Drawable drawable = getDrawable();
        int viewW = getWidth();
        int viewH = getHeight();
        // Before layout the width and height are 0. The method then leaves the matrix untouched,
        // and onSizeChanged calls it again once the size is known.
        if (drawable == null || viewW <= 0 || viewH <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        int imageW = drawable.getIntrinsicWidth();
        int imageH = drawable.getIntrinsicHeight();
        // For example, a 1000x800 view and a 2000x1000 image give min(0.5, 0.8) = 0.5, maxScale 4,
        // and a translation of (0, 150) that centres the 1000x500 result vertically.
        fitScale = Math.min((float) viewW / imageW, (float) viewH / imageH);
        maxScale = Math.max(fitScale * MAX_FIT_MULT, MAX_NATIVE);

        matrix.reset();
        matrix.postScale(fitScale, fitScale);
        matrix.postTranslate((viewW - imageW * fitScale) / 2f, (viewH - imageH * fitScale) / 2f);
        setImageMatrix(matrix);
    }

    private float getScale() {
        matrix.getValues(values);
        // Only equal x and y factors are ever passed to postScale, so the X scale stands for both
        // axes.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Ogranicza przesunięcie: obraz mniejszy od widoku na danej osi jest wyśrodkowany,
     * większy nie odsłania pustego tła.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float resultX = fixAxis(transX, drawable.getIntrinsicWidth() * scale, getWidth());
        float resultY = fixAxis(transY, drawable.getIntrinsicHeight() * scale, getHeight());
        // Adding the difference moves the matrix exactly to the clamped translation without
        // touching its scale.
        matrix.postTranslate(resultX - transX, resultY - transY);
    }

    private static float fixAxis(float translation, float contentSize, float viewSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f;
        }
        // For example, content 1500 wide in a 1000 wide view clamps the translation to the range
        // -500 to 0, while content 600 wide always lands at 200.
        return Math.max(viewSize - contentSize, Math.min(0f, translation));
    }

    private void fling(float velocityX, float velocityY) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        matrix.getValues(values);
        float scale = values[Matrix.MSCALE_X];
        int transX = (int) values[Matrix.MTRANS_X];
        int transY = (int) values[Matrix.MTRANS_Y];
        int imageW = (int) (drawable.getIntrinsicWidth() * scale);
        int imageH = (int) (drawable.getIntrinsicHeight() * scale);

        // On an axis where the image fits, min and max both equal the current translation, so the
        // fling cannot move along that axis.
        int minX = (imageW > getWidth()) ? getWidth() - imageW : transX;
        int maxX = (imageW > getWidth()) ? 0 : transX;
        int minY = (imageH > getHeight()) ? getHeight() - imageH : transY;
        int maxY = (imageH > getHeight()) ? 0 : transY;

        scroller.fling(transX, transY, (int) velocityX, (int) velocityY, minX, maxX, minY, maxY);
        // The runnable posts itself again every animation frame for as long as the scroller
        // reports movement.
        postOnAnimation(flingRunnable);
    }

    private final Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                matrix.getValues(values);
                // The scroller gives absolute positions, so the matrix is shifted by the
                // difference from its current translation.
                matrix.postTranslate(scroller.getCurrX() - values[Matrix.MTRANS_X],
                        scroller.getCurrY() - values[Matrix.MTRANS_Y]);
                fixTranslation();
                setImageMatrix(matrix);
                postOnAnimation(this);
            }
        }
    };

    private void animateScale(float targetScale, final float focusX, final float focusY) {
        stopMotion();
        // Starting from the current scale keeps the animation continuous. Each update divides by
        // the live matrix scale, because the changes are applied on top of the matrix one step at
        // a time.
        animator = ValueAnimator.ofFloat(getScale(), targetScale);
        animator.setDuration(ANIM_TIME);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float target = (Float) animation.getAnimatedValue();
                float factor = target / getScale();
                matrix.postScale(factor, factor, focusX, focusY);
                fixTranslation();
                setImageMatrix(matrix);
            }
        });
        animator.start();
    }

    private void stopFling() {
        // scroller is assigned only after super(context) returns. This check covers calls that
        // reach here while the superclass constructor is still running.
        if (scroller != null) {
            scroller.forceFinished(true);
        }
        removeCallbacks(flingRunnable);
    }

    private void stopMotion() {
        stopFling();
        if (animator != null) {
            animator.cancel();
            // Clearing the field means a later stopMotion skips an animator that has already been
            // cancelled.
            animator = null;
        }
    }
}
