/*
 * A ListView that draws the current section's header pinned over the top row. The adapter must be
 * a SectionAdapter, which setAdapter also installs as scroll listener. Its onScroll calls
 * updatePinnedHeader, which picks the header's offset and alpha from the row type; onMeasure sizes
 * the header and dispatchDraw paints it over the rows.
 */
package com.obtanor.android.mobilebiz.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 *
 * This list will display pinned header when scrolled up
 */
public class AmazingListView extends ListView implements SectionAdapter.PinnedHeaderListener {
    private SectionAdapter adapter;
    private View pinnedHeader;
    /**
     * Header size from the last onMeasure, used for every layout of the header.
     */
    private int headerWidth;
    private int headerHeight;
    /**
     * Set by updatePinnedHeader; dispatchDraw paints the header only while it is true.
     */
    private boolean headerVisible;

    public AmazingListView(Context context) {
        super(context);
    }
    
    /**
     * Nothing happens when there is no pinned header view.
     */
    public void updatePinnedHeader(int firstVisibleItem) {
        if (pinnedHeader == null) {
            return;
        }

        int rowType = adapter.getRowType(firstVisibleItem);
        switch (rowType) {
        // NONE: a negative position or an empty adapter, so no header is drawn.
        case SectionAdapter.ROW_TYPE_NONE:
            headerVisible = false;
            break;
        // The first visible row is inside its section, so the header sits at the top fully opaque.
        case SectionAdapter.ROW_TYPE_HEADER_DRAWN:
            adapter.setHeaderAlpha(pinnedHeader, firstVisibleItem, 255);

            if (pinnedHeader.getTop() != 0) {
                pinnedHeader.layout(0, 0, headerWidth, headerHeight);
            }
            headerVisible = true;
            break;
        // The first visible row is the last of its section, so the header slides up as that row
        // leaves. With a height of 40 and a bottom of 10, the top is -30 and the alpha is
        // 10*255/40 = 63.
        case SectionAdapter.ROW_TYPE_HEADER:
            View firstChildView = getChildAt(0);
            // With no child views yet, headerVisible keeps its old value.
            if (firstChildView != null) {
                int bottom = firstChildView.getBottom();
                int height = pinnedHeader.getHeight();
                int alpha = 255;

                int pinnedHeaderTop = 0;
                if (bottom < height) {
                    pinnedHeaderTop = (bottom - height);
                    alpha = ((height + pinnedHeaderTop) * 255) / height;
                }

                adapter.setHeaderAlpha(pinnedHeader, firstVisibleItem, alpha);
                if (pinnedHeader.getTop() != pinnedHeaderTop) {
                    pinnedHeader.layout(0, pinnedHeaderTop, headerWidth, headerHeight + pinnedHeaderTop);
                }
                headerVisible = true;
            }
            break;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // The header is drawn after the rows, so it covers them.
            drawChild(canvas, pinnedHeader, getDrawingTime());
        }
    }

    @Override
    public SectionAdapter getAdapter() {
        // Returns the SectionAdapter itself rather than any wrapper that ListView may have put
        // around it.
        return adapter;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeader != null) {
            // After each layout the header is reset to the top, then placed for the first visible
            // row.
            pinnedHeader.layout(0, 0, headerWidth, headerHeight);
            updatePinnedHeader(getFirstVisiblePosition());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeader != null) {
            // The header is measured with the list's own specs.
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);
            headerWidth = pinnedHeader.getMeasuredWidth();
            headerHeight = pinnedHeader.getMeasuredHeight();
        }
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type is rejected with IllegalArgumentException.
        if (!(adapter instanceof SectionAdapter))
            throw new IllegalArgumentException(AmazingListView.class
                    .getSimpleName() + " must use adapter of type "
                    + SectionAdapter.class.getSimpleName());

        // Clears the old adapter's listener and scroll hook before the new adapter takes over.
        if (this.adapter != null){
            ((SectionAdapter)this.adapter).setPinnedHeaderListener(null);
            setOnScrollListener(null);
        }

        this.adapter = (SectionAdapter) adapter;
        this.adapter.setPinnedHeaderListener(this);

        // Scrolling now reaches SectionAdapter.onScroll, which calls updatePinnedHeader.
        setOnScrollListener(this.adapter);

        // A temporary footer is added before setting the adapter and removed afterwards.
        View footer = new View(getContext());
        super.addFooterView(footer);
        super.setAdapter(adapter);
        super.removeFooterView(footer);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
