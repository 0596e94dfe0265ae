/*
 * Decides device categories by comparing SynchManager's role type with the DeviceHashes constants.
 * Each predicate checks a fixed subset of those constants; isStandardDevice and isDefaultDevice
 * check the same pair and so always agree.
 */
package com.obtanor.android.mobilebiz.synch;

import android.content.Context;

public class SyncDeviceMatcher {

	public static boolean matchesAny(Context context, String... hashes)
	{
		String roleType = SynchManager.getRoleType(context);
		
		for (int i = 0; i < hashes.length; i++)
		{
			// roleType must be non-null, because equals is called on it directly.
			if (roleType.equals(hashes[i])) return true;
		}

		return false;
	}
	
	public static boolean isStandardDevice(Context context)
	{
		return matchesAny(context, DeviceHashes.SECONDARY, DeviceHashes.PRIMARY);
	}

	public static boolean isSpecialDevice(Context context)
	{
		return matchesAny(context, DeviceHashes.TERTIARY);
	}

	public static boolean isOtherDevice(Context context)
	{
		return matchesAny(context, DeviceHashes.PRIMARY);
	}

	public static boolean isDefaultDevice(Context context)
	{
		return matchesAny(context, DeviceHashes.SECONDARY, DeviceHashes.PRIMARY);
	}
	
}
