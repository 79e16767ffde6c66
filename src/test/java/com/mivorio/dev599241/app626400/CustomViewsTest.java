/*
 * Exercises the app's custom views on a plain activity themed with AppTheme, one test per view.
 * The tests cover the scrim drawn over system insets, marquee focus, tinting that follows drawable
 * state, capture of texture limits, nested scrolling from the web view, selective divider offsets,
 * and a panel's duration attribute. Views are built directly with Robolectric attribute sets.
 * Where size matters they are measured and placed through layOut first.
 */
package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CustomViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is applied after setup so that views built in the tests, and the divider
        // test's listDivider lookup, resolve against AppTheme.
        activity.setTheme(R.style.AppTheme);
    }

    /**
     * Exact specs give the view exactly width by height at the origin. Drawing into a bitmap and
     * reading a RecyclerView's children both need this first.
     */
    private static void layOut(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsDrawnOverTheInsetsAboveTheChildren() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff00ff00").build());
        View child = new View(activity);
        child.setBackgroundColor(Color.RED);
        layout.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layOut(layout, 100, 100);

        // The insets are consumed, not passed to the children.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 20)));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // The top inset is 10 px, so row 5 shows the green scrim over the red child. Row 50 is
        // untouched red. The bottom inset of 20 px covers rows 80 to 99, so row 90 is green again.
        assertEquals(Color.GREEN, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        assertEquals(Color.GREEN, bitmap.getPixel(50, 90));
    }

    @Test
    public void marqueeTextStaysFocusedWhenTheWindowLosesFocus() {
        ScrollingTextView text = new ScrollingTextView(activity);
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void tintFollowsTheDrawableState() {
        // The expected colour is taken from the same colour state list for the view's current
        // drawable state and compared as an SRC_IN filter.
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        ColorStateList tints = AppCompatResources.getColorStateList(activity, android.R.color.primary_text_dark);

        int enabledColor = tints.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabledColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // Disabling changes the drawable state, and the view's filter must follow it to the
        // disabled colour.
        view.setEnabled(false);
        int disabledColor = tints.getColorForState(view.getDrawableState(), 0);
        assertNotEquals(enabledColor, disabledColor);
        assertEquals(new PorterDuffColorFilter(disabledColor, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void textureLimitsAreReadOnAHardwareCanvasOnly() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // A known value is set first, so the test can tell whether onDraw wrote the limits.
        TextureLimits.maximumWidth = 2048;

        // A canvas over a software bitmap is not hardware accelerated, so the stored width stays
        // at 2048.
        layout.onDraw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(2048, TextureLimits.maximumWidth);

        // This canvas claims hardware acceleration and limits of 4096 by 8192, which become the
        // stored width and height. Afterwards the layout is expected to have set willNotDraw.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 8192;
            }
        });
        assertEquals(4096, TextureLimits.maximumWidth);
        assertEquals(8192, TextureLimits.maximumHeight);
        assertTrue(layout.willNotDraw());
    }

    /**
     * Accepts only vertical nested scrolls and consumes nothing. It only sums the dy values it is
     * offered, so the totals can be compared with the drag.
     */
    static class RecordingParent extends FrameLayout {
        int preScrollDy;
        int consumedDy;
        int unconsumedDy;

        RecordingParent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            preScrollDy += dy;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            consumedDy += dyConsumed;
            unconsumedDy += dyUnconsumed;
        }
    }

    @Test
    public void webViewOffersItsDragToTheNestedScrollingParent() {
        RecordingParent parent = new RecordingParent(activity);
        NestedScrollWebView webView = new NestedScrollWebView(activity);
        parent.addView(webView);
        assertTrue(webView.isNestedScrollingEnabled());

        // ACTION_DOWN at y 280 starts a nested scroll with the parent.
        webView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 280, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // The finger moves down 20 px at the top of the page: all of it is left to the parent.
        webView.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 300, 0));
        // The finger moves from 280 to 300, giving a scroll dy of 280 - 300 = -20. At the top of
        // the page none of it can be used, so all of it comes back unconsumed.
        assertEquals(-20, parent.preScrollDy);
        assertEquals(0, parent.consumedDy);
        assertEquals(-20, parent.unconsumedDy);

        // ACTION_UP ends the nested scroll and detaches the parent.
        webView.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 300, 0));
        assertFalse(webView.hasNestedScrollingParent());

        // Scrolled down the page, an upward drag of 20 px is the web view's own: it reports 20
        // consumed, not its scroll position.
        webView.scrollTo(0, 100);
        // A drag from 300 to 280 gives dy +20. The parent's totals carry over from the first
        // gesture, so consumed rises from 0 to 20 while unconsumed stays at -20.
        webView.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 10, 300, 0));
        webView.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 10, 280, 0));
        assertEquals(20, parent.consumedDy);
        assertEquals(-20, parent.unconsumedDy);
    }

    /** Every row but 3 asks for a divider. */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean shouldDivide() {
            return getAdapterPosition() != 3;
        }
    }

    @Test
    public void dividerOffsetsFollowTheHolders() {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Five rows of 50 px fit in the 1000 px laid out below, so all are bound and getChildAt(i)
        // is adapter position i.
        recycler.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView view = new TextView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Holder(view);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        layOut(recycler, 200, 1000);

        // Expected offsets are built from the theme's list divider intrinsic height and the
        // material_padding dimension.
        int dividerHeight = activity.obtainStyledAttributes(new int[] { android.R.attr.listDivider }).getDrawable(0).getIntrinsicHeight();
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        Rect out = new Rect();
        // The decoration is never added to the recycler; getItemOffsets is called directly with a
        // null state. Row 0 gets no offset.
        decoration.getItemOffsets(out, recycler.getChildAt(0), recycler, null);
        assertEquals(new Rect(), out);
        // The first row after the header: edge padding, divider padding and the divider.
        decoration.getItemOffsets(out, recycler.getChildAt(1), recycler, null);
        assertEquals(new Rect(0, 2 * padding + dividerHeight, 0, 0), out);
        decoration.getItemOffsets(out, recycler.getChildAt(2), recycler, null);
        assertEquals(new Rect(0, padding + dividerHeight, 0, 0), out);
        // out is reused, so the empty result for row 3 also shows that the decoration clears the
        // rect when it adds no offset.
        decoration.getItemOffsets(out, recycler.getChildAt(3), recycler, null);
        assertEquals(new Rect(), out);
        // The last row gets the edge padding below it.
        decoration.getItemOffsets(out, recycler.getChildAt(4), recycler, null);
        // The last row gets the usual divider offset on top plus edge padding below.
        assertEquals(new Rect(0, padding + dividerHeight, 0, padding), out);
    }

    @Test
    public void panelReadsItsDurationAttribute() throws Exception {
        // duration is private, so it is read by reflection.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);

        SlidingPanel set = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "700").build());
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());

        assertEquals(700, duration.getInt(set));
        // Without the attribute the panel falls back to 300.
        assertEquals(300, duration.getInt(unset));
    }
}
