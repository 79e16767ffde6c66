/*
 * Overlays a scrim drawable on the window-inset edges of a RelativeLayout, above everything its
 * children draw. The drawable is taken from the insetForeground attribute when the view is built.
 * fitSystemWindows copies the incoming insets and allows drawing. draw paints top, bottom, left
 * and right areas sized from that copy. The drawable's callback is set to this view on attach and
 * cleared on detach.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    public interface InsetsCallback {

    }

    /**
     * Null when no insetForeground value is supplied; draw then paints nothing extra.
     */
    private Drawable scrim;
    /**
     * Remains null until fitSystemWindows first runs, so the edges stay clear until then.
     */
    private Rect insets;
    private InsetsCallback insetsCallback;
    private Rect scrimBounds = new Rect();

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Shares the ScrimInsetsFrameLayout attribute set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a != null) {
            scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();

            // With drawing disabled here, only fitSystemWindows can enable it, and only when a
            // scrim exists.
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if(insets != null && scrim != null) {
            // Take a 1080x2160 view with insets top 72 and bottom 144. The top area is
            // (0,0,1080,72) and the bottom area is (0,2016,1080,2160). The side areas span 72 to
            // 2016, so the corners get one coat, and a zero inset gives an empty area.
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the areas at the visible edges while content
            // is scrolled; restoreToCount reverts the offset.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(scrim != null) {
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if(scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
