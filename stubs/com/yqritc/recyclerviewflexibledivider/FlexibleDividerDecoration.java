/*
 * Stand-in for the "RecyclerView flexible divider" library (com.yqritc:recyclerview-flexibledivider,
 * FlexibleDividerDecoration and its generic Builder), which Maven Central doesn't serve: it draws
 * the builder's drawable below every row but the last, as thick as the given size.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for a RecyclerView divider: getItemOffsets reserves space and onDraw paints the builder's
 * drawable, only for rows that have a divider, with subclasses giving the bounds and offsets. When
 * the builder sets no drawable, this stub draws nothing and reserves no space, whereas the library
 * falls back to the theme's listDivider drawable.
 */
public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {
    protected final Drawable drawable;
    private final int size;

    protected FlexibleDividerDecoration(Builder builder) {
        drawable = builder.drawable;
        size = builder.size;
    }

    protected int getDividerSize() {
        if (size >= 0) return size;
        return drawable == null ? 0 : drawable.getIntrinsicHeight();
    }

    // The last row gets no divider, as in the library's default (no showLastDivider()).
    private boolean hasDivider(int position, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return position != RecyclerView.NO_POSITION && adapter != null && position < adapter.getItemCount() - 1;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (drawable == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (!hasDivider(position, parent)) continue;
            drawable.setBounds(getDividerBound(position, parent, child));
            drawable.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (hasDivider(position, parent)) {
            setItemOffsets(outRect, position, parent);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    protected abstract Rect getDividerBound(int position, RecyclerView parent, View child);

    protected abstract void setItemOffsets(Rect outRect, int position, RecyclerView parent);

    public static class Builder<T extends Builder> {
        private final Context context;
        protected final Resources resources;
        private Drawable drawable;
        private int size = -1;

        public Builder(Context context) {
            this.context = context;
            this.resources = context.getResources();
        }

        @SuppressWarnings("unchecked")
        public T drawable(int id) {
            drawable = ContextCompat.getDrawable(context, id);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T sizeResId(int sizeId) {
            size = resources.getDimensionPixelSize(sizeId);
            return (T) this;
        }
    }
}
