package com.obtanor.android.mobilebiz.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Started service whose only work is to register the repeating alarm that fires
 * MemorizeBroadcastReceiver.
 */
public class MemorizeService extends Service {

    private volatile Looper looper;
    private volatile ServiceHandler handler;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        	
        	// Every start command registers the alarm again. The service does no other work.
        	scheduleAlarm();
        	
        }
    }

    @Override
    public void onCreate() {
        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("MemorizeService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler 
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        
    	// Done, so kill it
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// start worker alarm here
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.arg2 = flags;
        msg.obj = intent.getExtras(); // bundle
        handler.sendMessage(msg);
    	
    	// With START_NOT_STICKY the system never restarts this service with a null intent. The
    	// getExtras call above relies on that.
    	return START_NOT_STICKY;
    }
    
    private void scheduleAlarm()
    {
        // The first trigger is now, so the receiver runs immediately and then once per interval.
        long firstTime = SystemClock.elapsedRealtime();

        Intent intent = new Intent(this, MemorizeBroadcastReceiver.class);
        // The request code, target and flag are the same on every call, so one PendingIntent is
        // reused and setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Schedule the alarm!
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        
        // user configurable
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The interval is stored as a string of milliseconds: 14400000 ms = 4 h. A non-numeric
        // value makes Long.valueOf throw.
        String strSecs = settings.getString("recurring_service_interval", "14400000"); // 4 hours default

        // ELAPSED_REALTIME does not wake the device. A trigger that falls while it sleeps is
        // delivered on the next wake.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                firstTime,
                Long.valueOf(strSecs),
                sender);      	
    }
}
