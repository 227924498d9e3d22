// Stand-in for androidx.recyclerview.widget.RecyclerView (not served by the registries here): only
// the members this app calls. A vertical LinearLayout that holds one row per adapter position
// (created and bound anew on every data change, no recycling), decorated by its ItemDecorations,
// scrolled by dragging or scrollToPosition; every scroll tells the scroll listeners onScrolled and
// then onScrollStateChanged(SCROLL_STATE_IDLE). RecyclerView.VERTICAL is LinearLayout.VERTICAL.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    public static final int SCROLL_STATE_IDLE = 0;

    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final State state = new State();
    private Adapter<?> adapter;
    private float lastY;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null)
            this.adapter.view = null;
        this.adapter = adapter;
        if (adapter != null)
            adapter.view = this;
        fill();
    }

    public Adapter getAdapter() { return adapter; }
    /**
     * The layout manager is ignored in this stub and rows stack vertically anyway, unlike
     * RecyclerView, which lays out no rows until one is set.
     */
    public void setLayoutManager(LayoutManager layout) {}
    public void addOnScrollListener(OnScrollListener listener) { scrollListeners.add(listener); }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        fill();
    }

    /** Scrolls the row at that position to the top, as far as the rows reach, and tells the listeners. */
    public void scrollToPosition(int position) {
        int before = getScrollY();
        if (position >= 0 && position < getChildCount())
            scrollTo(0, getChildAt(position).getTop());
        if (getScrollY() == before)
            scrolled(0);
    }

    /** Rows for every position: one view holder each, bound, with the decorations' offsets as margins. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void fill() {
        removeAllViews();
        Adapter a = adapter;
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            ViewHolder holder = a.onCreateViewHolder(this, a.getItemViewType(i));
            a.onBindViewHolder(holder, i);
            View row = holder.itemView;
            LayoutParams lp = row.getLayoutParams() == null ? generateDefaultLayoutParams() : generateLayoutParams(row.getLayoutParams());
            for (ItemDecoration d : decorations) {
                Rect r = new Rect();
                d.getItemOffsets(r, row, this, state);
                lp.setMargins(lp.leftMargin + r.left, lp.topMargin + r.top, lp.rightMargin + r.right, lp.bottomMargin + r.bottom);
            }
            addView(row, lp);
        }
    }

    private void scrolled(int dy) {
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) {
            l.onScrolled(this, 0, dy);
            l.onScrollStateChanged(this, SCROLL_STATE_IDLE);
        }
    }

    // Rows keep their own heights, however tall together; the view itself takes what its parent gives.
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), resolveSize(getMeasuredHeight(), heightSpec));
    }

    @Override
    protected int computeVerticalScrollRange() {
        if (getChildCount() == 0)
            return getHeight();
        View last = getChildAt(getChildCount() - 1);
        return last.getBottom() + ((LayoutParams) last.getLayoutParams()).bottomMargin + getPaddingBottom();
    }

    @Override
    public void scrollTo(int x, int y) {
        // This stub scrolls to the absolute offset, clamped between 0 and the content height minus
        // the view height, unlike RecyclerView, whose scrollTo only logs a warning and does not
        // scroll.
        super.scrollTo(0, Math.max(0, Math.min(y, computeVerticalScrollRange() - getHeight())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrolled(t - oldt);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN)
            lastY = e.getY();
        return e.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(e.getY() - lastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_MOVE)
            scrollBy(0, (int) (lastY - e.getY()));
        lastY = e.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration d : decorations)
            d.onDraw(canvas, this, state);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();
        public int getItemViewType(int position) { return 0; }

        public final void notifyDataSetChanged() {
            if (view != null)
                view.fill();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {}

    public static class State {}

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {}
        public void onDraw(Canvas c, RecyclerView parent, State state) {}
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {}
    }
}
