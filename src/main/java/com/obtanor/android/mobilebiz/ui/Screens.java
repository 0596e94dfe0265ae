/*
 * Lets the user pick an action bar color and two display toggles, stores them in shared
 * preferences, and offers static lookups that other activities use to turn the stored choice into
 * a theme or drawable resource. The color is kept under the key ab_color as one of nine lowercase
 * names. onCreate paints the preview button from that name, and each swatch click writes a new
 * name back. Every static lookup re-reads ab_color on each call and uses its own default when the
 * key is missing or holds an unknown name, so blue, gray or the current theme wins depending on
 * the method. The logo and title flags live under ab_logo_hide and ab_title_company.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class Screens extends BaseActivity_ {
	/**
	 * Hex colors without the leading hash. The listener matches swatch tags against these exact
	 * strings with case-sensitive equals, so a tag must be written the same way to map back to a
	 * name.
	 */
	String blueColorHex = "143688";
	String redColorHex = "a90050";
	String greenColorHex = "669900";	
	String orangeColorHex = "d97b1c";
	String purpleColorHex = "7f3e98";	
	String grayColorHex = "6b747b";
	String darkgrayColorHex = "2d2d2d";
	String brownColorHex = "632a02";
	String turquoiseColorHex = "03a0b3";
	
	/**
	 * Preview button whose background and tag follow the last chosen swatch.
	 */
	private Button colorButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ui_customize);
		
		colorButton = (Button)findViewById(R.id.color);
		// Starts the preview from the saved color before any swatch is clicked.
		applyColorToButton(colorButton);

		Button colorGrayBtn = (Button)findViewById(R.id.color_gray);
		// Every swatch gets its own instance of the same listener, which reads the color from the
		// clicked button's tag. The tag set on each swatch therefore decides what is saved.
		colorGrayBtn.setOnClickListener(new ColorButtonListener());
		Button colorGreenBtn = (Button)findViewById(R.id.color_green);
		colorGreenBtn.setOnClickListener(new ColorButtonListener());
		Button colorOrangeBtn = (Button)findViewById(R.id.color_orange);
		colorOrangeBtn.setOnClickListener(new ColorButtonListener());
		Button colorRedBtn = (Button)findViewById(R.id.color_red);
		colorRedBtn.setOnClickListener(new ColorButtonListener());		
		Button colorBlueBtn = (Button)findViewById(R.id.color_blue);
		colorBlueBtn.setOnClickListener(new ColorButtonListener());		
		Button colorPurpleBtn= (Button)findViewById(R.id.color_purple);
		colorPurpleBtn.setOnClickListener(new ColorButtonListener());		
		Button colorDarkGrayBtn= (Button)findViewById(R.id.color_darkgray);
		colorDarkGrayBtn.setOnClickListener(new ColorButtonListener());
		Button colorBrownBtn= (Button)findViewById(R.id.color_brown);
		colorBrownBtn.setOnClickListener(new ColorButtonListener());
		Button colorTurquoiseBtn= (Button)findViewById(R.id.color_turquoise);
		colorTurquoiseBtn.setOnClickListener(new ColorButtonListener());
		
		Button okBtn = (Button)findViewById(R.id.btn_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Calls AppUtils.restartToHome with this activity, then finishes this screen.
				AppUtils.restartToHome(Screens.this);
				finish();
			}
		});
		// Both checkboxes start from the stored flags, which are false when never saved. They read
		// through the preferences field, while the save methods below write to the default shared
		// preferences.
		boolean hide = preferences.getBoolean("ab_logo_hide", false);
		CheckBox hideMBLogoCB = (CheckBox)findViewById(R.id.hide_mb_icon);
		hideMBLogoCB.setChecked(hide);
		//show company of title 
		boolean isCompanyName = preferences.getBoolean("ab_title_company", false);
		CheckBox cbOnTitle = (CheckBox)findViewById(R.id.show_companyname_on_title);
		cbOnTitle.setChecked(isCompanyName);
	}

	/**
	 * Casts the clicked view to CheckBox and stores its new checked state at once, so the setting
	 * is kept even without pressing OK.
	 */
	public void onHideMbLogoClick (View view){
		CheckBox checkBox = (CheckBox)view;
		saveLogoHidden(checkBox.isChecked());
	}

	public void onMyCompanyOnTitleClick (View view){
		CheckBox checkBox = (CheckBox)view;
		saveCompanyOnTitle(checkBox.isChecked());
	}
	
	/**
	 * Resolves ab_color to a hex string. It starts at blue and each matching name overrides it, so
	 * a missing or unknown name leaves blue. For example, "purple" yields 7f3e98, which is parsed
	 * as #7f3e98.
	 */
	private void applyColorToButton(Button button){
		String bgColorHexStr = blueColorHex;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String color = sp.getString("ab_color", null);
		if (color !=null){
			if ("blue".equals(color)){
				bgColorHexStr = blueColorHex;
			}
			if ("red".equals(color)){
				bgColorHexStr = redColorHex;
			}			
			if ("green".equals(color)){
				bgColorHexStr = greenColorHex;
			}
			if ("orange".equals(color)){
				bgColorHexStr = orangeColorHex;
			}
			if ("purple".equals(color)){			
				bgColorHexStr = purpleColorHex;
			}
			if ("gray".equals(color)){
				bgColorHexStr = grayColorHex;
			}
			if ("darkgray".equals(color)){
				bgColorHexStr = darkgrayColorHex;
			}
			if ("brown".equals(color)){
				bgColorHexStr = brownColorHex;
			}
			if ("turquoise".equals(color)){
				bgColorHexStr = turquoiseColorHex;
			}
		}
		button.setBackgroundColor(Color.parseColor("#" + bgColorHexStr));		
	}
	
	/**
	 * Reverse of applyColorToButton: it updates the preview, then maps the tag's hex value back to
	 * a color name and commits it. A tag that matches none of the nine hex fields leaves color
	 * null, and putString with null removes ab_color, so the lookups fall back to their defaults.
	 */
	class ColorButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String bgColorHex = (String)v.getTag();
			colorButton.setBackgroundColor(Color.parseColor("#" + bgColorHex));
			colorButton.setTag(bgColorHex);
			
			String color = null;
			if (bgColorHex.equals(blueColorHex)){
				color = "blue";
			}
			if (bgColorHex.equals(redColorHex)){
				color = "red";
			}			
			if (bgColorHex.equals(orangeColorHex)){
				color = "orange";
			}			
			if (bgColorHex.equals(greenColorHex)){
				color = "green";
			}
			if (bgColorHex.equals(purpleColorHex)){
				color = "purple";
			}
			if (bgColorHex.equals(grayColorHex)){
				color = "gray";
			}
			if (bgColorHex.equals(darkgrayColorHex)){
				color = "darkgray";
			}
			if (bgColorHex.equals(brownColorHex)){
				color = "brown";
			}
			if (bgColorHex.equals(turquoiseColorHex)){
				color = "turquoise";
			}
			// commit blocks until the write finishes; its boolean result is not checked here.
			preferences.edit().putString("ab_color", color).commit();
		}
	}
	
	private void saveLogoHidden(boolean hidden){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean("ab_logo_hide", hidden).commit();
	}
	
	//show company on title of actionbar.
	private void saveCompanyOnTitle(boolean status){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean("ab_title_company", status).commit();
	}
	
	/**
	 * Reads the title flag, which is false when never set.
	 */
	public static boolean isCompanyOnTitle(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		return sp.getBoolean("ab_title_company", false);
	}

	
	/**
	 * Inverts the stored hide flag, so the logo counts as shown when the key is absent.
	 */
	public static boolean isLogoShown(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		return !sp.getBoolean("ab_logo_hide", false);
	}	

	/**
	 * Maps ab_color to a solid drawable. Unlike the other lookups, the default here is gray rather
	 * than blue.
	 */
	public static int getSolidColorBackground(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String color = sp.getString("ab_color", null);
		int result = R.drawable.ab_solid_gray;
		if (color !=null){
			if ("blue".equals(color)){
				result = R.drawable.ab_solid_blue;
			}
			if ("red".equals(color)){
				result = R.drawable.ab_solid_red;
			}			
			if ("green".equals(color)){
				result = R.drawable.ab_solid_green;
			}
			if ("orange".equals(color)){
				result = R.drawable.ab_solid_orange;
			}
			if ("purple".equals(color)){	
				result = R.drawable.ab_solid_purple;
			}
			if ("gray".equals(color)){
				result = R.drawable.ab_solid_gray;
			}				
			if ("darkgray".equals(color)){
				result = R.drawable.ab_solid_darkgray;
			}	
			if ("brown".equals(color)){
				result = R.drawable.ab_solid_brown;
			}	
			if ("turquoise".equals(color)){
				result = R.drawable.ab_solid_turquoise;
			}	
		}
		return result;
	}

	
	/**
	 * Same name-to-resource pattern with a blue default; each of the nine names has its own
	 * black-state drawable.
	 */
	public static int getBlackStateColorDrawable(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String color = sp.getString("ab_color", null);
		int result = R.drawable.state_color_black_blue;
		if (color !=null){
			if ("blue".equals(color)){
				result = R.drawable.state_color_black_blue;
			}
			if ("red".equals(color)){
				result = R.drawable.state_color_black_red;
			}			
			if ("green".equals(color)){
				result = R.drawable.state_color_black_green;
			}
			if ("orange".equals(color)){
				result = R.drawable.state_color_black_orange;
			}
			if ("purple".equals(color)){			
				result = R.drawable.state_color_black_purple;
			}
			if ("gray".equals(color)){
				result = R.drawable.state_color_black_gray;
			}
			if ("darkgray".equals(color)){			
				result = R.drawable.state_color_black_darkgray;
			}
			if ("brown".equals(color)){			
				result = R.drawable.state_color_black_brown;
			}
			if ("turquoise".equals(color)){			
				result = R.drawable.state_color_black_turquoise;
			}			
		}
		return result;
	}
	
	/**
	 * Gray-state variant of the lookup above, also with a blue default and one drawable per name.
	 */
	public static int getGrayStateColorDrawable(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String color = sp.getString("ab_color", null);
		int result = R.drawable.state_color_gray_blue;
		if (color !=null){
			if ("blue".equals(color)){
				result = R.drawable.state_color_gray_blue;
			}
			if ("red".equals(color)){
				result = R.drawable.state_color_gray_red;
			}			
			if ("green".equals(color)){
				result = R.drawable.state_color_gray_green;
			}
			if ("orange".equals(color)){
				result = R.drawable.state_color_gray_orange;
			}
			if ("purple".equals(color)){			
				result = R.drawable.state_color_gray_purple;
			}
			if ("gray".equals(color)){
				result = R.drawable.state_color_gray_gray;
			}
			if ("darkgray".equals(color)){			
				result = R.drawable.state_color_gray_darkgray;
			}
			if ("brown".equals(color)){			
				result = R.drawable.state_color_gray_brown;
			}
			if ("turquoise".equals(color)){			
				result = R.drawable.state_color_gray_turquoise;
			}			
		}
		return result;
	}	

	
	/**
	 * Here gray and darkgray also resolve to the blue drawable, as do a missing or unknown name,
	 * so only seven names reach a resource of their own.
	 */
	public static int getAndroidStateColorDrawable(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String color = sp.getString("ab_color", null);
		int result = R.drawable.state_color_android_blue;
		if (color !=null){
			if ("blue".equals(color)){
				result = R.drawable.state_color_android_blue;
			}
			if ("red".equals(color)){
				result = R.drawable.state_color_android_red;
			}			
			if ("green".equals(color)){
				result = R.drawable.state_color_android_green;
			}
			if ("orange".equals(color)){
				result = R.drawable.state_color_android_orange;
			}
			if ("purple".equals(color)){			
				result = R.drawable.state_color_android_purple;
			}
			if ("gray".equals(color)){
				result = R.drawable.state_color_android_blue;
			}
			if ("darkgray".equals(color)){			
				result = R.drawable.state_color_android_blue;
			}	
			if ("brown".equals(color)){			
				result = R.drawable.state_color_android_brown;
			}
			if ("turquoise".equals(color)){			
				result = R.drawable.state_color_android_turquoise;
			}			
		}
		
		return result;
	}	
	
	/**
	 * Calls setTheme only for a known name and otherwise leaves the activity's current theme
	 * unchanged. Callers run it before super.onCreate and setContentView, as SignatureActivity
	 * does, because a theme set after views are inflated does not restyle them.
	 */
	public static void applyThemeFromPreferences(Activity activity){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String color = sp.getString("ab_color", null);
		if (color !=null){
			if ("blue".equals(color)){
				activity.setTheme(R.style.Theme_Blue);
			}
			if ("red".equals(color)){
				activity.setTheme(R.style.Theme_Red);
			}			
			if ("green".equals(color)){
				activity.setTheme(R.style.Theme_Green);
			}
			if ("orange".equals(color)){
				activity.setTheme(R.style.Theme_Orange);
			}
			if ("purple".equals(color)){
				activity.setTheme(R.style.Theme_Purple);
			}
			if ("gray".equals(color)){
				activity.setTheme(R.style.Theme_Gray);
			}
			if ("darkgray".equals(color)){
				activity.setTheme(R.style.Theme_Darkgray);
			}
			if ("brown".equals(color)){
				activity.setTheme(R.style.Theme_Brown);
			}
			if ("turquoise".equals(color)){
				activity.setTheme(R.style.Theme_Turquoise);
			}
		}
	}
	
}
