/*
 * Holds app-wide constants and mutable static state: request status codes, progress-step codes,
 * the SharedPreferences file name and keys, the current session values, and an orientation flag
 * that setOrientation applies to an activity.
 */
package lt.ralbenix.taxiinphone.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

public class Global {
	public static final boolean DEBUG = false;

	public static final int CANCEL_REQUEST = 6;

	// request statuses
	public static final int UNKNOWN = -1;
	public final static int STATUS_DELETED = 1;
	public final static int STATUS_OK = 2;
	public final static int STATUS_OTHER = 3;
	/**
	 * Zero is the starting status in CallbackSystem, and emitCancel resets the status to it.
	 */
	public final static int STATUS_DONT_EXIST = 0;

	public static final String PREFS = "lt.ralbenix.taxiinphone.prefs";
	public static final String PREFS_LOGIN = "loginName";
	public static final String PREFS_ACCESS = "accessKey";
	public static final String PREFS_LOGINTIME = "loginTime";

	public static final String PREFS_TELEPHONE = "telephone";
	public static final String PREFS_CANCELLED_REQUESTS = "canceled_requests";
	public static final String PREFS_TAKEN_REQUESTS = "taken_requests";
	public static final String PREFS_EXPIRE_TIME = "expire_time";
	public static SharedPreferences prefs;

	// progress statuses
	public static final int TAKING_REQUESTS = 0;
	public static final int GO_TO_PASSENGER = 2;
	public static final int TAKE_PASSENGER = 3;
	public static final int WENT_TO_DESTINATION = 4;
	public static final int FALSE_CALL = 5;

	public static String accessKey;
	public static String loginName;
	public static String telephone;
	public static final int DEFAULT_TIMEOUT = 90;
	/**
	 * Starts at DEFAULT_TIMEOUT (90) and stays there until something assigns it.
	 */
	public static int expireTime = DEFAULT_TIMEOUT;
	
	public static boolean isPortrait = true;  
	
	/**
	 * Reads isPortrait each time it is called, so changing the flag affects only activities set
	 * after the change: true locks the activity to portrait and false locks it to landscape.
	 */
	public static void setOrientation(Activity activity){
		if(isPortrait){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		
	}
}
