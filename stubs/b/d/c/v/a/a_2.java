/*
 * Stand-in for the barcode scan launcher the app uses (items, sales lines, custom fields); hands on to the
 * IntentIntegrator of zxing-android-embedded (com.google.zxing.integration.android.IntentIntegrator).
 */
package b.d.c.v.a;

import android.app.Activity;

import com.google.zxing.integration.android.IntentIntegrator;

public class a_2 {

    private final IntentIntegrator integrator;

    public a_2(Activity activity) {
        integrator = new IntentIntegrator(activity);
    }

    /**
     * Sets the request code the scan result comes back with.
     */
    public a_2 a(int requestCode) {
        integrator.setRequestCode(requestCode);
        return this;
    }

    /**
     * Locks or frees the scanner's screen orientation.
     */
    public a_2 a(boolean locked) {
        integrator.setOrientationLocked(locked);
        return this;
    }

    /**
     * Starts the scan screen.
     */
    public void d() {
        integrator.initiateScan();
    }
}
