/*
 * Prepares what the app expects from a device before MyApplication.onCreate runs: an ANDROID_ID
 * value, a WorkManager instance installed as the delegate with synchronous executors, and an empty
 * FileProvider path cache. All three steps come first in onCreate, and super.onCreate is called
 * last so that it finds them in place.
 */
package com.obtanor.android.mobilebiz;

import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.obtanor.android.mobilebiz.core.MyApplication;

/**
 * The app's Application as the tests start it: Robolectric does not run the manifest's androidx.startup
 * provider, so WorkManager is set up here, before MyApplication.onCreate schedules its recurring work,
 * the way the provider would on a device (with a synchronous executor, so work runs inside the test).
 * A device also has an ANDROID_ID, which the app's install id is made from; Robolectric's has none.
 * A device's process starts with androidx's FileProvider knowing no folders; under Robolectric its static
 * cache outlives a test while each test gets new folders, so it is emptied here.
 */
public class TestMyApplication extends MyApplication {

    @Override
    public void onCreate() {
        // Written into Robolectric's settings provider, so the app's reads of ANDROID_ID find a
        // value.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1b7e5d4a60");
        Configuration configuration = new Configuration.Builder()
                .setExecutor(new SynchronousExecutor())
                .setTaskExecutor(new SynchronousExecutor())
                .build();
        // setDelegate replaces the WorkManager singleton, so later WorkManager.getInstance calls
        // in the process get this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(this, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        try {
            // sCache is private in FileProvider, so it is reached by reflection; a missing field
            // or denied access becomes an IllegalStateException and the application does not
            // start.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
