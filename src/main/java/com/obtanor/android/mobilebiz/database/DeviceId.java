package com.obtanor.android.mobilebiz.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Gives one UUID per installation, computed once and kept in device_id.xml so later runs return
 * the same value.
 */
public class DeviceId {

	/**
	 * Static, so every instance shares the first value computed in the process.
	 */
	protected static UUID deviceUuid;
	
	
	public UUID getDeviceUuid() {
		return deviceUuid;
	}


	public DeviceId (Context context) {
	    // Double-checked so that only the first constructor call reads or writes the prefs.
	    if (deviceUuid == null) { 
	        synchronized (DeviceId.class) { 
	            if (deviceUuid == null) {
	                final SharedPreferences prefs = context.getSharedPreferences( "device_id.xml", Context.MODE_PRIVATE);
	                final String id = prefs.getString("device_id", null );
	                if (id != null) {
	                    // Use the ids previously computed and stored in the prefs file
	                    deviceUuid = UUID.fromString(id);

	                } else {

	                    final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

	                    // Use the Android ID unless it's broken, in which case fallback on deviceId,
	                    // unless it's not available, then fallback on a random number which we store
	                    // to a prefs file
	                    try {
	                        if (!"9774d56d682e549c".equals(androidId)) {
	                            // A null ANDROID_ID throws here. The outer catch and the null
	                            // check below then fall back to a random UUID.
	                            deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
	                        } else {
	                        	String deviceId = null;
	                        	// Failures getting the telephony id, such as a missing permission,
	                        	// are ignored, and a random UUID is used instead.
	                        	try {
	                            final String deviceId2 = ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
	                            deviceId = deviceId2;
	                        	} catch (Exception e) {
	                        		
	                        	}
	                            deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
	                        }
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }

	                    // Make sure there's a value
	                    if (deviceUuid == null) {
	                    	// A random id is kept only because it is written out below. Without
	                    	// the prefs file it would change on every run.
	                    	deviceUuid = UUID.randomUUID();
	                    }

	                    // Write the value out to the prefs file
	                    prefs.edit().putString("device_id", deviceUuid.toString()).commit();
	                }
	            }
	        } 
	    } 

	}

}
