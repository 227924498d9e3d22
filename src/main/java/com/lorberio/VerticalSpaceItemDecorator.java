package com.lorberio;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Leaves a gap of the given height in pixels below each list row. */
public class VerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final int space;

    public VerticalSpaceItemDecorator(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
    }
}
