/*
 * Runs a first-use wizard that opens the company edit, company profile, contact and item entry
 * screens one after another for result, with stage tracking the position and saved across
 * recreation. onActivityResult maps each request code to the next stage or, when a step does not
 * return RESULT_OK, to the previous one, and advanceStage then launches the screen for that stage.
 * Devices that SyncDeviceMatcher does not accept as the default are logged out before any layout
 * is set.
 */
package com.obtanor.android.mobilebiz.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.synch.SyncDeviceMatcher;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;

/**
 * First step for a new user
 */
public class FirstSteps extends BaseActivity_ {
	int stage;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!SyncDeviceMatcher.isDefaultDevice(this)) {
        	AppUtils.markLoggedOutAndRelogin(this);
        	return;
        }
        
    	// Restore state
    	if (savedInstanceState != null) {
    		stage = savedInstanceState.getInt("stage");
    	}
    	setContentView(R.layout.activity_firststeps);
    }
    
    private void markFirstStepsDone() {
    	session.hasName(company.getUserId(), "co_firststeps", "true");
    }

    /**
     * Each stage starts the screen whose request code is that stage's number, with 0 and 1 both
     * using company edit; stage 100 marks the wizard done and returns home, adding a
     * saved-settings toast only when the COMPANY_HASDB preference reads "true".
     */
    private void advanceStage() {
		if(stage == 0 || stage == 1) {
			AppUtils.startCompanyEdit(this, company.getUserId(), true, 1);
		}
		if(stage == 2) {
			AppUtils.startCompanyProfileEntry(this, true, 2);
		}
		if(stage == 3) {
			AppUtils.startContactEntry(this, true, 3);
		}
		if(stage == 4) {
			AppUtils.startItemEntry(this, true, null, 4);
		}

		if(stage == 100) {
			markFirstStepsDone();
			// Check if app did not have a sync db
			if(!Boolean.valueOf(SynchManager.getPrefOrDefault(this, SyncPref.COMPANY_HASDB, "false"))) {
				AppUtils.restartToHome(this);
				finish();
			} else {
				AppUtils.showToast(this, getString(R.string.pref_all_settings_saved_msg));
				AppUtils.restartToHome(this);
				finish();
			}
		}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Company edit always moves on to the profile, whatever its result.
			stage = 2;
			advanceStage();
			break;

		case 2:
			// Cancelling the profile gives stage 1, which reopens company edit; a cancelled
			// contact entry likewise goes back to the profile.
			stage = (resultCode == RESULT_OK) ? 3 : 1;
			advanceStage();
			break;

		case 3:
			stage = (resultCode == RESULT_OK) ? 4 : 2;
			advanceStage();
			break;

		case 4:
			stage = (resultCode == RESULT_OK) ? 100 : 3;
			advanceStage();
			break;
		case 50: // Returning from preferences
			AppUtils.restartToHome(this);
			finish();
			break;
		}
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.btn_next);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
    	case 1:
    		onNextClick(null);
    		break;
		}
		return true;
	}

	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stage
        outState.putInt("stage", stage);
    }
    
    public void onDoneClick(View v) {
    	markFirstStepsDone();
    	AppUtils.restartToHome(this);
    }

    public void onNextClick(View v) {
    	// Next always restarts the wizard from the first screen, whatever stage was saved.
    	stage = 0;
    	advanceStage();
    }

    public void onSettingsClick(View v) {
    	// The flag is set before preferences open, and request 50 sends the user home once they
    	// close.
    	markFirstStepsDone();
    	Intent intent = new Intent(this, PreferencesActivity.class);
		startActivityForResult(intent, 50);
    }
}
