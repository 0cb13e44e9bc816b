/*
 * Static signing helpers that delegate to a Mac, building one from the Config access and secret
 * keys when the caller passes null.
 */
package com.qiniu.auth;

public class DigestAuth {

	public static String sign(Mac mac, byte[] data) throws AuthException {
		if (mac == null) {
			mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
		}
		return mac.sign(data);
	}

	/**
	 * Same null fallback, but delegates to signWithData.
	 */
	public static String signWithData(Mac mac, byte[] data)
			throws AuthException {
		if (mac == null) {
			mac = new Mac(Config.ACCESS_KEY, Config.SECRET_KEY);
		}
		return mac.signWithData(data);
	}
}
