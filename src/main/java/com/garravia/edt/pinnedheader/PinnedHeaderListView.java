package com.garravia.edt.pinnedheader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a header view pinned over its top row. Its adapter tells, for the first
 * visible list position (the list's own header rows counted), whether the header is shown and
 * fills it.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * States returned by getPinnedHeaderState: 0 no pinned header, 1 shown at the top, 2 shown
     * and pushed up by the next row as that row reaches it.
     */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int STATE_GONE = 0;
    private static final int STATE_VISIBLE = 1;
    private static final int STATE_PUSHED_UP = 2;
    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter adapter;
    private View headerView;
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // A fading edge would show through the pinned header.
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Throws ClassCastException unless the adapter implements PinnedHeaderAdapter. A null
        // adapter passes the cast and makes configureHeaderView do nothing.
        this.adapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is never added as a child, so it is measured here and laid out by hand in
            // onLayout and configureHeaderView.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Places and fills the pinned header for the first visible list position. There is none
     * while one of the list's own header or footer rows is on top.
     */
    public void configureHeaderView(int position) {
        if (headerView == null || adapter == null) {
            return;
        }
        // position counts the list's own header rows, while row indexes the adapter. With 1 header
        // row, position 3 is row 2; getPinnedHeaderState still gets position.
        int row = position - getHeaderViewsCount();
        // The adapter is asked only for rows it holds; any other position hides the header.
        int state = (row < 0 || row >= ((ListAdapter) adapter).getCount()) ? STATE_GONE : adapter.getPinnedHeaderState(position);
        switch (state) {
            case STATE_VISIBLE:
                adapter.configurePinnedHeader(headerView, position, MAX_ALPHA);
                // Puts the header back at the top only when an earlier push-up left it higher.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case STATE_PUSHED_UP:
                View firstView = getChildAt(0);
                // No rows are laid out yet, so there is nothing to push against.
                if (firstView == null) {
                    headerVisible = false;
                    break;
                }
                // The row's own title comes up under the header: the header slides up and fades.
                int bottom = firstView.getBottom();
                int y = 0;
                int alpha = MAX_ALPHA;
                // With headerHeight 40 and bottom 30: y = -10, alpha = 255 * 30 / 40 = 191 after
                // integer division.
                if (bottom < headerHeight) {
                    y = bottom - headerHeight;
                    alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                }
                adapter.configurePinnedHeader(headerView, position, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
            default:
                headerVisible = false;
                break;
        }
        // Redraws so that dispatchDraw sees the new visibility and position.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows so it covers the top row.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
