package com.zentemex.family.desk;

/**
 * Six int constants, 0 through 5, each named for a screen or feature of the app.
 */
public class View_Util {

	public final static int Information = 0;
	public final static int MAIN_MAP = 1;
	public final static int Message=2;
	
	public final static int MY_USER=3;
	public final static int ADD_FAMILY=4;
	public final static int SETTING=5;
	
}
