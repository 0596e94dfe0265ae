/*
 * Adapts a fixed array of strings for a list or spinner. Each row is inflated from itemLayoutId,
 * and its string is shown in the text view textViewId.
 */
package com.obtanor.android.mobilebiz.ui.reports;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class StringArrayAdapter extends BaseAdapter {
    private Context context;
    private String[] items;
    private int itemLayoutId, textViewId;

    public StringArrayAdapter(Context context, String[] items, int itemLayoutId, int textViewId) {
        this.context = context;
        // The array is stored as passed in, and getCount and getItem read it directly, so it must
        // not be null.
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.textViewId = textViewId;
    }

    public int getCount() {
        return items.length;
    }

    public Object getItem(int i) {
        return items[i];
    }

    /**
     * The position doubles as the item's id.
     */
    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        String item = (String) getItem(i);
        // A recycled row is reused and only its text is reset; a new row is inflated without a
        // parent.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(itemLayoutId, null);
        }
        TextView tv = (TextView) view.findViewById(textViewId);
        tv.setText(item);
        return view;
    }
}
