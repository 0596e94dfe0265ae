/*
 * Captures a finger-drawn signature and returns it to the calling activity as a JPEG file path.
 * The inner view draws finished strokes into an offscreen bitmap sized to the display, and onDraw
 * combines that bitmap with the stroke still in progress. Action bar items clear the drawing, show
 * the agreement text passed in the intent, save, or cancel. Saving writes the view's drawing cache
 * under the company's signatures directory, using the intent's folder and name extras. It then
 * finishes with RESULT_OK plus path and date extras.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

import java.io.File;
import java.io.FileOutputStream;

public class SignatureActivity extends BaseActivity_ {
	private SignatureView signatureView;
	private Paint strokePaint;
	private int screenWidth, screenHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the action bar and layout are created with
		// the stored color.
		Screens.applyThemeFromPreferences(this);
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		setTitle(R.string.tnx_sign_below_lbl);


		signatureView = new SignatureView(this);
		// The drawing cache must be enabled for saveSignature, which reads the view through
		// getDrawingCache.
		signatureView.setDrawingCacheEnabled(true);

		setContentView(R.layout.activity_signature);
		LinearLayout layout = (LinearLayout)findViewById(R.id.body);
		layout.addView(signatureView);

		// The view only draws after onCreate returns, so strokePaint is set by the time onDraw
		// uses it.
		initPaint();
	}

	private void initPaint() {
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(4);
	}

	public class SignatureView extends View {
		private Bitmap bitmap;
		private Canvas canvas;
		private Path path;
		private Paint bitmapPaint;
		private float lastX;
		private float lastY;


		public SignatureView(Context context) {
			super(context);
			init();
		}

		/**
		 * Sizes the backing bitmap to the full display rather than the view, and also writes the
		 * outer screenWidth and screenHeight. Calling it again discards every committed stroke.
		 */
		private void init(){
			Display d = getWindowManager().getDefaultDisplay();
			screenHeight = d.getHeight();
			screenWidth = d.getWidth();

			bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			path = new Path();
			bitmapPaint = new Paint(Paint.DITHER_FLAG);
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * Paints white first, so the saved JPEG, which has no alpha, gets a white background. It
		 * then draws the committed strokes from the bitmap and puts the live path on top.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			canvas.drawPath(path, strokePaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				addSmoothPoint(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				finishStroke();
				invalidate();
				break;
			}

			// Returning true claims the gesture, so MOVE and UP events keep arriving after DOWN.
			return true;
		}
		/**
		 * Minimum movement in pixels on either axis before a point is added.
		 */
		private final static float TOUCH_TOLERANCE = 4;

		private void startStroke(float x, float y) {
			path.reset();
			path.moveTo(x, y);
			lastX = x;
			lastY = y;
		}
		/**
		 * Curves to the midpoint between the last point and the new one, using the last point as
		 * the control point. Example: last point (10,10) and touch (20,14) give
		 * quadTo(10,10,15,12), and the last point becomes (20,14). A move to (12,13) is skipped
		 * and the last point stays where it was.
		 */
		private void addSmoothPoint(float x, float y) {
			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				path.quadTo(
						lastX,
						lastY, 
						(x + lastX) / 2, 
						(y + lastY) / 2
						);
				lastX = x;
				lastY = y;
			}
		}
		/**
		 * Extends the path to the last accepted point, draws it into the bitmap, and resets it so
		 * onDraw does not draw it twice.
		 */
		private void finishStroke(){
			path.lineTo(lastX, lastY);
			canvas.drawPath(path, strokePaint);
			path.reset();					
		}

		public void clear(){
			if (canvas != null){
				//just re-initiate bitmap
				invalidate();
				init();
			}
		}
	}

	@Override
	public void onCancelClick(View v) {
		finish();
	}

	public void onClearClick(View v){
		signatureView.clear();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 4 are matched in onOptionsItemSelected.
		menu.add(0, 2, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, 1, 0, R.string.clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, 3, 0, R.string.agree).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, 4, 0, R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);		

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case 1: onClearClick(null);
		break;
		case 2: onSaveClick(null);
		break;
		case 3: onReadClick(null);
		break;
		case 4: onCancelClick(null);
		break;				
		// The up arrow enabled in onCreate also cancels.
		case android.R.id.home:
			onCancelClick(null);
			break;          
		default:
			//do nothing
		}

		return true;
	}

	/**
	 * Shows the agreement extra as HTML in a dialog. Nothing happens when the extra is blank or
	 * absent.
	 */
	public void onReadClick(View view) {
		String agreement = getIntent().getStringExtra("agreement");
		if (AppUtils.isNotBlank(agreement)){
			ScrollView scroll = AppUtils.createHtmlView(this, agreement);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);			
			dialog.setTitle(R.string.please_read_lbl)
			.setView(scroll)
			.setNegativeButton(R.string.done, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create().show();
		}
	}

	@Override
	public void onSaveClick(View view) {
		saveSignature();
	}

	/**
	 * The file path is the signatures directory, then the lowercased folder, then the lowercased
	 * sanitized name plus .jpg; for example, folder Docs gives docs/<name>.jpg. Parent directories
	 * are created first. A null directory or any exception leaves the activity open with no result
	 * set.
	 */
	private void saveSignature() {
		try {
			File docDir = AppUtils.getSignaturesDir(this, company);
			if (docDir != null){
				//prepare file path
				String docName = getIntent().getStringExtra("name");
				String docFolder = getIntent().getStringExtra("folder");
				String fileName = AppUtils.sanitizeFileName(docName, "", 3);
				String docPathLong = docFolder.toLowerCase() + File.separator + fileName.toLowerCase();
				File file = new File(docDir, docPathLong + ".jpg"); 
				file.getParentFile().mkdirs();

				Bitmap bm = signatureView.getDrawingCache(false);

				FileOutputStream fOut = new FileOutputStream(file);
				try {
					bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
				} finally {
					// close runs even if compress or flush throws.
					fOut.close();
				}

				Intent intent = new Intent();
				intent.putExtra("path", file.getPath());	
				// The date is the save time in epoch milliseconds, sent as a string.
				intent.putExtra("date", "" + System.currentTimeMillis());				
				setResult(RESULT_OK, intent);
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
