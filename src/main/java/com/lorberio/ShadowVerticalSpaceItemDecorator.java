/*
 * Reads the theme's listDivider drawable once, at construction, and in onDraw paints it under the
 * visible rows. Each divider starts at a row's bottom edge, spans the list's width inside its
 * padding and is as tall as the drawable's intrinsic height.
 */
package com.lorberio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Draws the theme's list divider under each row; orientation 1 also under the last row. */
public class ShadowVerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int orientation;

    public ShadowVerticalSpaceItemDecorator(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // With a theme that has no listDivider, nothing is drawn.
        if (divider == null)
            return;
        // This counts visible children only; for example, with 5 on screen orientation 1 draws 5
        // dividers and any other value draws 4, skipping the last visible row.
        int count = parent.getChildCount() - (orientation == 1 ? 0 : 1);
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom();
            divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }
}
