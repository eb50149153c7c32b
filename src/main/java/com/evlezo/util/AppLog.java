package com.evlezo.util;

/**
 * Log class added for the debugging app.
 */
public class AppLog {
    /**
     * Final static attribute added for appending the app specific debugging tag.
     */
    public static final String APP_PRE_TAG = "WizTag";

    /**
     * Final static attribute added for the app specific debugging tag.
     */
    public static final String APP_DEBUG_TAG = "Log_now";

    /**
     * Every logging method is an empty body, so messages passed here are discarded.
     */
    public static void d(String message){

    }

    public static void v(String message){

    }

    public static void e(String message){

    }

    public static void i(String message){

    }
}
