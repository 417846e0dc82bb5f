package de.dfki.callheads;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static callers that have no Context of their own.
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
