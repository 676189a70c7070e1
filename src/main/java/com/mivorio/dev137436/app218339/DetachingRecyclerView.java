/*
 * A RecyclerView that empties itself when it leaves its window, so no adapter stays attached to a
 * view that is off screen; the three constructors only forward to RecyclerView's constructors.
 */
package com.mivorio.dev137436.app218339;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView which detaches its adapter when the view is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes RecyclerView remove and recycle its current item views as the adapter
        // is set to null.
        swapAdapter(null, true);
    }
}
