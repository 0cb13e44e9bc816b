// Replacement for Qiniu's Config: the storage keys, read from the system properties
// qiniu.accessKey / qiniu.secretKey, with local defaults.
package com.qiniu.auth;

public class Config {
	public static String ACCESS_KEY = System.getProperty("qiniu.accessKey", "local-access-key");
	public static String SECRET_KEY = System.getProperty("qiniu.secretKey", "local-secret-key");
}
