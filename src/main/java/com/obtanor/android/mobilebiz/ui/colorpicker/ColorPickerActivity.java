/*
 * Shows a color picker started from an optional "color" extra and returns the chosen color to the
 * caller. onCreate loads the layout and hands the start color to initViews, which shows it in the
 * old-color panel and keeps the new-color panel in step with the picker. OK returns the picker's
 * current color under the "color" extra with RESULT_OK; Cancel returns RESULT_CANCELED with no
 * data.
 */
package com.obtanor.android.mobilebiz.ui.colorpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.ui.colorpicker.views.ColorPanelView;
import com.obtanor.android.mobilebiz.ui.colorpicker.views.ColorPickerView;

public class ColorPickerActivity extends Activity implements View.OnClickListener {

	private ColorPickerView colorPickerView;
	private ColorPanelView oldColorPanel;
	private ColorPanelView newColorPanel;
	private Button okButton;
	private Button cancelButton;

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.cancel_button) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (viewId == R.id.ok_button) {
			Intent intent = new Intent();
			intent.putExtra("color", colorPickerView.getColor());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate and setContentView so the window uses 8 bits per channel with
		// alpha before any content is laid out.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_color_picker);

		Bundle bundle = getIntent().getExtras();
		// When extras exist but lack "color", getInt returns 0, which is fully transparent black
		// rather than Color.BLACK.
		int color = bundle != null?bundle.getInt("color"):Color.BLACK;
		initViews(color);
	}

	private void initViews(int color) {
		colorPickerView = (ColorPickerView) findViewById(R.id.color_picker_view);
		oldColorPanel = (ColorPanelView) findViewById(R.id.old_color_panel);
		newColorPanel = (ColorPanelView) findViewById(R.id.new_color_panel);

		okButton = (Button) findViewById(R.id.ok_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);

		((LinearLayout) oldColorPanel.getParent()).setPadding(Math.round(colorPickerView.getDensity()), 0, Math.round(colorPickerView.getDensity()), 0);

		// Registered before setColor below, so any change callback that call fires already updates
		// the new panel.
		colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				newColorPanel.setColor(color);
			}
		});

		oldColorPanel.setColor(color);
		colorPickerView.setColor(color, true);
		colorPickerView.setAlphaSliderVisible(true);
		colorPickerView.setBorderColor(0xFFCECECE);
		colorPickerView.setTextColor(0xFF7E7E7E);
		oldColorPanel.setOriginalColor(colorPickerView.getInitialColor());
		newColorPanel.setOriginalColor(colorPickerView.getInitialColor());
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
}
