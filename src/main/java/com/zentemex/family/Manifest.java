/*
 * Holds the name of the custom push-message permission as a constant that code can reference.
 */
package com.zentemex.family;

/*
 * The application's manifest file.
 */
public final class Manifest {

	/** Permissions */
	public static final class permission {

		public static final String JPUSH_MESSAGE = "com.zentemex.family.permission.JPUSH_MESSAGE";
	}
}
