/*
 * Adds dividers between items of a linear RecyclerView. An item gets one only if its ViewHolder
 * implements DividerFilter and returns true, or, for other holders, when defaultDivides is set.
 * getItemOffsets reserves room for each divider plus padding, and adds edge padding to the first
 * content item and the last item. onDraw then paints the divider at the leading edge of each
 * qualifying child. Both methods go through shouldDrawDivider and never give position 0 a divider.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by a ViewHolder to decide, item by item, whether a divider goes before it.
     */
    public interface DividerFilter {
        boolean shouldDivide();
    }

    // If divides set by default
    private boolean defaultDivides;

    // If has header at list start
    private boolean hasHeader;

    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    private int edgePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Takes the divider drawable from the theme's listDivider attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        if(orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;

        // Position 0 counts as a header, so start padding goes to position 1.
        hasHeader = true;

        // Extra offset before a divider
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        // Padding at the list edges
        edgePadding = dividerPadding;
    }

    /**
     * A ViewHolder implementing DividerFilter decides for itself; any other holder falls back to
     * defaultDivides.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if(viewHolder instanceof DividerFilter) {
            return ((DividerFilter)viewHolder).shouldDivide();
        }

        return defaultDivides;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view without a layout position gives -1, and the pos <= 0 test below then treats it
        // like the header.
        int pos = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        int edgeStart = 0;
        int edgeEnd = 0;

        // Because of the else, an item that is both the first content item and the last gets start
        // padding only, e.g. position 1 of 2 with a header.
        if(pos == (hasHeader ? 1 : 0)) {
            edgeStart = edgePadding;
        }
        else if(pos == count - 1) {
            edgeEnd = edgePadding;
        }

        // The header and any item without a divider get only their edge padding.
        if(pos <= 0 || !shouldDrawDivider(view, parent)) {
            if(orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, edgeStart, 0, edgeEnd);
            }
            else {
                outRect.set(edgeStart, 0, edgeEnd, 0);
            }
        }
        else {
            edgeStart += dividerPadding;
            if(orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // In a vertical list with dividerPadding 16 and a 2 px divider, the first content
                // item gets a top offset of 16 + 16 + 2 = 34, and a later dividing item gets 16 +
                // 2 = 18.
                outRect.set(0, edgeStart + divider.getIntrinsicHeight(), 0, edgeEnd);
            }
            else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(edgeStart + divider.getIntrinsicWidth(), 0, edgeEnd, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the parent inside its padding: across its width when vertical, down its
        // height when horizontal.
        if(orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            int top;
            int bottom;
            final int height = divider.getIntrinsicHeight();

            // Draw the dividers before view; as in getItemOffsets, position 0 gets none
            for(int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if(parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Adding the rounded translation makes the divider follow items moved by
                    // animations.
                    final int aboveBottom = (int) (child.getTranslationY() + 0.5f);
                    // The divider starts at the outer edge of the child's top margin and extends
                    // down by the drawable's intrinsic height.
                    top = child.getTop() - params.topMargin + aboveBottom;
                    bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            int left;
            int right;
            final int width = divider.getIntrinsicWidth();

            // Draw the dividers before view; as in getItemOffsets, position 0 gets none
            for(int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if(parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // This is the same rule along x: the divider starts at the outer edge of the
                    // left margin and moves with translationX.
                    final int aboveRight = (int) (child.getTranslationX() + 0.5f);
                    left = child.getLeft() - params.leftMargin + aboveRight;
                    right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
