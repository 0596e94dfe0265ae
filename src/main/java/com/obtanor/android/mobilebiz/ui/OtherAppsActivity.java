/*
 * Shows three action bar tabs, Trial, Pro and Co, each filling the container with its own layout
 * through a TabFragment that picks the layout from the tab position. The tab listener replaces the
 * fragment on every selection; reselection and unselection do nothing. The click handlers open
 * store pages, support pages and websites through ACTION_VIEW intents. onCreate also fetches the
 * current company from the application's data manager and builds a NavigationMenu with it, which
 * receives every activity result.
 */
package com.obtanor.android.mobilebiz.ui;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.ui.helpers.NavigationMenu;

public class OtherAppsActivity extends FragmentActivity implements ActionBar.TabListener {

    private BizDatabase appComponent;
    private CompanySettings database;
    private NavigationMenu imageLoader;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // imageLoader is built in onCreate, so results must arrive after it runs.
        imageLoader.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * getActionBar is used without a null check.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(Screens.isLogoShown(this));
        setTitle("Other Apps");

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText("Trial").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Pro").setTabListener(this));
        actionBar.addTab(actionBar.newTab().setText("Co").setTabListener(this));
        // Starts on index 2, the Co tab; positions 0, 1 and 2 map to the trial, pro and co layouts
        // in TabFragment.
        actionBar.selectTab(actionBar.getTabAt(2));

        appComponent = ((MyApplication) getApplication()).getDataManager();
        database = appComponent.getCurrentCompany();

        imageLoader = new NavigationMenu(this, database, 64, 60);
    }

    /**
     * Home restarts the app at its home screen; other items return false so default handling
     * continues.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppUtils.restartToHome(this);
            return true;
        }
        return false;
    }

    /**
     * Each handler launches a view intent; startActivity throws ActivityNotFoundException when
     * nothing can open the link.
     */
    public void onPlayStoreCoClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market.android.com/details?id=com.example.bizapp")));
    }

    public void onPlayStoreProClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market.android.com/details?id=com.example.bizapp.pro")));
    }

    public void onPlayStoreTrialClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://market.android.com/details?id=com.example.bizapp.trial")));
    }

    public void onSupportCoClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.appvendor.example")));
    }

    public void onSupportProClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bizapp.devstudio.example/forum")));
    }

    public void onWebsiteCoClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://appvendor.example")));
    }

    public void onWebsiteProClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://bizapp.devstudio.example")));
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * A new fragment is built on each selection, carrying the tab position in its arguments. The
     * supplied FragmentTransaction belongs to the platform fragment manager, so the support
     * fragment is committed through getSupportFragmentManager.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        Fragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putInt("tab", tab.getPosition());
        fragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Static and public so the framework can recreate it from its arguments alone.
     */
    public static class TabFragment extends Fragment {

        /**
         * Inflating with a null root means the layout's own root layout parameters are not
         * applied.
         */
        public View inflateCoView() {
            return LayoutInflater.from(getContext()).inflate(R.layout.activity_other_apps_co, null);
        }

        public View inflateProView() {
            return LayoutInflater.from(getContext()).inflate(R.layout.activity_other_apps_pro, null);
        }

        public View inflateTrialView() {
            return LayoutInflater.from(getContext()).inflate(R.layout.activity_other_apps_trial, null);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A position outside 0 to 2 returns no view, leaving the tab empty.
            int tabPosition = getArguments().getInt("tab");
            if (tabPosition == 0) return inflateTrialView();
            else if (tabPosition == 1) return inflateProView();
            else if (tabPosition == 2) return inflateCoView();
            else return null;
        }
    }
}
