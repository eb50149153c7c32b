/*
 * Collects the fixed strings, lists and lookup table used across the app: message keys, callback
 * method names, page routes, a URL scheme, a media folder name and supported file extensions.
 * Every member is static. ORIENTATIONS_MAP is filled once, by the static initializer, when the
 * class is first loaded.
 */
package com.evlezo.constants;

import android.content.pm.ActivityInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class Constants {

	public final static String DIALOG_TEXT_KEY = "text";
	public final static String DIALOG_INPUT_KEY = "input";
	public final static String DIALOG_OKAY_BUTTON_KEY = "okayButton";
	public final static String DIALOG_CANCEL_BUTTON_KEY = "cancelButton";
	public final static String DIALOG_NATIVE_CALLBACK_KEY = "nativeCallback";
	public final static String DIALOG_NEGATIVE_NATIVE_RESPONSE_METHOD = "negativeNativeDialogResponse";
	/**
	 * The method name travels under this short key "fn".
	 */
	public final static String METHOD_NAME_KEY = "fn";
	public static final String TEST_MP4_PATH = "https://archive.org"
			+ "/util/Popeye_forPresident/Popeye_forPresident_512kb.mp4";
	public final static String FAIL_REASON_KEY = "reason";
	public final static String DOWNLOADED_BYTES_KEY = "downloaded";
	public final static String TOTAL_BYTES_KEY = "total";
	public final static String TYPE_ID_KEY = "typeId";
	public final static String OBJECT_ID_KEY = "objectId";
	public final static String COURSE_ID_KEY = "courseId";
	/**
	 * This key and PATH_KEY share the value "path", so a map keyed by both keeps only one entry.
	 */
	public final static String DOWNLOADED_FILE_PATH_KEY = "path";
	public final static String DOWNLOADED_FILE_SIZE_KEY = "size";
	public static final String VIDEO_KEY = "video";
	public static final String TYPE_KEY = "type";
	public static final String URL_KEY = "url";
	public static final String PATH_KEY = "path";
	public static final String MEDIA_INSIGHTS_KEY = "mediaInsights";
	public static final String AUDIO_KEY = "audio";
	public static final String INSIGHTS_KEY = "insights";
	public static final String PACKAGE_KEY = "package";
	public static final String REQUEST_CODE_KEY = "requestCode";
	public static final String RESUME_POSITION_KEY = "resumePosition";
    public static final String ZOOM_STATE_KEY = "state";

	/**
	 * Concatenating JAVASCRIPT_CALL_ENDPOINT with a method name gives a dotted call such as
	 * "app.initialize".
	 */
	public static final String METHOD_CALL_SCHEME = "native://";
	public static final String JAVASCRIPT_CALL_ENDPOINT = "app.";
	/**
	 * The leading slash lets this be appended straight to a directory path; a name starting with a
	 * dot is hidden by default on Unix-like file systems.
	 */
	public static final String EXTERNAL_MEDIA_DIR = "/.evlezo";

	public final static String JS_METHOD_DIALOG_RESPONSE = "dialogResponse";
	public final static String JS_METHOD_INITIALIZE = "initialize";
	public final static String JS_METHOD_DOWNLOAD_PROGRESS = "downloadProgress";
	public final static String JS_METHOD_DOWNLOAD_FAILED = "downloadFailed";
	public final static String JS_METHOD_DOWNLOAD_COMPLETED = "downloadCompleted";
	public static final String JS_METHOD_POST_INSIGHTS = "postMediaInsights";
	public static final String JS_METHOD_GO_BACK = "back";

	public static final String JS_METHOD_FACEBOOK_LOGIN_RESPONSE = "facebookLoginResponse";

	/**
	 * Routes start with '#', so they work as URL fragments.
	 */
	public static final String JS_ROUTE_LOGIN = "#login";
	public static final String JS_ROUTE_NOTIFICATIONS = "#notifications";

	public static final String MEMORY_FULL_CODE = "memoryFull";
	public static final String IS_ZOOMED = "isZoomed";

	public static final String INITIAL_SEEKS = "0||as:0";

	/**
	 * Entries keep their leading dot, so a suffix check against a file name must include it;
	 * Arrays.asList gives a fixed-size list where add or remove throws
	 * UnsupportedOperationException.
	 */
	public static final List<String> SUPPORTED_VIDEO_FORMATS = Arrays.asList(
			".mov",
			".mp4",
			".avi",
			".mpeg",
			".wmv",
			".flv",
			".swf"
			);

	public static final List<String>SUPPORTED_AUDIO_FORMATS = Arrays.asList(
			".mp3",
			".wav",
			".wma"
			);

	/**
	 * An unknown name returns null from get, and unboxing that null into an int throws
	 * NullPointerException.
	 */
	public static final HashMap<String, Integer> ORIENTATIONS_MAP = new HashMap<String, Integer>();
	static {
		ORIENTATIONS_MAP.put("portrait", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Sensor landscape allows either landscape direction; "auto" follows the device sensor.
		ORIENTATIONS_MAP.put("landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		ORIENTATIONS_MAP.put("auto", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * The trailing underscore separates this prefix from whatever suffix is appended to form each
	 * stored key.
	 */
	public static final String WAS_PERMISSIONS_DIALOG_SHOWN_PREF = "wasPermissionsDialogShown_";

	/**
	 * Although Zoom is an inner class, its fields are compile-time constants, so Constants.Zoom.ON
	 * is read without any instance.
	 */
	public class Zoom {
		public static final String ON = "on";
		public static final String OFF = "off";
		public static final String DEFAULT = "default";
	}

}
