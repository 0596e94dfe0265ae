/*
 * Joins titled child adapters into one flat list, with a header row before each child's items.
 * Each position lookup walks the sections in order, taking off each section's size (its item count
 * plus one) until the position falls inside a section. Headers use view type 0 and are not
 * enabled. Child view types are shifted past the header type and past the types of earlier
 * sections.
 */
package com.obtanor.android.mobilebiz.database;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter extends BaseAdapter {
	
	class Section {
		String title;
		Adapter adapter;

		Section(String mTitle, Adapter mAdapter) {
			this.title = mTitle;
			this.adapter = mAdapter;
		}
	}

	private static int DIVIDER_TYPE = 0;
	
	private List<Section> sections = new ArrayList<Section>();
	
	public SectionedAdapter(){
		super();
	}

	public void addSection(String title, Adapter adapter) {
		sections.add(new Section(title,adapter));
	}

	@Override
	public int getCount() {
		int total = 0;
		// With sections of 2 and 3 items, the count is 7.
		for (Section section : sections)
			total += section.adapter.getCount() + 1; // add one for header
		return total;
	}

	@Override
	public Object getItem(int position) {
		for (Section section : sections) {
			if (position == 0)
				return section;
			int size = section.adapter.getCount() + 1;
			// Item i of a section sits at position i+1. In the 2-and-3 example, position 3 is the
			// second header and position 4 is its first item.
			if (position < size)
				return section.adapter.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// need a special type for the header
		int type = DIVIDER_TYPE + 1;

		// If the first section has 2 view types and the second has 1, the first section's items
		// get types 1 and 2 and the second's get type 3. A position past the end gives -1.
		for (Section section : sections) {
			if (position == 0)
				return DIVIDER_TYPE;
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return type + section.adapter.getItemViewType(position - 1);
			position -= size;
			type += section.adapter.getViewTypeCount();
		}

		return -1;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int sectionnum = 0;
		for (Section section : sections) {
			if (position == 0)
				return getHeaderView(section.title, sectionnum, convertView,parent);
			int size = section.adapter.getCount() + 1;
			if (position < size)
				return section.adapter.getView(position - 1, convertView, parent);
				// These two lines run on every pass, moving on to the next section and its header
				// index.
				position -= size;
				sectionnum++;
		}		
		return null;
	}

	

	@Override
	public int getViewTypeCount() {
		// a view type for the header, plus the view types of each adapter
		int total = 1;
		for (Section section : sections)
			total += section.adapter.getViewTypeCount();
		return total;
	}

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != DIVIDER_TYPE);
	}
	
	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

}
