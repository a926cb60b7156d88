/*
 * Constants shared by both screens: date pattern and request code.
 */
package com.ralvitix.nirav.quicknapalarm;

public interface GlobalInterface {

	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final int ALARM_REQUEST_CODE = 12345;
}
