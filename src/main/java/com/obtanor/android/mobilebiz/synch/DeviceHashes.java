/*
 * Holds three fixed hash strings that SyncDeviceMatcher compares against the stored role type.
 */
package com.obtanor.android.mobilebiz.synch;

public class DeviceHashes {

	public static String PRIMARY = "abdc43218c92b0ee46b4a81cb4a1dba1";
	public static String SECONDARY = "c3cf8a1e814f79535012ff961f9dcec3";
	public static String TERTIARY = "cac6b78d0a343ce1d605bf9ae4c087e6";
}
