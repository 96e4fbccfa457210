/*
 * Holds string keys, each equal to its own name, that other code uses to store and look up values
 * by key. The class has no behavior or state.
 */
package com.galbevio.util;

public class ACConstants {

	public static final String BASE_URL = "BASE_URL";
	public static final String CURRENT_URL = "CURRENT_URL";
	public static final String CALENDAR = "CALENDAR";
	public static final String BAD_LOCATION_RETRIES = "BAD_LOCATION_RETRIES";
	
	public static final String IS_SEARCHING = "IS_SEARCHING";
	public static final String DRIVE_ARRIVED = "DRIVE_ARRIVED";
	public static final String IGNORE_SEARCH_DIALOG = "IGNORE_SEARCH_DIALOG";
	
	public static final String CURRENT_LOCATION = "CURRENT_LOCATION";
}
