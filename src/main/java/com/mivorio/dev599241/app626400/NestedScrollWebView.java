/*
 * Makes a WebView take part in nested scrolling as a child, so a vertical drag can be shared with
 * an enclosing nested-scrolling parent. Every constructor calls init, so the helper exists before
 * any touch arrives. Each NestedScrollingChild method forwards to that helper. onTouchEvent starts
 * a vertical touch-type nested scroll on down. On each move it offers the delta to the parent
 * before and after the WebView's own share, and it stops the scroll on up, cancel or a pointer
 * change. Fields keep the last touch Y and the total window offset across the events of one
 * gesture.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView
  extends WebView
  implements android.support.v4.view.NestedScrollingChild
{
  public static final String TAG = NestedScrollWebView.class.getSimpleName();
  /**
   * Created in init, so it is non-null once any constructor has returned; it tracks whether nested
   * scrolling is enabled and which parent is cooperating.
   */
  private android.support.v4.view.NestedScrollingChildHelper childHelper;
  /**
   * Y of the previous event in view coordinates, corrected for how far the parent moved this view,
   * so the next move's delta is measured against where the finger really was.
   */
  private int lastTouchY;
  /**
   * Total distance the parent has shifted this view in the window during the current gesture.
   */
  private int nestedOffsetY;
  /**
   * Two [x, y] output arrays reused on every move, so no array is allocated per event.
   */
  private final int[] scrollConsumed = new int[2];
  private final int[] scrollOffset = new int[2];
  
  public NestedScrollWebView(Context context)
  {
    super(context);
    init();
  }
  
  public NestedScrollWebView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init();
  }
  
  public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    init();
  }
  
  private void init()
  {
    this.childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
    // The helper starts out disabled, and startNestedScroll would then find no parent.
    setNestedScrollingEnabled(true);
  }
  
  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
  {
    return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }
  
  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY)
  {
    return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }
  
  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
  {
    return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }
  
  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
  {
    return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }
  
  @Override
  public boolean hasNestedScrollingParent()
  {
    return this.childHelper.hasNestedScrollingParent(android.support.v4.view.ViewCompat.TYPE_TOUCH);
  }
  
  @Override
  public boolean isNestedScrollingEnabled()
  {
    return this.childHelper.isNestedScrollingEnabled();
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    boolean result = false;
    // The copy is taken before the offset below, so it starts from raw coordinates and is shifted
    // only by this move's scroll offsets before the WebView handles it.
    MotionEvent copy = MotionEvent.obtain(event);
    int action = event.getActionMasked();
    // A new gesture starts with no accumulated parent offset.
    if (action == MotionEvent.ACTION_DOWN) {
      this.nestedOffsetY = 0;
    }
    int y = (int)event.getY();
    // This moves the caller's own event, so down and the end actions reach super in coordinates
    // that stay steady while the parent moves the view.
    event.offsetLocation(0.0F, this.nestedOffsetY);
    switch (action)
    {
    default: 
      return result;
    case MotionEvent.ACTION_DOWN: 
      this.lastTouchY = y;
      startNestedScroll(android.support.v4.view.ViewCompat.SCROLL_AXIS_VERTICAL);
      return super.onTouchEvent(event);
    case MotionEvent.ACTION_MOVE: 
      // Positive when the finger moves up: with lastTouchY 500 and y 480, deltaY is 20, asking to
      // scroll the content down by 20.
      int deltaY = this.lastTouchY - y;
      // The parent gets first claim on the delta; if it takes 5 of the 20, only 15 is left for the
      // WebView, and any movement of this view in the window is added to both the copy and
      // nestedOffsetY.
      if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset))
      {
        deltaY -= this.scrollConsumed[1];
        copy.offsetLocation(0.0F, this.scrollOffset[1]);
        this.nestedOffsetY += this.scrollOffset[1];
      }
      int oldScrollY = getScrollY();
      // Subtracting the parent's offset keeps the next delta from counting the view's own movement
      // as finger movement.
      this.lastTouchY = (y - this.scrollOffset[1]);
      // The expected new scroll is clamped only at the top: at scrollY 0 with deltaY -20,
      // newScrollY stays 0, consumed is 0 and all -20 is unconsumed.
      int newScrollY = Math.max(0, oldScrollY + deltaY);
      int unconsumedY = deltaY - (newScrollY - oldScrollY);
      // The unconsumed part goes back to the parent, so a pull down at the top of the page becomes
      // movement of the parent rather than of the WebView.
      if (dispatchNestedScroll(0, newScrollY - oldScrollY, 0, unconsumedY, this.scrollOffset))
      {
        this.lastTouchY -= this.scrollOffset[1];
        copy.offsetLocation(0.0F, this.scrollOffset[1]);
        this.nestedOffsetY += this.scrollOffset[1];
      }
      // The WebView does its own scrolling from the shifted copy, and the copy is recycled
      // afterwards because obtain took it from the pool.
      boolean handled = super.onTouchEvent(copy);
      copy.recycle();
      return handled;
    // UP, CANCEL and a secondary pointer going down or up end the nested scroll.
    case MotionEvent.ACTION_UP: 
    case MotionEvent.ACTION_CANCEL: 
    case MotionEvent.ACTION_POINTER_DOWN: 
    case MotionEvent.ACTION_POINTER_UP: 
      stopNestedScroll();
      return super.onTouchEvent(event);
    }
  }
  
  @Override
  public void setNestedScrollingEnabled(boolean enabled)
  {
    this.childHelper.setNestedScrollingEnabled(enabled);
  }
  
  @Override
  public boolean startNestedScroll(int axes)
  {
    return this.childHelper.startNestedScroll(axes, android.support.v4.view.ViewCompat.TYPE_TOUCH);
  }
  
  @Override
  public void stopNestedScroll()
  {
    this.childHelper.stopNestedScroll(android.support.v4.view.ViewCompat.TYPE_TOUCH);
  }
}
