// Replacement for Qiniu's AuthException: signing failed.
package com.qiniu.auth;

public class AuthException extends Exception {
	public AuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
