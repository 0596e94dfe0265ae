/*
 * Shows one installed print template, parsed from the file path in the "file" extra, across two
 * action bar tabs. The about tab holds the name, email, description, author and the record types
 * the template is applied to. The screenshots tab pages through images with a ViewPager. onCreate
 * parses the template, loads the tag names, fills the details and builds the pager, and the tab
 * listener then toggles which panel is visible. Menu items and buttons open managed dialogs for
 * extra info, tag copying and choosing the record types to apply the template to, plus an
 * uninstall confirmation. The shared ImageLoader is set up in setupScreenshots, used by the pager
 * adapter and stopped in onDestroy.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.PrintTemplates;
import com.obtanor.android.mobilebiz.ui.template.PrintTemplateHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Template Activity displays the details and screenshots of an installed print template.
 *
 */
public class TemplateActivity extends BaseActivity_ implements ActionBar.TabListener {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each value must be distinct.
	 */
	static final int PROGRESS_DLG = 1;
	static final int THEME_INSTALLED_MYNAME_DLG = 3;
	static final int THEME_INSTALLED_MOREINFO_DLG = 4;

    static final int APPLYTO_DIALOG = 2;

    /**
     * Parsed in onCreate. The details, the screenshot folder, the dialogs and the uninstall step
     * all read it.
     */
    private PrintTemplate template;

    /**
     * Items of the tag copy dialog, loaded once in onCreate.
     */
    private String[] tagNames;
    /**
     * Position of the visible tab. It is written in onSaveInstanceState, read in onCreate, and
     * mapped to a panel by updateTabVisibility.
     */
    private int selectedTab;

    /**
     * Built in setupScreenshots and passed to every image load the pager starts.
     */
    private DisplayImageOptions imageOptions;
    private ImageLoader imageLoader = ImageLoader.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The theme is applied before super.onCreate so that the window and the views built
    	// afterwards use it.
    	Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt("selectedTab");
        }

        // The layout is set before any tab is added because tab selection calls onTabSelected,
        // which shows and hides views of this layout.
        setContentView(R.layout.activity_template);

        actionBar.addTab(actionBar.newTab().setText(R.string.template_tab_about).setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText(R.string.template_tab_screenshots).setTabListener(this));
        // getTabAt needs a position of 0 or 1, since only two tabs exist.
        actionBar.selectTab(actionBar.getTabAt(selectedTab));

        Bundle extras = getIntent().getExtras();
        String filePath = null;
        if (extras != null) {
            filePath = extras.getString("file");
        }

        // isNotBlank guards against a missing or empty extra before a File is built from it.
        if (AppUtils.isNotBlank(filePath)) {
            File templateFile = new File(filePath);
            template = AppUtils.parseTemplate(templateFile);
        }

        setTitle(R.string.template_installed_title);
        // Loaded before any dialog can ask for it, since onCreateDialog reads tagNames when the
        // tag dialog is first built.
        tagNames = AppUtils.getTemplateFields(session, company.getUserId(), 6);
        // Both steps read template, so they run only after it is parsed.
        showTemplateDetails();
        setupScreenshots();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All activity results are delegated to the navigation menu.
        dialog.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the image loader, then collects the template's screenshots and hands them to the
     * pager. Screenshots live in a "screens" folder next to the template file. The folder is
     * created when absent, so a template without screenshots gives an empty listing and a pager
     * with zero pages.
     */
    private void setupScreenshots() {

        // Setting up image loader
        try {
            // Setup errors are printed and ignored, so the screenshot list is still built.
            // imageOptions stays null if the failure happens before build().
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
            DisplayImageOptions.Builder b = new DisplayImageOptions.Builder();
            b.showImageOnLoading(R.drawable.image_bg);
            b.cacheInMemory(true);
            b.cacheOnDisk(true);
            imageOptions = b.build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loading the list
        File templateFolder = (new File(template.templateFile)).getParentFile();
        File screenshotFolder = new File(templateFolder, "screens");
        if (!screenshotFolder.exists()) {
            screenshotFolder.mkdirs();
        }

        // Image files only
        FilenameFilter fileFilter = new FilenameFilter() {
            // Matches .jpg, .png and .gif in all-lowercase or all-uppercase only, so a name such
            // as "shot.Jpg" is skipped.
            public boolean accept(File dir, String name) {
                return (name.endsWith(".jpg")
                        || name.endsWith(".JPG")
                        || name.endsWith(".png")
                        || name.endsWith(".PNG")
                        || name.endsWith(".gif")
                        || name.endsWith(".GIF")
                );
            }
        };

        ArrayList<String> screenshotPaths= new ArrayList<String>();

        // listFiles returns null when the folder cannot be listed; the loop condition treats that
        // as no files.
        File[] files = screenshotFolder.listFiles(fileFilter);
        for (int i = 0; files != null && i < files.length; i++) {
            screenshotPaths.add("file://" + files[i].getPath());
        }

        String[] shots = screenshotPaths.toArray(new String[screenshotPaths.size()]);
        ScreenshotPagerAdapter adapter = new ScreenshotPagerAdapter(getLayoutInflater(), shots);

        ViewPager pager = (ViewPager)findViewById(R.id.view_pager);
        pager.setAdapter(adapter);
    }


    /**
     * Fills the about panel. When no record type uses the template, the applied-to line shows the
     * not-applied string instead of staying empty.
     */
    private void showTemplateDetails() {
        String displayAppliedToResult = null;

        TextView tv1 = (TextView)findViewById(R.id.tpl_themename);
        TextView tv2 = (TextView)findViewById(R.id.tpl_email);
        TextView tv3 = (TextView)findViewById(R.id.tpl_description);
        TextView tv4 = (TextView)findViewById(R.id.tpl_author);

        String applyToContents = PrintTemplateHelper.getTypeNames(this, template);
        displayAppliedToResult = AppUtils.isBlank(applyToContents) ? getString(R.string.template_not_applied_btn) : applyToContents;

        TextView tvAppliedTo = (TextView)findViewById(R.id.tpl_appliedto);
        tvAppliedTo.setText(displayAppliedToResult);

        tv3.setText(template.description);
        tv2.setText(template.email);
        tv1.setText(template.name);
        tv4.setText(template.author);
    }


    /**
     * The activity builds this managed dialog once, in onCreateDialog, and reuses it on later
     * calls.
     */
    public void onApplyClick(View view) {
        showDialog(APPLYTO_DIALOG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_edit_template, menu);
        return true;
    }

    public void onOptionsClick(View view) {
        AppUtils.showFileOptions(this, template.templateFile);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; goto parent activity.
        switch (item.getItemId()) {

            // Up only finishes, returning to whichever screen opened this one.
            case android.R.id.home:
                this.finish();
                return true;

            case R.id.menu_moreinfo:
                showDialog(THEME_INSTALLED_MOREINFO_DLG);
                return true;

            case R.id.menu_uninstall:
                confirmUninstall();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds and shows a new confirmation on every call. On Yes, the toast text depends only on
     * the boolean from canWriteTemplateDir. Either way the template list opens and this screen
     * finishes.
     */
    private void confirmUninstall() {
        AlertDialog.Builder b = AppUtils.newAlertDialogBuilder(this);
        b.setMessage(getString(R.string.template_uninstall_confirmation));
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean canDelete = PrintTemplateHelper.canWriteTemplateDir(session, template);

                AppUtils.showToast(TemplateActivity.this, canDelete ? getString(R.string.template_uninstall_success_msg) : getString(R.string.template_uninstall_failed_msg));
                AppUtils.openPrintSetupTemplates(TemplateActivity.this);
                TemplateActivity.this.finish();
            }
        });
        AlertDialog dialog = b.create();
        dialog.show();

    }

    public void onTagsClick(View view) {
        showDialog(THEME_INSTALLED_MYNAME_DLG);
    }

    /**
     * These are managed dialogs: the activity calls this once per id and then reuses the result.
     * So the item lists and the extra-info texts set here reflect the template when each dialog
     * was first built. Ids not listed return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case PROGRESS_DLG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.please_wait_lbl));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                return progressDialog;
            }

            // Tags that can be copied to the clipboard
            case THEME_INSTALLED_MYNAME_DLG: {
                // Tapping a tag copies it wrapped in braces, so a tag named total is copied as
                // {total}, and then the list closes. The OK button does nothing beyond closing.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.tags_select_to_copy_hdr)
                        .setItems(tagNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String str = tagNames[which];
                                ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                cm.setText("{" + str + "}");
                                AppUtils.showToast(TemplateActivity.this, getString(R.string.tags_copied_to_clipboard_msg));
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }
                        )
                        .create();
            }

            case THEME_INSTALLED_MOREINFO_DLG: {
                LayoutInflater factory = getLayoutInflater();
                final View textEntryView = factory.inflate(R.layout.dialog_themeinstalled_moreinfo, null);

                // Fills the extra-info view with the template's folder path, id and version; the
                // view holds no input.
                TextView tv1 = (TextView) textEntryView.findViewById(R.id.theme_sdcard);
                TextView tv2 = (TextView) textEntryView.findViewById(R.id.theme_id);
                TextView tv3 = (TextView) textEntryView.findViewById(R.id.theme_version);
                tv1.setText(template.getFolderPath());
                tv2.setText(template.id);
                tv3.setText(template.version);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.template_more_info_action)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }
                        )
                        .create();
            }

            case APPLYTO_DIALOG: {
                // The displayed labels double as the selection key. The tapped label is passed to
                // applyToType, which maps it back to a record type code.
                final String[] applyToContents = template.getApplyToTypes(this);

                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setItems(applyToContents, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedTxt = applyToContents[which];
                        applyToType(selectedTxt);
                    }
                });
                // Here the positive button is the "don't apply" choice and calls refreshAppliedTo,
                // while Cancel leaves the stored preferences untouched.
                b.setPositiveButton(R.string.template_dont_apply_to_type, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing template from all types it is set up
                        refreshAppliedTo();
                    }
                });
                b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                b.setTitle(R.string.templates_dialog_choose_applyto);

                return b.create();
            }
        }

        return null;
    }

    /**
     * Stores the template as the preference for the chosen type code, then reloads the company by
     * user id and rebuilds the applied-to label. The label falls back to the not-applied string
     * when getTypeNames returns a blank result.
     */
    private void applyToType(String selectedTxt) {
        Log.v("xxxxxx", "selectedTxt ====>" + selectedTxt);
        String typeCode = AppUtils.getRecordTypeCode(this, selectedTxt);
        PrintTemplates.storeTemplatePref(this, preferences, template, typeCode);

        TextView tvAppliedTo = (TextView)findViewById(R.id.tpl_appliedto);
        String displayAppliedToResult;
        company = session.getCompany(company.getUserId());
        String typeNames = PrintTemplateHelper.getTypeNames(this, template);
        displayAppliedToResult = AppUtils.isBlank(typeNames) ? getString(R.string.template_not_applied_btn) : typeNames;
        tvAppliedTo.setText(displayAppliedToResult);
    }

    /**
     * Performs the same label rebuild as applyToType, but after clearing the template's default
     * assignments instead of adding one.
     */
    private void refreshAppliedTo() {
        // Clearing
        PrintTemplateHelper.clearDefaultTemplates(this, template);

        // Refreshing
        TextView tvAppliedTo = (TextView)findViewById(R.id.tpl_appliedto);
        String displayAppliedToResult;
        company = session.getCompany(company.getUserId());
        String typeNames = PrintTemplateHelper.getTypeNames(this, template);
        displayAppliedToResult = AppUtils.isBlank(typeNames) ? getString(R.string.template_not_applied_btn) : typeNames;
        tvAppliedTo.setText(displayAppliedToResult);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can read it back after the activity is recreated, for example on
        // rotation.
        outState.putInt("selectedTab", selectedTab);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared loader's pending display tasks once the screen is gone.
        imageLoader.stop();
    }

    /**
     * Shows one of the three panels according to selectedTab. Position 1 shows the screenshots, 2
     * the inputs panel, and 0 or any other value the about panel. The tab argument is not read.
     */
    private void updateTabVisibility(ActionBar.Tab tab) {
        switch (selectedTab) {
            case 2:
                AppUtils.setViewVisible(this, R.id.template_about, false);
                AppUtils.setViewVisible(this, R.id.template_screenshots, false);
                AppUtils.setViewVisible(this, R.id.template_inputs, true);
                break;

            case 1:
                AppUtils.setViewVisible(this, R.id.template_about, false);
                AppUtils.setViewVisible(this, R.id.template_screenshots, true);
                AppUtils.setViewVisible(this, R.id.template_inputs, false);
                break;


            case 0:
            default:
                AppUtils.setViewVisible(this, R.id.template_about, true);
                AppUtils.setViewVisible(this, R.id.template_screenshots, false);
                AppUtils.setViewVisible(this, R.id.template_inputs, false);
                break;
        }
    }


    // ActionBar.TabListener implementation
    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
        // The position is stored first because updateTabVisibility reads selectedTab rather than
        // the tab passed in.
        selectedTab = tab.getPosition();
        updateTabVisibility(tab);
    }

    // ActionBar.TabListener implementation
    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }

    // ActionBar.TabListener implementation
    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
    }


    /**
     * ViewPager adapter for screenshots. Here we don't use fragments so we can use simple adapter.
     */
    private class ScreenshotPagerAdapter extends PagerAdapter {

        /**
         * The file URIs come from setupScreenshots; a null array gives zero pages.
         */
        LayoutInflater inflater;
        private String[] imagePaths;

        public ScreenshotPagerAdapter(LayoutInflater inflater, String[] imagePaths) {
            this.inflater = inflater;
            this.imagePaths = imagePaths;
        }

        /**
         * Removes the page view that instantiateItem returned as that position's key.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((LinearLayout) object);
        }

        @Override
        public int getCount() {
            return imagePaths != null ? imagePaths.length : 0;
        }

        /**
         * Inflates one page for the position and starts an asynchronous image load using the outer
         * imageOptions. It then adds the page to the pager and returns the page view itself as the
         * key. isViewFromObject compares that key by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String imgPath = imagePaths[position];
            LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.list_item_templateview_screenshot, null);
            ImageView iv = (ImageView) itemView.findViewById(R.id.screenshot);
            imageLoader.displayImage(imgPath, iv, imageOptions);
            ((ViewPager) container).addView(itemView);
            return itemView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((LinearLayout)object);
        }
    }
}
