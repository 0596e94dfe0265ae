/*
 * Shows the image URIs passed in the "uris" extra as a grid titled with the "sourcefolder" extra,
 * and returns the tapped cell's position. The shared Universal Image Loader instance fetches each
 * cell's image asynchronously, and callers read the result back with selectedIndexOf.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImagePicker extends BaseActivity {
	private String[] uris;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions;
	
	/**
	 * Returns -1 when the result intent is null or lacks "selectedindex", so an empty result can
	 * be told apart from index 0.
	 */
	public static int selectedIndexOf(Intent data) {
		int index = -1;
		if (data != null) {
			index = data.getIntExtra("selectedindex", index);
		}
		return index;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);

		Bundle extras = getIntent().getExtras();
		uris = extras.getStringArray("uris");
		setTitle(extras.getString("sourcefolder"));

		// Setup options for the display of images
		DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
		// image_bg shows while loading and for empty URIs; caching is off in memory and on disk,
		// so each bind fetches the image again.
		b.showImageOnLoading(R.drawable.image_bg);
		b.showImageForEmptyUri(R.drawable.image_bg);
		b.cacheInMemory(false);
		b.cacheOnDisk(false);
		displayOptions = b.build();
		
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter());

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				finishWithSelection(position);
			}
		});
	}
    
	@Override
    protected void onDestroy() {
    	// Stops the loader's pending work when the grid goes away.
    	imageLoader.stop();
        super.onDestroy();
    }

	protected void finishWithSelection(int position) {

		Intent intent = new Intent();
		// The index refers to the order of the "uris" array the caller passed in.
		intent.putExtra("selectedindex", position);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public class ImageAdapter extends BaseAdapter {
		public ImageAdapter() {
		}

		public int getCount() {
			// One cell per URI; getItem returns null, so cells are addressed by position only.
			return uris.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
			}
			ImageView image = (ImageView)convertView.findViewById(R.id.image);
			TextView text = (TextView)convertView.findViewById(R.id.text1);

			String uri = uris[position];
			imageLoader.displayImage(uri, image, displayOptions);
			text.setText(Uri.parse(uri).getLastPathSegment());

			return convertView;
		}
	}
}
