package com.obtanor.android.mobilebiz.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Sectioned adapter whose section headers can be pinned by AmazingListView.
 */

public abstract class SectionAdapter extends BaseAdapter implements SectionIndexer,
        AbsListView.OnScrollListener {
	
    public static interface PinnedHeaderListener {
    }

    int page = 1;
    boolean hasMore = false;
	final static int ROW_TYPE_NONE = 0;
	final static int ROW_TYPE_HEADER_DRAWN = 1;
	final static int ROW_TYPE_HEADER = 2;

    /*
     * Returns the position of the first item of the given section.
     */
    public abstract int getPositionForSection(int position);

    /*
     * Returns the section for the given position.
     */
    public abstract int getSectionForPosition(int position);

    /**
     * This method returns a View which will be displayed in the given
     * position. This is the same method as BaseAdapter.getView().
     */
    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * Final so that every row gets header visibility and load-more handling. Subclasses supply
     * rows through getItemView.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View item = getItemView(position, convertView, parent);
        
        // Binding the last row while hasMore is set requests the next page. page is not advanced
        // here, so the subclass must update page and hasMore.
        if (position == getCount()-1 && hasMore) {
            loadMore(page+1);
        }

        // the header is shown on the first item of each section
        setHeaderVisible(item, position, getPositionForSection(getSectionForPosition(position)) == position);
        return item;
    }

    protected abstract void loadMore(int page);

    /**
     * Used internally to toggle the header view.
     */
    protected abstract void setHeaderVisible(View header, int position, boolean visible);

    void setPinnedHeaderListener(PinnedHeaderListener listener) {
    }

    /**
     * Returns ROW_TYPE to indicate whether the row is a header, drawn header
     * (aka should not be shown) or none.
     */
    public int getRowType(int position) {
        // Negative positions and an empty adapter have no header to pin.
        if (position < 0 || getCount() == 0) {
            return ROW_TYPE_NONE;
        }

        final int section = getSectionForPosition(position);
        final int nextPosition = getPositionForSection(1 + section);
        // The last row before the next section gets ROW_TYPE_HEADER, so the pinned header is
        // pushed out. For sections starting at 0 and 5, row 4 is HEADER and rows 0–3 are
        // HEADER_DRAWN. When there is no next section (-1), rows are always HEADER_DRAWN.
        if (nextPosition != -1 && position == nextPosition - 1) {
            return ROW_TYPE_HEADER;
        } else {
            return ROW_TYPE_HEADER_DRAWN;
        }
    }

    public abstract void setHeaderAlpha(View header, int position, int alpha);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only an AmazingListView has a pinned header to update.
        if (view instanceof AmazingListView) {
            ((AmazingListView) view).updatePinnedHeader(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // unused
    }
}
