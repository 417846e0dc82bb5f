/*
 * Holds app-wide constants, mutable static fields and small helpers for orientation, debug
 * logging, string reversal and the version code. The final values are shared keys, broadcast names
 * and ids. The public non-final statics are process-wide state that any class can overwrite, so
 * what they hold depends on which code last assigned them.
 */
package de.dfki.callheads;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

public class Utils {
	
	// ~~~ DEBUGGING ~~~
	public static final boolean DEBUG = false;

	
	// ~~~ Identification
	public static final String CALLHEADS_PACKAGE_NAME = "de.dfki.callheads";
	
	
	// ~~~ IncomingCallScreenActivity (ICS) specific Constants ~~~
	public static final String ICS_PACKAGE_NAME = "de.dfki.callheads.IncomingCallScreenActivity";
	
	/**
	 * Only the simple class name; the constant above holds the fully qualified one.
	 */
	public static final String ICS_NAME = "IncomingCallScreenActivity";
	
	public static final String EXTRA_INCOMING_NUMBER = "de.dfki.callheads.INCOMINGNUMBER";
	
	public static final String EXTRA_INCOMING_NAME = "de.dfki.callheads.INCOMINGNAME";

	public static final String PHONE_PACKAGE_NAME = "com.android.phone";
	public static final String PHONE_PACKAGE_NAME_KITKAT = "com.android.incallui.InCallActivity";
	
	public static final String EXTRA_MESSAGE = "de.dfki.callheads.MESSAGE";

	public static final String EXTRA_INCOMING_NUMBER_NAME = "de.dfki.callheads.INCOMINGNUMBER_INCOMINGNAME";
	
	public static final String BRING_TO_FRONT_BROADCAST = "de.dfki.callheads.incomingcallscreenactivity.BRING_TO_FRONT";

	public static final String CLOSE_ICS_BROADCAST = "de.dfki.callheads.incomingcallscreenactivity.CLOSE";
	
	public static final String SET_CONTACTNAME_BROADCAST = "de.dfki.callheads.incomingcallscreenactivity.SET_CONTACTNAME";

	public static final String UPDATE_TIMER_BROADCAST = "de.dfki.callheads.incomingcallscreenactivity.UPDATE_TIMER";
	

	public static final int DEFAULT_CALL_WINDOW_ID = 0;
	
	public static String ON_POSTPONE = "on_postpone";
	
	public static final String BUNDLE_INCOMING_NAME = "de.dfki.callheads.INCOMING_NAME";
	
	public static final int BUNDLE_INCOMING_NUMBER_NAME = 1337;
	
	public static final String BUNDLE_TIMER_MIN = "de.dfki.callheads.TIMER_MIN";
	
	public static final String BUNDLE_TIMER_SEC = "de.dfki.callheads.TIMER_SEC";
	
	public static final int STANDARD_POSTPONE_DURATION = 5;
	
	// ~~~ Extras
	public static final String UNKNOWN = "unknown";

	public static final String FIRST_START = "first_start";
	
	public static final String TS_INSTAL = "first_install";

	// ~~~ Various ~~~
	public static final String ALARM = "alarm";

	public static final String SERVICE_FOREGROUND = "start_foreground";

	/**
	 * These are not final, so the start values only hold until other code assigns them.
	 * POSTPONE_IN_SECONDS starts equal to STANDARD_POSTPONE_DURATION.
	 */
	public static int WHICH_UI = 0;
	public static int WHICH_ANIM = 0;
	public static int MOVED_ON = 99;
	public static int POSTPONE_IN_SECONDS = 5;
	public static final int APPS_CHECKED_NUMBER = 10;

	public static boolean MUTE = false;

	// ~~~ callheadlauncher paths ~~~
	public static final String LAUNCHER_NAME = "launcher";
	
	public static final String LAUNCHER_NAME_BIG = "Launcher";
	
	public static final String CALLWINDOW_NUMBER_NAME = "de.dfki.callheads.callwindow_data";
	
	public static final String PREFERENCES_APPEARANCE = "preferences_appearance_list";
	
	public static final String EXTRA_APPEARANCE = "de.dfki.callheads.APPEARANCE";
	
	public static final String EXTRA_LOCKED = "de.dfki.callheads.LOCKED";

	public static boolean MUTE_ON_TOUCH = true;
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	// ~~~ identifier for IntST ~~~
	public static final int HEAD_BUBBLE_ID = 101;
	public static final int RED_ID = 102;
	public static final int GREEN_ID = 103;
	public static final int YELLOW_ID = 104;
	public static final int HEADER_ID = 105;
	// ------------------------------------
	public static Rect RED_TEST;
	public static Rect GREEN_TEST;
	public static Rect YELLOW_TEST;
	
	
	// ~~~ identifiers for the Headset ~~~
	public static final short HEADPHONES_CONNECTED = 1;
	/**
	 * NA is also what updateOrientation returns when the orientation is unknown.
	 */
	public static final int NA = -1;
	public static final short HEADPHONES_UNCONNECTED = 0;
	public static final short BLUETOOTH_CONNECTED = 2;
	
	/**
	 * Maps the configuration orientation to PORTRAIT (0) or LANDSCAPE (1). Undefined or any other
	 * value gives NA (-1); for example, a landscape device yields 1.
	 */
	public static short updateOrientation(Context context) {

		Configuration config = context.getResources().getConfiguration();
		// These int constants can be assigned to a short only because they are final compile-time
		// constants that fit in a short. Making them non-final would break these assignments.
		short orientation = NA;

		switch (config.orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			orientation = PORTRAIT;
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			orientation = LANDSCAPE;
			break;
		case Configuration.ORIENTATION_UNDEFINED:
			break;
		default:
			break;
		}
		return orientation;
	}

	public static final int PORTRAIT = 0;
	public static final int LANDSCAPE = 1;
	
	/**
	 * Starts at (0, 0). Every reader gets the same Point object, so a change to its x or y is seen
	 * everywhere.
	 */
	public static Point DISPLAY_SIZE = new Point();
	
	/**
	 * Starts at 0, the same value as HEADPHONES_UNCONNECTED.
	 */
	protected static short HEADPHONES = 0;
	
	public static boolean FIRST = false;

	/**
	 * With DEBUG false nothing is logged, but callers still build the message string before
	 * calling.
	 */
	public static void printInLog (String TAG, String msg) {
		if (Utils.DEBUG) {
			Log.i(TAG, msg);
		}
	}
	
	/**
	 * Null gives null. Otherwise the characters come back in reverse order, so "0123" becomes
	 * "3210".
	 */
	public static String reverseString (String s) {
        if (s == null) {
            return null;
        }
        else {
            return new StringBuffer(s).reverse().toString();
        }
    }
	/**
	 * The size of the bubble
	 */
	public static Point BUBBLE_SIZE = new Point(260, 260);

	/**
	 * Returns the versionCode of the app, or 0 if it cannot be read.
	 */
	public static synchronized int appVersion(Context context) {
		// Stays 0 if the package lookup throws.
		int appVers = 0;
	    try {
	        PackageManager manager = context.getPackageManager();
	        PackageInfo info = manager.getPackageInfo(
	                context.getPackageName(), 0);
	        appVers = info.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
			// The exception is only printed, and the method then returns the 0 fallback.
			e.printStackTrace();
		}
		return appVers;
	}
	
}
