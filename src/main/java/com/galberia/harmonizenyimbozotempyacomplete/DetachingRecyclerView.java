/*
 * A RecyclerView that lets go of its adapter every time it is detached from its window; the three
 * constructors only pass through to RecyclerView.
 */
package com.galberia.harmonizenyimbozotempyacomplete;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so nothing shows after
        // reattaching until an adapter is set again.
        swapAdapter(null, true);
    }
}
