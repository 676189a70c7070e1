/*
 * Reserves space and draws dividers between the items of a single-orientation RecyclerView.
 * getItemOffsets adds leading spacing before the item at position skipCount and trailing spacing
 * after the last item. When hasDivider allows it, it also reserves the divider thickness plus
 * padding before an item. onDraw paints the divider drawable at the leading edge of each such
 * visible child. hasDivider lets a view holder implementing DividerItem decide for its own item,
 * and otherwise falls back to the shared dividerEnabled flag.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * Taken from the theme's listDivider attribute; its intrinsic height (vertical) or width
     * (horizontal) is both the space reserved and the thickness drawn.
     */
    private Drawable divider;
    private int orientation;
    /**
     * When true, the leading spacing goes on adapter position 1 instead of 0.
     */
    private boolean skipFirst;
    private boolean dividerEnabled;
    /**
     * Set to the same material_padding dimension as spacing; it is an extra gap added only in
     * front of items that get a divider.
     */
    private int padding;
    private int spacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // Only the two LinearLayoutManager constants are accepted, because the offset and drawing
        // code has exactly one branch per axis.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;

        skipFirst = true;

        int amount = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        padding = amount;
        spacing = amount;
    }

    /**
     * A DividerItem holder's own answer wins over the shared flag, so single items can opt in or
     * out.
     */
    private boolean hasDivider(View view, RecyclerView parent)
    {
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerItem)
        {
            return ((DividerItem) holder).isDividerEnabled();
        }
        return dividerEnabled;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int skipCount = 0;
        if (skipFirst)
        {
            skipCount++;
        }

        final int pos = parent.getChildLayoutPosition(view);
        final int count = parent.getAdapter().getItemCount();

        // In horizontal lists top and bottom serve as the leading and trailing offsets
        int top = 0;
        int bottom = 0;

        // The cases exclude each other, so in a one-item list with skipFirst false, position 0
        // gets the leading spacing but no trailing spacing.
        if (pos == skipCount)
        {
            top = spacing;
        }
        else if (pos == (parent.getAdapter().getItemCount() - 1))
        {
            bottom = spacing;
        }

        // Position 0 never gets divider space. Example with spacing and padding of 16 px and a 1
        // px divider, skipFirst true: position 1 has top 16, so its leading offset is 1 + 16 + 16
        // = 33.
        if (pos > 0 && hasDivider(view, parent))
        {
            int dividerSpacing = top + padding;

            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);

                outRect.set(0, divider.getIntrinsicHeight() + dividerSpacing, 0, bottom);
            }
            else
            {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);

                // For horizontal lists the leading value goes into left and the trailing value
                // into right.
                outRect.set(divider.getIntrinsicWidth() + dividerSpacing, 0, bottom, 0);
            }
        }
        else
        {
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, top, 0, bottom);
            }
            else
            {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            // Starting at child index 1 skips the first attached child, which is counted by index
            // and not by adapter position.
            int inset = 1;

            final int height = divider.getIntrinsicHeight();

            for (int i = inset; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);
                if (hasDivider(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Rounds the running translation to the nearest pixel so the divider moves
                    // with animated items.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);

                    // The divider starts at the outer edge of the child's top margin and extends
                    // height pixels downward.
                    final int top = child.getTop() - params.topMargin + translationY;
                    final int bottom = top + height;

                    // It spans the parent's width minus its left and right padding.
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
        else
        {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();

            int inset = 1;

            final int thickness = divider.getIntrinsicWidth();

            for (int i = inset; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);
                if (hasDivider(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // Same rounding as the vertical branch, applied on the x axis.
                    final int translationX = (int) (child.getTranslationX() + 0.5f);

                    final int left = child.getLeft() - params.leftMargin + translationX;
                    final int right = left + thickness;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
    /**
     * Implemented by view holders that need to control whether their own item shows a divider.
     */
    public interface DividerItem
    {
        boolean isDividerEnabled();
    }
}
