package com.obtanor.android.mobilebiz.ui;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.BaseActivity_;
import com.obtanor.android.mobilebiz.database.AppUtils;

/**
 * PIN lock in front of the home screen. With the "mode" extra 1 (set by the home screen when the
 * lock_home and lock_start preferences are both on) it asks for the stored lock_pin and opens the
 * home screen only when the PIN matches. Any other mode sets a new PIN, entered twice.
 */
public class LockHome extends BaseActivity_ {

    private int mode;

    private boolean isUnlockMode() {
        return mode == 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Screens.applyThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_home);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getInt("mode");
        }
        // Without a stored PIN there is nothing to unlock with, so the PIN is set first.
        if (AppUtils.isBlank(preferences.getString("lock_pin", null))) {
            mode = 2;
        }

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        setTitle(isUnlockMode() ? R.string.lock_unlock_hdr : R.string.lock_setpin_hdr);
        ((TextView) findViewById(R.id.lock_message)).setText(isUnlockMode() ? R.string.lock_enter_pin_msg
                : R.string.lock_new_pin_msg);
        AppUtils.setViewVisible(this, R.id.lock_pin_confirm, !isUnlockMode());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * OK button: unlocks or saves the new PIN.
     */
    public void onOkClick(View view) {
        String pin = ((EditText) findViewById(R.id.lock_pin)).getText().toString().trim();
        if (isUnlockMode()) {
            unlock(pin);
        } else {
            savePin(pin, ((EditText) findViewById(R.id.lock_pin_confirm)).getText().toString().trim());
        }
    }

    /**
     * A matching PIN clears lock_home, so the home screen no longer sends back here, and opens
     * the home screen. A wrong PIN only clears the field.
     */
    private void unlock(String pin) {
        String stored = preferences.getString("lock_pin", null);
        if (stored != null && stored.equals(pin)) {
            preferences.edit().putBoolean("lock_home", false).commit();
            AppUtils.restartToHome(this);
            finish();
        } else {
            ((EditText) findViewById(R.id.lock_pin)).setText("");
            AppUtils.showToast(this, getString(R.string.lock_wrong_pin_msg));
        }
    }

    private void savePin(String pin, String confirm) {
        if (pin.length() < 4) {
            AppUtils.showToast(this, getString(R.string.lock_pin_too_short_msg));
            return;
        }
        if (!pin.equals(confirm)) {
            AppUtils.showToast(this, getString(R.string.lock_pin_mismatch_msg));
            return;
        }
        preferences.edit().putString("lock_pin", pin).commit();
        AppUtils.showToast(this, getString(R.string.lock_pin_saved_msg));
        finish();
    }

    @Override
    public void onBackPressed() {
        // While locked, Back leaves the app instead of reaching the screens behind the lock.
        if (isUnlockMode()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
