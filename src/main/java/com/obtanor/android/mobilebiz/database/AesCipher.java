/*
 * Holds the key material for recovering the Dropbox app key. A caller builds it once with key
 * bytes, a salt and an IV, then calls decrypt and must handle ConfigException.
 */
package com.obtanor.android.mobilebiz.database;

/**
 * Holds the hidden Dropbox app key that DropboxSettings.getAppKey asks for. This build carries no
 * decoder: decrypt always throws ConfigException, which getAppKey handles by returning null.
 */
public class AesCipher {

	private final byte[] key;
	private final String salt;
	private final byte[] iv;

	public AesCipher(byte[] key, String salt, byte[] iv) {
		this.key = key;
		this.salt = salt;
		this.iv = iv;
	}

	/**
	 * Always throws ConfigException: the app key is not decoded in this build.
	 */
	public String decrypt(String encrypted) throws ConfigException {
		throw new ConfigException("The Dropbox app key is not available in this build");
	}

}
