/*
 * Holds process-wide static state; Splash reads homepageActivityInBG to choose between its
 * one-second logo delay and an immediate start.
 */
package com.evlezo;

import android.app.Application;
import android.content.Context;

public class EvlezoApplication extends Application {
	
	public static Context context;
	
	public static boolean homepageActivityInBG;
	
	private static final String TAG = "WizTag" + EvlezoApplication.class.getSimpleName();
	
}
