/*
 * Shows the details of one store theme and lets the user install it. onCreate reads the "uuid"
 * argument and sets up image loading. onActivityCreated then starts a loader that fetches the
 * theme as JSON, and onLoadFinished fills the views inflated in onCreateView and a screenshot
 * pager. The install button either asks before overwriting or starts ThemeDownloadTask at once.
 * That task downloads a zip, unzips it into the print styles folder, then opens print setup and
 * finishes the activity. The host activity must implement LoadingCallback, which is told when the
 * theme load and the download start and end.
 */
package com.obtanor.android.mobilebiz.ui.template;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseFragment;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncFailedException;
import com.obtanor.android.mobilebiz.synch.SynchManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeViewFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<TemplateLoadResult>, View.OnClickListener {
    /**
     * Shared ImageLoader instance: it is configured in onCreate, used by the screenshot pages, and
     * stopped in onDestroy.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ViewPager viewPager;
    /**
     * Raw JSON body of the last successful load, kept as returned by the loader.
     */
    private String themeJson;

    @Override
    public Loader<TemplateLoadResult> onCreateLoader(int id, Bundle args) {
        // Turned off again in onLoadFinished, whichever way the load ends.
        callback.setLoading(true);

        // The loader reads themeUuid, so onCreate must already have taken it from the arguments;
        // onActivityCreated runs after onCreate, so it has.
        ThemeListLoader loader = new ThemeListLoader(getActivity(), ThemeListLoader.viewUrl);
        loader.setViewId(themeUuid);

        // Content stays hidden until the JSON is parsed; only the end of the try block below makes
        // it visible again.
        AppUtils.setViewVisible(getActivity(), R.id.content, false);

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<TemplateLoadResult> arg0) {

    }

    /**
     * Set in onCreateView; onLoadFinished looks up every detail view inside it.
     */
    private View rootView;
    /**
     * Built in onCreate; it stays null if that setup threw.
     */
    private DisplayImageOptions displayOptions;
    @Override
    public void onLoadFinished(Loader<TemplateLoadResult> loader, TemplateLoadResult data) {
        callback.setLoading(false);
        // On failure a toast is shown and the content stays hidden.
        if (data.getSuccess()) {
            themeJson = data.getBody();

            final LayoutInflater layoutInflater = LayoutInflater.from(getContext());

            try {
                JSONObject json = new JSONObject(themeJson);

                TextView themeTitle = rootView.findViewById(R.id.theme_title);
                TextView themeAuthor = rootView.findViewById(R.id.theme_author);
                TextView themeDownloadCount = rootView.findViewById(R.id.theme_downloads);
                TextView themeDateCreated = rootView.findViewById(R.id.theme_created);
                TextView themeDescription = rootView.findViewById(R.id.theme_description);

                Button b = rootView.findViewById(R.id.btn_download);

                RatingBar ratingBar = rootView.findViewById(R.id.theme_ratings);

                // getJSONArray throws when "screens" is missing or is not an array, which goes to
                // the catch below; the else branch covers an empty array.
                JSONArray jsonScreens = json.getJSONArray("screens");
                if (jsonScreens != null && jsonScreens.length() > 0) {
                    ScreenshotPagerAdapter adapter = new ScreenshotPagerAdapter(layoutInflater, jsonScreens);
                    viewPager.setAdapter(adapter);

                    AppUtils.setViewVisible(getActivity(), R.id.theme_line_separator, false);

                } else  {
                    // With no screenshots, the picture row is hidden and the separator is shown in
                    // its place.
                    AppUtils.setViewVisible(getActivity(), R.id.theme_pic_row, false);
                    AppUtils.setViewVisible(getActivity(), R.id.theme_line_separator, true);
                }

                themeTitle.setText(json.getString("title").toUpperCase());
                themeAuthor.setText(json.getString("author"));
                // The value is read as a string, so a count of 42 shows as "42 downloads".
                themeDownloadCount.setText(json.getString("downloads") + " downloads");

                // The label depends on whether this theme's style already exists on the device.
                b.setText(isInstalled()? "Re-install" : "Install");

                String date = AppUtils.formatDateWithPattern(company, json.getString("datecreated"));
                themeDateCreated.setText(date);
                themeDescription.setText(json.getString("description"));
                // The rating is read as text and parsed, so a non-numeric value throws here and
                // falls into the catch.
                ratingBar.setRating(Float.parseFloat(json.getString("rating")));

                AppUtils.setViewVisible(getActivity(), R.id.content, true);

            } catch(Exception e) {
                // On any parse error the content stays hidden, because the visibility step at the
                // end of the try is skipped.
                e.printStackTrace();
            }
        } else {
            AppUtils.showToast(getActivity(), "Failed to load themes. Please check internet connection.");
            AppUtils.setViewVisible(getActivity(), R.id.content, false);
        }
    }

    /**
     * No-op default, so a call made before onAttach does not hit a null; onAttach replaces it with
     * the activity.
     */
    private LoadingCallback callback = new LoadingCallback() {

        @Override
        public void setLoading(boolean loading) {
        }
    };

    /**
     * Implemented by the host activity to show or hide a loading state.
     */
    public interface LoadingCallback {
        public void setLoading(boolean loading);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that does not implement LoadingCallback fails at once with
        // IllegalStateException.
        if (activity instanceof LoadingCallback) {
            callback = (LoadingCallback) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_themeview, null);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        ((Button) rootView.findViewById(R.id.btn_download)).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared loader's pending image work when the fragment is destroyed.
        imageLoader.stop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 1, with no arguments; the theme id comes from the field instead.
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Each pager page shows one image URL taken by index from the "screens" array.
     */
    private class ScreenshotPagerAdapter extends PagerAdapter {
        LayoutInflater inflater;
        private JSONArray screens;

        public ScreenshotPagerAdapter(LayoutInflater inflater, JSONArray screens) {
            this.inflater = inflater;
            this.screens = screens;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            // A null array counts as zero pages.
            return screens != null? screens.length() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout viewLayout = null;
            String imageUrl;
            try {
                imageUrl = screens.getString(position);

                // Each page is a LinearLayout, which is what destroyItem and isViewFromObject cast
                // to.
                viewLayout = (LinearLayout) inflater.inflate(R.layout.list_item_themeview_screenshot, null);

                ImageView imageView = (ImageView) viewLayout.findViewById(R.id.screenshot);

                imageLoader.displayImage(imageUrl, imageView, displayOptions);

                ((ViewPager) container).addView(viewLayout);

            } catch (JSONException e) {
                e.printStackTrace();
            }



            // If the URL cannot be read, nothing is added and null is returned as the page key.
            return viewLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {

            // Pages match by identity: the key returned from instantiateItem is the page view
            // itself.
            return view == ((LinearLayout) obj);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment needs an arguments bundle holding "uuid"; both the loader and the install
        // steps use this id.
        themeUuid = getArguments().getString("uuid");

        try {
            // Setup errors are only printed, which leaves displayOptions null.
            imageLoader.init(ImageLoaderConfiguration.createDefault(this.getActivity().getApplicationContext()));

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            // Shows a placeholder drawable while loading, and caches images in memory and on disk.
            builder.showImageOnLoading(R.drawable.image_bg);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);

            displayOptions = builder.build();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String themeUuid;

    /**
     * A theme counts as installed when PrintTemplateHelper finds a style for this id.
     */
    private boolean isInstalled() {
        return PrintTemplateHelper.styleExists(getActivity(), themeUuid);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_download) {
            startDownload(v);
        }
    }

    private void startDownload(View v) {
        Button b = (Button) v;

        // An installed theme is only overwritten after the user confirms.
        if (isInstalled()) {
            confirmOverwrite();
        } else {
            new ThemeDownloadTask(themeUuid, b).execute();
        }
    }

    /**
     * Cancel just closes the dialog; Yes starts the same download, using the button looked up
     * again from rootView.
     */
    private void confirmOverwrite() {

        AppUtils.newAlertDialogBuilder(getContext())
                .setMessage("WARNING: \n\n" +
                "This theme already exist on your device. Install will overwrite existing settings for this theme.\n\n" +
                "Are you sure you want to do this?")
                .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                Button b = (Button) rootView.findViewById(R.id.btn_download);
                new ThemeDownloadTask(themeUuid, b).execute();
            }
        }).create().show();
    }

    /**
     * onPreExecute disables the button, doInBackground downloads and unzips off the UI thread, and
     * onPostExecute re-enables the button and reports the result.
     */
    public class ThemeDownloadTask extends AsyncTask<Void, String, Boolean> {

        Context context;
        private String themeId;
        private Button button;

        public ThemeDownloadTask(String themeId, Button b) {
            // The activity is captured when the task is built and used as the context for all file
            // and toast calls.
            context = ThemeViewFragment.this.getActivity();
            this.themeId = themeId;
            this.button = b;
            String oldVal = b.getText().toString();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the first message as a toast on the UI thread; doInBackground publishes only
            // on connection failure.
            AppUtils.showToast(context, values[0]);
        }

        @Override
        protected void onPreExecute() {
            callback.setLoading(true);
            button.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The download goes next to the print styles folder: if that folder is /a/styles, the
            // file is /a/zips/downloads/<id>.download.
            File destFile = new File(AppUtils.getPrintStylesDir(context).getParentFile(), "zips" + File.separator + "downloads" + File.separator + themeId + ".download");
            // If creating the file fails, the error is only printed and the download is still
            // tried.
            if (!destFile.exists()) {
                try {
                    destFile.getParentFile().mkdirs();
                    destFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String url = "https://" + SynchManager.serverHost + "/store/themes/download/" + themeId;
            try {
                // Only a finished download is renamed to .zip in the same folder, then unzipped
                // into <styles dir>/<id>; the unzip result becomes the task result.
                boolean downloaded = ThemeListLoader.postToFile(context, url, null, destFile);
                if (downloaded) {
                    File dstFile = new File(destFile.getParentFile(), themeId + ".zip");
                    // If the rename fails, the code falls through to return false.
                    if (destFile.renameTo(dstFile)) {
                        File dstDir = AppUtils.getPrintStylesDir(context);
                        return AppUtils.unzipFile(dstFile, dstDir + File.separator + themeId);
                    }
                }
            } catch (SyncFailedException e) {
                e.printStackTrace();
                // Shown as a toast through onProgressUpdate.
                publishProgress("Failed to connect to server.");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed download, a failed rename or an IOException all end as false.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            callback.setLoading(false);
            button.setEnabled(true);
            // The button and the callback are reset first; the rest needs an attached activity and
            // is skipped when the fragment has none.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (success) {
                AppUtils.showToast((Context) activity, "Theme was downloaded and installed.");

                // After a successful install, print setup templates are opened and this activity
                // is closed.
                AppUtils.openPrintSetupTemplates(activity);

                activity.finish();
            } else {
                AppUtils.showToast((Context) activity, "Failed to install theme.");
            }
        }

    }
}
