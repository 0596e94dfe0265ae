package com.obtanor.android.mobilebiz.ui.template;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseListFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.ui.InputField;
import com.obtanor.android.mobilebiz.ui.PrintTemplate;
import com.obtanor.android.mobilebiz.widgets.SectionAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * A list fragment representing a list of template options.
 */
public class ThemeOptionsFragment extends BaseListFragment {

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface OptionsCallbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onOptionSelected(PrintTemplate theme, int position);
	}

	/**
	 * A dummy implementation of the {@link OptionsCallbacks} interface that
	 * does nothing. Used only when this fragment is not attached to an
	 * activity.
	 */
	private static OptionsCallbacks noOpListener = new OptionsCallbacks() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onOptionSelected(PrintTemplate theme, int position) {
		}
	};

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private OptionsCallbacks listener = noOpListener;

	/**
	 * The current activated item position.
	 */
	private int activePosition = ListView.INVALID_POSITION;

	/**
	 * If this fragment will activate choice mode on each list item it displays.
	 */
	private boolean activateOnClick;

	/**
	 * Sets the activate-on-click flag.
	 */
	public void setActivateOnClick(boolean activate) {
		// Only stores the flag. onActivityCreated reapplies it from the arguments.
		this.activateOnClick = activate;
	}

	public void setChoiceModeEnabled(boolean enabled) {
		getListView().setChoiceMode(enabled ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Reads the arguments "file" (template to list) and "activateonclick". The list uses single
	 * choice mode only when activate-on-click is set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View v = LayoutInflater.from(getContext())
				.inflate(R.layout.list_theme_options_header, getListView(), false);

		Bundle bundle = getArguments();
		String file = bundle.getString("file");
		setListAdapter(new OptionSectionAdapter(file));

		activateOnClick = bundle.getBoolean("activateonclick");
		setChoiceModeEnabled(activateOnClick);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof OptionsCallbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		listener = (OptionsCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_theme_options, null);		
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		listener = noOpListener;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		OptionSectionAdapter adapter = (OptionSectionAdapter) getListAdapter();

		// Notify the active callbacks interface (the activity, if the fragment
		// is attached to one) that an item has been selected.
		listener.onOptionSelected(adapter.theme, position);
		setActivatedPosition(position);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the position only when one is active, so a restore with no key leaves nothing
		// checked.
		if (activePosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt("activated_position", activePosition);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
			setActivatedPosition(savedInstanceState.getInt("activated_position"));
		}
	}

	/**
	 * Passing INVALID_POSITION unchecks the previously active row. Any other value checks that
	 * row. Either way it becomes the remembered position.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(activePosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		activePosition = position;
	}

	public class OptionSectionAdapter extends SectionAdapter {
		private String[] sections;
		private PrintTemplate theme;
		
		/**
		 * Section titles are the keys of theme.values, in that set's iteration order. Rows are
		 * matched to sections by their category.
		 */
		public OptionSectionAdapter(String fileTheme) {
			this.theme = AppUtils.parseTemplate(new File(fileTheme));
			Set<String> keySet = theme.values.keySet();
			sections = keySet.toArray(new String[keySet.size()]);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getCount() {
			if (theme != null && !theme.items.isEmpty()) {
				return theme.items.size();
			}
			return 0;
		}
		@Override
		public Object getItem(int position) {
			if (theme != null && !theme.items.isEmpty()) {
				return theme.items.get(position);
			}
			return null;
		}

		@Override
		protected void setHeaderVisible(View convertView, int position, boolean visible) {
			if (visible) {
				convertView.findViewById(R.id.header).setVisibility(View.VISIBLE);
				TextView tvHeader = (TextView) convertView.findViewById(R.id.header);
				int section = getSectionForPosition(position);
				tvHeader.setText(getSections()[section]);
			} else {
				convertView.findViewById(R.id.header).setVisibility(View.GONE);
			}						
		}
		@Override
		public void setHeaderAlpha(View headerView, int sectionPosition, int alpha) {
			int section = getSectionForPosition(sectionPosition);
			TextView sectionTitle = (TextView) headerView;
			sectionTitle.setText(sections[section]);
			sectionTitle.setBackgroundColor((alpha << 24) | 0xbbffbb);
			sectionTitle.setTextColor((alpha << 24) | 0x000000);
		}
		
		@Override
		public int getPositionForSection(int section) {
			if (section < 0) section = 0;
			String value = sections[section];
			int pos = 0;
			ArrayList<InputField> rows = theme.items;
			for (int i = 0; i < rows.size(); i++) {
				InputField row = rows.get(i);
				if (row.category.equals(value)) {
					pos = i;
					break;
				}
			}
			return pos;
		}
		@Override
		public int getSectionForPosition(int position) {
			InputField row = theme.items.get(position);
			String category = row.category;
			for (int i=0; i < sections.length; i++) {
				String section = sections[i];
				if (section.equals(category)) {
					return i;
				}
			}
			return -1;
		}
		@Override
		public String[] getSections() {
			return sections;
		}
		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_checkable, null);
			}
			InputField row = theme.items.get(position);
			TextView text1 = (TextView) convertView.findViewById(R.id.text1);
			text1.setText(row.label);
			return convertView;
		}

		@Override
		protected void loadMore(int position) {
		}
	}
}
