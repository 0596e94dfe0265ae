/*
 * Edits one option of a print template. The template is parsed from the file path passed in the
 * arguments, and the option is the entry of its items at the passed index. onCreateView picks an
 * input widget from the option's input type and stores it in currentView. saveOption later reads
 * the value back from that widget, writes it into every item whose key matches the key field, and
 * saves all item values through PrintTemplates.saveTemplate. Colour picking is handed to the host
 * activity through OptionDetailCallbacks, and the activity returns the chosen colour through
 * showPickedColor.
 */
package com.obtanor.android.mobilebiz.ui.template;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.ui.ChoiceItem;
import com.obtanor.android.mobilebiz.ui.InputField;
import com.obtanor.android.mobilebiz.ui.PrintTemplate;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

/**
 * Edit detail of a template option in a fragment.
 */
public class ThemeOptionDetailFragment extends BaseFragment {
	/**
	 * The input widget that saveOption reads; whether it is an EditText, ToggleButton, Spinner or
	 * ViewPager decides how the value is taken from it. The colour buttons and showPickedColor set
	 * it again to the view with id option_value.
	 */
	private View currentView;
	private InputField option;
	/**
	 * Lower-cased in onCreateView so that "Color" and "color" pick the same branch; it holds
	 * "text" until then.
	 */
	private String inputType = "text";
	/**
	 * One shared loader for the whole process; it is set up in onCreate and stopped in onDestroy.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Stays null if building the options in onCreate throws, and the image pages then load with
	 * null options.
	 */
	private DisplayImageOptions displayOptions;

	/**
	 * Stands in while the fragment is detached, so callback calls before onAttach or after
	 * onDetach do nothing.
	 */
	private static OptionDetailCallbacks noOpCallbacks = new OptionDetailCallbacks() {
		@Override
		public void onColorSelected(int color) {		}		
		@Override
		public void onTagsRequested(int option) { }
	};

	/**
	 * Callback interface that all activities using this fragment must implement.
	 */
	public interface OptionDetailCallbacks {
		
		/**
		 * Callback for when a color is to be picked, starting from the given color.
		 */
		public void onColorSelected(int color);
		
		/**
		 * Callback for when tags are requested
		 */
		public void onTagsRequested(int option);
	}

	/**
	 * The fragment's current callback object.
	 */
	private OptionDetailCallbacks callbacks = noOpCallbacks;
	/**
	 * The free-text override box of the "select" and "select-image" layouts, and null for every
	 * other type; in saveOption its text, when not blank, replaces the chosen item's value.
	 */
	private EditText selectedValueView;

	/**
	 * The theme option on which this fragment is presenting detail.
	 */
	private int selectedOption;
	/**
	 * Parsed in onCreate; saveOption changes its items in place before saving them.
	 */
	private PrintTemplate theme;
	private String themePath;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ThemeOptionDetailFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps the soft keyboard hidden when the editor first shows, even though several layouts
		// contain text fields.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof OptionDetailCallbacks)) {
			// Fails at attach time rather than at the first colour or tags click.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		callbacks = (OptionDetailCallbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle data = getArguments();
		// Bundle.getInt returns 0 when the key is absent, so a missing index edits the first
		// option.
		selectedOption = data.getInt("selected_option");
		themePath = data.getString("theme_filepath");
		// May yield null, and onCreateView then returns no view at all.
		theme = AppUtils.parseTemplate(new File(themePath));
		getActivity().getActionBar().setTitle(theme.name);
		try {
			// Any exception from setting up the loader is printed and swallowed, so the fragment
			// still opens without image options.
			imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity().getApplicationContext()));
			DisplayImageOptions.Builder dioBuilder = new DisplayImageOptions.Builder();
			dioBuilder.showImageOnLoading(R.drawable.image_bg);
			dioBuilder.cacheInMemory(true);
			dioBuilder.cacheOnDisk(true);
			displayOptions = dioBuilder.build();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is inflated before the superclass call, so the fragment's items are added
		// first.
		inflater.inflate(R.menu.fragment_theme_option_detail, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (theme == null) {
			return null;
		}
		// An index outside the items list throws here instead of returning null.
		option = theme.items.get(selectedOption);
		if (option == null) {
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment_theme_option_detail, container, false);

		final String key = option.key;		
		final String label = option.label.toUpperCase();
		final String value = option.value;
		String desc = option.description;
		// The branches below match the exact lower-case type names; any type not listed falls
		// through to the multiline text area.
		inputType = option.inputType.toLowerCase();
		View inputView = null;
		if ("text".equals(inputType)) {
			inputView = inflater.inflate(R.layout.fragment_theme_option_detail_input_text, container, false);
			EditText text = (EditText) inputView.findViewById(R.id.option_value);
			text.setText(value);
			currentView = text;
			
		} else if ("number".equals(inputType)) {
			inputView = inflater.inflate(R.layout.fragment_theme_option_detail_input_number, container, false);
			EditText text = (EditText) inputView.findViewById(R.id.option_value);
			text.setText(value);
			currentView = text;
			
		} else if ("color".equals(inputType)) {
			inputView = inflater.inflate(R.layout.fragment_theme_option_detail_input_color, container, false);
			EditText text = (EditText) inputView.findViewById(R.id.option_value);
			text.setText(value);
			currentView = text;
			
			Button preview = (Button) inputView.findViewById(R.id.option_color_preview);
			// Shows the stored colour; a value that Color.parseColor rejects shows as white.
			preview.setBackgroundColor(parseColor(value));
			preview.setText(value);
			Button pick = (Button) inputView.findViewById(R.id.option_color_btn);
			if (pick != null) {
				// Asks the host for a colour picker that starts from the text currently typed,
				// which need not be the saved value.
				pick.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Looks the field up again through getView so the click reads the live
						// text.
						currentView = getView().findViewById(R.id.option_value);
						String value = "";
						if (currentView instanceof EditText) {
							value = ((EditText)currentView).getText().toString();
						}
						notifyColorChanged(value);
					}
				});
			}
			
		} else if ("select-color".equals(inputType)) {
			inputView = inflater.inflate(R.layout.fragment_theme_option_detail_input_colorlist, container, false);
			final EditText text = (EditText) inputView.findViewById(R.id.option_value);
			text.setText(value);
			currentView = text;
			
			final Button preview = (Button) inputView.findViewById(R.id.option_color_preview);
			preview.setBackgroundColor(parseColor(value));
			preview.setText(value);
			
			// Select from color list
			final Spinner spinner = (Spinner) inputView.findViewById(R.id.option_color_spinner);			
			// The list may contain a "[custom]" entry, which means "keep whatever is typed in the
			// text field".
			spinner.setAdapter(new OptionItemAdapter(option.options));
			// A stored value that matches none of the options selects the "[custom]" entry
			// instead.
			if (option.isValueInOptions()) {
				spinner.setSelection(option.getSelectedIndex());
			} else {
				spinner.setSelection(option.indexOfOption("[custom]"));
			}
			
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					ChoiceItem item = (ChoiceItem) spinner.getSelectedItem();
					String itemValue = item.value;
					if (!"[custom]".equals(itemValue)) {
						text.setText(itemValue);
						int c = parseColor(item.value);
						preview.setBackgroundColor(c);
						preview.setText(value);
					} else {
						int c = parseColor(text.getText().toString());
						preview.setBackgroundColor(c);
						preview.setText(value);
					}					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			Button pick = (Button) inputView.findViewById(R.id.option_color_btn);
			if (pick != null) {
				pick.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						currentView = getView().findViewById(R.id.option_value);
						String value = "";
						if (currentView instanceof EditText) {
							value = ((EditText)currentView).getText().toString();
						}
						notifyColorChanged(value);
					}
				});
			}
			
		} else if ("checkbox".equals(inputType)) {
			inputView = inflater.inflate(R.layout.fragment_theme_option_detail_input_checkbox, container, false);
			ToggleButton switchToggle = (ToggleButton) inputView.findViewById(R.id.option_value);
			// Only "true" or "yes", in any case, count as checked; null, empty or other text gives
			// unchecked.
			boolean checked = "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
			switchToggle.setChecked(checked);
			currentView = switchToggle;
			
		} else if ("select".equals(inputType)) {
			// Select from list
			inputView = inflater.inflate(R.layout.fragment_theme_option_detail_input_list, container, false);
			Spinner spinner = (Spinner) inputView.findViewById(R.id.option_value);
			spinner.setAdapter(new OptionItemAdapter(option.options));
			spinner.setSelection(option.getSelectedIndex());
			currentView = spinner;
			
			EditText customValue = (EditText) inputView.findViewById(R.id.option_selected_value);
			// When the stored value differs from the option's resolved value, it goes into the
			// custom box so that saving keeps it.
			if (!option.resolveValue().equals(value)) {
				customValue.setText(value);
			}
			// The custom box is hidden unless the list offers a "[custom]" entry.
			if (!option.hasOption("[custom]")) {
				customValue.setVisibility(View.GONE);
			}
			this.selectedValueView = customValue;
			
		} else if ("select-image".equals(inputType)) {			
			inputView = inflater.inflate(R.layout.fragment_theme_option_detail_input_images, container, false);
			
			EditText customValue = (EditText) inputView.findViewById(R.id.option_selected_value);
			// A value that matches none of the images is kept in the custom box, and saveOption
			// prefers it over the shown page.
			if (!option.isValueInOptions()) {
				customValue.setText(value);
			}
			this.selectedValueView = customValue;
			
			TextView count = (TextView) inputView.findViewById(R.id.option_images_count);
			count.setText(getString(R.string.title_theme_option_select_from_images, option.options.size()));
			
			ViewPager viewPager = (ViewPager) inputView.findViewById(R.id.view_pager);			
			viewPager.setAdapter(new ImagePagerAdapter(inflater, option.options));
			// Opens on the stored choice; the adapter tracks later swipes through setPrimaryItem.
			viewPager.setCurrentItem(option.getSelectedIndex());
			currentView = viewPager;
			
		} else { // Default: textarea
			inputView = inflater.inflate(R.layout.fragment_theme_option_detail_input_textmultiline, container, false);
			EditText text = (EditText) inputView.findViewById(R.id.option_value);
			text.setText(value);
			currentView = text;
		}
		
		FrameLayout valueRow = (FrameLayout) rootView.findViewById(R.id.row_value);
		valueRow.addView(inputView);
		
		final EditText tvKey = (EditText) rootView.findViewById(R.id.option_key);
		final TextView tvLabel = (TextView) rootView.findViewById(R.id.option_label);
		final TextView tvDesc = (TextView) rootView.findViewById(R.id.option_description);
		tvKey.setText(key);
		tvLabel.setText(label);
		tvDesc.setText(desc);
		// The save and tags buttons are optional in the layout, hence the null checks.
		Button saveButton = (Button) rootView.findViewById(R.id.btn_save);
		if (saveButton != null) {
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveOption();
				}
			});
		}
		
		Button tagsButton = (Button) rootView.findViewById(R.id.btn_tags);
		if (tagsButton != null) {
			tagsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTagsPicker();
				}
			});
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the loader's pending image tasks once the fragment is gone.
		imageLoader.stop();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Reset the active callbacks interface to the dummy implementation.
		callbacks = noOpCallbacks;
	}

	/**
	 * Text that cannot be parsed is sent to the host as white.
	 */
	protected void notifyColorChanged(String value) {
		int color = parseColor(value);
		callbacks.onColorSelected(color);
	}

	protected void openTagsPicker() {
		// The argument is the constant 3, whichever option is selected.
		callbacks.onTagsRequested(3);
	}

	/**
	 * Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB and some colour names; any
	 * exception is printed and white is returned.
	 */
	private int parseColor(String value) {
		int color = Color.WHITE;
		try {
			color = Color.parseColor(value);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
		return color;
	}

	/**
	 * The instanceof checks run in turn, and a widget of any other type leaves the value "". After
	 * that, a non-blank key updates the theme, saves it and shows a success dialog; a blank key
	 * saves nothing and shows the failure dialog.
	 */
	protected void saveOption() {
		String value = "";
		if (currentView instanceof EditText) {
			value = ((EditText)currentView).getText().toString();
		}
		if (currentView instanceof ToggleButton) {
			// Stores "true" or "false", which the checkbox branch of onCreateView reads back as
			// checked or unchecked.
			value = "" + ((ToggleButton)currentView).isChecked();
		}
		if (currentView instanceof Spinner) {
			ChoiceItem item = (ChoiceItem) ((Spinner)currentView).getSelectedItem();
			if (item != null) {
				value = item.value;
			}
			if (this.selectedValueView != null) {
				String edValue = AppUtils.getEditTextValue(selectedValueView);
				// Custom text overrides the list choice, e.g. item "A4" plus typed "Letter" saves
				// "Letter".
				if (AppUtils.isNotBlank(edValue)) {
					value = edValue;
				}
			}
		}
		if (currentView instanceof ViewPager) {
			ImagePagerAdapter adapter = (ImagePagerAdapter)((ViewPager)currentView).getAdapter();
			// This is the page most recently made primary, not always the one first shown.
			value = adapter.getSelectedValue();
			if (this.selectedValueView != null) {
				String edValue = AppUtils.getEditTextValue(selectedValueView);
				if (AppUtils.isNotBlank(edValue)) {
					value = edValue;
				}
			}
		}
		
		// Update collections
		EditText tvKey = (EditText) getView().findViewById(R.id.option_key);
		// The key comes from the editable key field, so editing it changes which item is updated.
		// A key that matches no item still saves every value unchanged and shows the success
		// dialog.
		String key = null;
		if (tvKey != null) {
			key = tvKey.getText().toString();
		}
		
		if (AppUtils.isNotBlank(key)) {
			ArrayList<String> themeValues = new ArrayList<String>();
			// Every item with an equal key gets the value, duplicates included, and the saved list
			// keeps the items' order.
			for (InputField field : theme.items) {
				String curKey = field.key;
				if (curKey.equals(key)) {
					field.value = value;
				}
				themeValues.add(field.value);
			}
			// Save template values
			PrintTemplates.saveTemplate(getActivity(), theme, themeValues);
			
			// Display message
			(AppUtils.newAlertDialogBuilder(getContext()))
				.setMessage(getString(R.string.save_setting_success_msg))
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
			
		} else {
			// Display message
			(AppUtils.newAlertDialogBuilder(getContext()))
				.setMessage(getString(R.string.save_setting_failed_msg))
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
		}
		
	}
	
	/**
	 * Empties the override box so that saveOption falls back to the selected image or list item,
	 * then saves at once.
	 */
	public void clearSelection() {
		selectedValueView.setText("");
		saveOption();
	}

	public void showPickedColor(int color) {
		// Masking with 0xFFFFFF drops the alpha byte; for example 0xFF336699 gives "#336699".
		String hex  = String.format("#%06X", 0xFFFFFF & color);

		currentView = getView().findViewById(R.id.option_value);
		if (currentView instanceof EditText) {
			((EditText) currentView).setText(hex);
		}
		// Only the select-color layout has this spinner. The loop keeps the last "[custom]" index,
		// and selecting it stops the spinner from overwriting the picked hex.
		Spinner colorSpinner = ((Spinner) getView().findViewById(R.id.option_color_spinner));
		if (colorSpinner != null) {
			ArrayList<ChoiceItem> options = option.options;
			int customIndex = -1;
			for (int o=0; o < options.size(); o++) {
				ChoiceItem item = options.get(o);
				String value = item.value;
				if ("[custom]".equals(value)) {
					customIndex = o;
				}
			}
			if (customIndex != -1) {
				colorSpinner.setSelection(customIndex);
			}
		}
		// Colours and labels the preview with the picked hex.
		Button preview = (Button) getView().findViewById(R.id.option_color_preview);
		if (preview != null) {
			preview.setBackgroundColor(parseColor(hex));
			preview.setText(hex);
		}
	}

	/**
	 * Turns an option's image reference into a file. For example, "<img
	 * src='{tpl.folder_image}/logo.png'>" becomes <template folder>/images/logo.png. An empty
	 * reference becomes images/noimage.jpg. "{COMPANY_LOGO}" becomes an absolute path under the
	 * attachment directory for the company's user id, in files/logo. Any other text is taken as
	 * relative to the images folder.
	 */
	public File resolveImageFile(String imageRef) {
		String value = imageRef;
		value = AppUtils.trimOrEmpty(value);
		boolean isRelativePath = true;
		
		File file = null;
		// The images folder sits beside the template file.
		File tplFolder = new File(theme.templateFile).getParentFile();
		if (value.contains("{tpl.folder_image}/")) {
			int pos = value.indexOf("{tpl.folder_image}/");
			if (pos >= 0) {
				// 19 is the length of "{tpl.folder_image}/", so only the text after the marker is
				// kept.
				value = value.substring(pos + 19, value.length());
				pos = value.indexOf("'");
				// Cuts at the first quote that follows; a quote at index 0 leaves the text as it
				// is.
				if (pos > 0) {
					value = value.substring(0, pos);
					value = AppUtils.trimOrEmpty(value);
				}
			}			
		} else if (value.equals("")) {
			value = "noimage.jpg";
		} else if (value.equals("{COMPANY_LOGO}")) {
			value = AppUtils.getAttachmentDir(getActivity(), company.getUserId());
			value += File.separator + "files";
			value += File.separator + "logo";
			value += File.separator + company.getLocalLogo();
			isRelativePath = false;
		}
		
		if (isRelativePath) {
			file = new File(tplFolder, "images" + File.separator + value);
		} else {
			file = new File(value);
		}
		return file;
	}
	
	/**
	 * A {@link PagerAdapter} that handles a set of views to be swiped
	 * horizontally to browse between them.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		private ArrayList<ChoiceItem> items;
		/**
		 * Updated from setPrimaryItem and starts at 0, matching a pager on its first page.
		 */
		private int selectedIndex = 0;
		
		public ImagePagerAdapter(LayoutInflater inflater, ArrayList<ChoiceItem> options) {
			this.inflater = inflater;
			this.items = options;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((LinearLayout) object);
		}
		@Override
		public int getCount() {
			// A null option list gives an empty pager.
			return items != null ? items.size() : 0;
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ChoiceItem item = items.get(position);
			
			File file = resolveImageFile(item.value);
			
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.list_item_themeoption_screenshot, null);
			ImageView image = (ImageView) row.findViewById(R.id.screenshot);
			String uri = "file://" + file.getPath();
			imageLoader.displayImage(uri, image, displayOptions);
			Button b = (Button) row.findViewById(R.id.screenshot_btn);
			b.setText(item.label.toUpperCase());
			// The page's button drops any override text and saves this pager's current selection
			// straight away.
			b.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					clearSelection();
				}
			});
			
			((ViewPager) container).addView(row, 0);
			// The row itself is the page key that isViewFromObject compares against.
			return row;
		}
		public String getSelectedValue() {
			// With an empty option list, get(0) throws.
			return items.get(selectedIndex).value;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LinearLayout) object);
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			// Records the page the pager shows, which getSelectedValue reads.
			selectedIndex = position;
		}
	}
	
	/**
	 * Feeds ChoiceItem labels to the option spinners; getItem returns the ChoiceItem itself, and
	 * saveOption and the colour listener read its value.
	 */
	public class OptionItemAdapter extends BaseAdapter {
		private ArrayList<ChoiceItem> items;
		
		public OptionItemAdapter(ArrayList<ChoiceItem> items) {
			this.items = items;
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Row ids are simply the list positions.
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused; only the label
			// is shown.
			View row = LayoutInflater.from(getContext()).inflate(R.layout.row_list_spinnertext, null);
			ChoiceItem item = items.get(position);
			TextView tv = (TextView) row.findViewById(R.id.text1);
			tv.setText(item.label);
			return row;
		}
		
	}
}
