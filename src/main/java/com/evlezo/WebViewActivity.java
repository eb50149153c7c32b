package com.evlezo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlezo.media.CustomVideoActivity;
import com.evlezo.parser.ContentURLParser;
import com.evlezo.util.AppLog;
import com.evlezo.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends Activity {

    /**
     * Handed in by onShowCustomView and called in onHideCustomView to tell the WebView that its
     * full-screen view is gone.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private WebView webView;
    private WebSettings mWebViewSettings;
    /**
     * Set to this in onCreate; used as the Context for system services and dialogs and as the
     * object that invokeMethod calls methods on.
     */
    private WebViewActivity mContext = null;
    private String localServerUrl = "http://192.168.1.107";
    /**
     * Fetched in startDownload, so it stays null until the first download; cancelDownload checks
     * for that.
     */
    private DownloadManager mDownloadManager;
    /**
     * True from onCreate; onPageFinished clears it after the first notification route, so that
     * route wipes history once per activity instance.
     */
    private boolean isClearHistory;
    /**
     * Non-null only while a full-screen custom view is shown; onBackPressed tests it to decide
     * whether back should close that view.
     */
    private FrameLayout mCustomViewContainer = null;
    private boolean isLoginWindow;
    private View mCustomView;
    /**
     * One match-parent parameter object, shared by the full-screen container and the custom view
     * placed in it.
     */
    private FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Root layout from activity_home_page; hidden while a custom view fills the screen and put
     * back by onHideCustomView.
     */
    private RelativeLayout mContentView;
    /**
     * Latest poll task; cancelDownload cancels it, and CopyDownloadedFileTask sets it to null when
     * it finishes the latest download.
     */
    private AsyncTask<Object, Void, Integer> mDownloadProgressPollTask;
    /**
     * Id of the most recently enqueued download; tasks compare their own id with it, and it is set
     * to -1 once that download's copy is done.
     */
    private long mDownloadReferenceId;
    /**
     * Parameters from download, held while the permission dialog is up; startDownload reads and
     * then nulls them, so a second startDownload without a new download call does nothing.
     */
    private HashMap<String, String> mDownloadsParamsMap;
    private static final String PREF_FILE = "evlezoPrefs";

    /**
     * Holds one flag per request code under the key "wasPermissionsDialogShown_<code>", e.g.
     * "wasPermissionsDialogShown_1" for downloads.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Raw EXTRA_LEVEL from the latest battery broadcast, 0 if the extra is missing; compared with
     * 20 without dividing by the scale.
     */
    private int mBatteryLevel;
    private static final int DOWNLOAD_REQUEST_CODE = 1;
    /**
     * Written by the poll task on failure ("memoryFull" for insufficient space, otherwise null)
     * and by CopyDownloadedFileTask (null); read by thingsToDoAfterDownloadFails.
     */
    private String downloadFailureReason;

    /**
     * Permissions still missing, recorded by initiatePermissionWorkflow and passed to
     * requestPermissions later by letUserGrantPermissions.
     */
    private String mPermissions[];
    /**
     * Loaded from preferences for the current request code; chooses between asking the system
     * ("Ok") and opening app settings ("Settings").
     */
    private boolean wasPermissionsDialogShown;

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else, because setupWebView, the receivers and every reflected
        // call go through mContext.
        mContext = this;
        isClearHistory = true;
        setContentView(R.layout.activity_home_page);
        // The battery broadcast is sticky, so batteryInfoReceiver gets the current level at once;
        // the connectivity receiver checks webView for null because it can fire before webView is
        // assigned.
        registerReceiver(connectionChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mSharedPreferences = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        webView = findViewById(R.id.webView1);
        webView.setBackgroundColor(Color.TRANSPARENT);
        mContentView = findViewById(R.id.activity_main);
        setupWebView();
        webView.loadUrl("file:///android_asset/index.html");
    }

    private void setupWebView() {
        /**
         * Setup the webview client to call native when coming across a url containing native://
         */
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebViewSettings = webView.getSettings();
        mWebViewSettings.setJavaScriptEnabled(true);
        mWebViewSettings.setUseWideViewPort(true);
        mWebViewSettings.setLoadWithOverviewMode(true);
        // With multiple windows supported, window.open and target=_blank reach onCreateWindow in
        // mWebChromeClient instead of loading in place.
        mWebViewSettings.setSupportMultipleWindows(true);
        mWebViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebViewSettings.setLoadsImagesAutomatically(true);
        mWebViewSettings.setDomStorageEnabled(true);
        mWebViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebViewSettings.setSaveFormData(true);
        mWebViewSettings.setAllowFileAccess(true);
        mWebViewSettings.setAllowContentAccess(true);
        mWebViewSettings.setAllowFileAccessFromFileURLs(true);
        mWebViewSettings.setAllowUniversalAccessFromFileURLs(true);
        mWebViewSettings.setAppCacheEnabled(true);
        mWebViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebViewSettings.setLoadsImagesAutomatically(true);
        mWebViewSettings.setBuiltInZoomControls(true);
        mWebViewSettings.setSupportZoom(true);
        mWebViewSettings.setDisplayZoomControls(false);
        mWebViewSettings.setDatabaseEnabled(true);
        // Web SQL databases go to the app-private "databases" folder.
        mWebViewSettings.setDatabasePath(getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        WebView.setWebContentsDebuggingEnabled(false);

        // mWebViewClient routes every navigation, mWebChromeClient handles new windows and
        // full-screen views.
        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(mWebChromeClient);
    }

    private void callMethodViaReflection(String url) {
        /**
         * Get the parameters from the given url of native call first.
         * Second invoke the matching function name via reflection.
         */
        HashMap<String, String> mappedParameters = ContentURLParser.getMappedParameters(url);
        String fnName = mappedParameters.get("fn");
        invokeMethod(fnName, mappedParameters);
    }


    protected void invokeMethod(String fnName, HashMap<String, String> params) {
        //Class with function statements
        Class<? extends WebViewActivity> classIns = mContext.getClass();

        //Method with required parameters
        Method method;

        try {
            // Lookup runs on mContext.getClass(), so public methods of a subclass are also
            // reachable by name.
            method = classIns.getMethod(fnName, params.getClass());
            method.invoke(mContext, params);

        } catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            // Unknown names, wrong signatures and exceptions thrown inside the called method
            // (wrapped in InvocationTargetException) are all only printed, so a bad native call
            // does nothing.
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // A JSON string in the "mediaInsights" extra is passed to the page as
        // app.postMediaInsights(json); a string that isn't valid JSON is only printed.
        if (intent != null && intent.hasExtra("mediaInsights")) {
            String mediaInsightsJson = intent.getStringExtra("mediaInsights");
            JSONObject postInsightData;
            try {
                postInsightData = new JSONObject(mediaInsightsJson);
                relayMethodToJavaScript("postMediaInsights", postInsightData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Clearing the intent stops the same insights from being sent again on the next
            // resume.
            setIntent(null);
        }
    }

    @Keep
    public String getClipboardText(HashMap<String, String> params) {
        String clipContent = "";
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = null;
        if (clipboard != null) {
            clip = clipboard.getPrimaryClip();
        }
        if (clip != null) {
            ClipData.Item item = clip.getItemAt(0);
            if (item != null) {
                String pasteData = item.coerceToText(mContext).toString();
                // don't paste if it has spaces
                if (!pasteData.contains(" ") && pasteData.length() <= 500) {
                    clipContent = pasteData;
                }
            }
        }
        return clipContent;
    }

    @Override
    protected void onStop() {
        // Static flag on EvlezoApplication marking this activity as backgrounded; onDestroy resets
        // it to false.
        EvlezoApplication.homepageActivityInBG = true;
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (mCustomViewContainer != null) {
            mWebChromeClient.onHideCustomView();
            return;
        } else if (webView != null) {
            String currentUrl = webView.getUrl();
            if (null != currentUrl && !(currentUrl.endsWith("#notifications") || currentUrl.endsWith("#login")) && webView.canGoBack()) {
                // The WebView is never moved back natively here; the page decides what back means.
                relayMethodToJavaScript("back", null);
                return;
            }
        }
        // Minimizing keeps this activity alive instead of finishing it as the default back
        // handling would.
        minimizeApp();
    }

    private void minimizeApp() {
        // Starting the home screen as a new task puts this task in the background without
        // destroying it.
        Intent launcherActivityIntent = new Intent(Intent.ACTION_MAIN);
        launcherActivityIntent.addCategory(Intent.CATEGORY_HOME);
        launcherActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launcherActivityIntent);
    }

    @Override
    protected void onDestroy() {
        // The catch covers unregistering a receiver that is not registered, which throws
        // IllegalArgumentException.
        try {
            if (batteryInfoReceiver != null) {
                unregisterReceiver(batteryInfoReceiver);
            }
            if (connectionChangeReceiver != null) {
                unregisterReceiver(connectionChangeReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        EvlezoApplication.homepageActivityInBG = false;
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        File evlezoRoot = new File(Environment
                .getExternalStorageDirectory().toString() + "/.evlezo");

        if (evlezoRoot.exists()) {
            Utility.deleteAtPath(evlezoRoot.getAbsolutePath());
        }

    }

    @Keep
    public void playMedia(HashMap<String, String> params) {

        String mediaType = "";
        if (params.containsKey("type")) {
            mediaType = params.get("type");
        }

        if (params.containsKey("path")) {
            String path = params.get("path");
            if (path != null) {
                if (path.contains("?")) {
                    String[] afterSplit = path.split("\\?");
                    if (afterSplit != null && afterSplit.length > 0) {
                        path = afterSplit[0];
                    }
                }

                // The prefix "http" matches both http and https, so remote media is streamed by
                // URL and only other paths count as local files.
                if (path.startsWith("http")) {
                    playWithCustomPlayer(path, mediaType);
                } else {
                    try {
                        // Local paths arrive URL-encoded, e.g. "%2Fsdcard%2Fa.mp4" decodes to
                        // "/sdcard/a.mp4".
                        path = URLDecoder.decode(path, "UTF-8");

                        File mediaFile = new File(path);
                        // A local file plays only if it exists and free external memory exceeds
                        // its size; otherwise the user sees a toast and nothing starts.
                        if (mediaFile.exists()
                                && Utility.getAvailableExternalMemorySize() > mediaFile.length()) {
                            // Local files are handed over as FileProvider content URIs rather than
                            // plain paths.
                            playWithCustomPlayer(
                                    getMediaURI(path),
                                    mediaType);
                        } else {
                            Toast.makeText(
                                    mContext,
                                    "Sorry! Unable to play this one..",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void playWithCustomPlayer(String videoPath, String mediaType) {

        AppLog.v("path : " + videoPath);
        // CustomVideoActivity gets the path or URI and the media type as the "path" and "type"
        // extras.
        Intent playVideoIntent = new Intent(getApplicationContext(),
                CustomVideoActivity.class);
        playVideoIntent.putExtra("path", videoPath);
        playVideoIntent.putExtra("type", mediaType);
        startActivity(playVideoIntent);
        // to remove the animation
        overridePendingTransition(0, 0);
    }

    private String getMediaURI(String path) {
        File videoFile = new File(path);
        // FileProvider throws IllegalArgumentException when the file lies outside the roots
        // configured for the provider_authorities authority.
        return FileProvider.getUriForFile(mContext, getResources().getString(R.string.provider_authorities), videoFile).toString();
    }

    @Keep
    public void logout(HashMap<String, String> params) {
        clearWebViewData();
        reloadView(null);
    }

    private void clearWebViewData() {
        // true also deletes the disk cache, not only memory.
        webView.clearCache(true);

        WebStorage webStorage = WebStorage.getInstance();
        webStorage.deleteAllData();
        clearCookies(mContext);
    }

    /**
     * From API 22 cookies are removed asynchronously and flushed to disk; older versions do the
     * same work through a CookieSyncManager sync cycle.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Passing a null receiver returns the current sticky battery intent without registering
     * anything. Example: level 15 while discharging gives true, level 15 while charging gives
     * false; a full battery counts as not charging.
     */
    private boolean isBatteryInsufficient() {
        Intent batteryIntent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = -1;
        if (batteryIntent != null) {
            status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        }
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        return mBatteryLevel < 20 && !isCharging;
    }

    /**
     * Opens any URL in whatever app handles ACTION_VIEW; if none exists the exception is only
     * printed.
     */
    public void simplyViewURI(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void relayMethodToJavaScript(String fnName, JSONObject params) {
        // Builds e.g. "app.back()" or "app.initialize({...})"; JSON text is a valid JavaScript
        // object literal, so params need no further quoting.
        fnName = "app." + fnName + "(" + (params != null ? params.toString() : "") + ")";
        AppLog.d("urlCall : " + fnName);
        // evaluateJavascript has to be called on the UI thread, which is why the poll task posts
        // its calls with runOnUiThread.
        webView.evaluateJavascript(fnName, null);
    }

    public void relayParamToJavaScript(String param, String value) {
        // The value is inserted as raw script, e.g. "app.isZoomed=false"; a string value would
        // need its own quotes from the caller.
        param = "app." + param + "=" + value;
        webView.evaluateJavascript(param, null);
    }

    @Keep
    public void delete(HashMap<String, String> params) {
        List<File> dirTobeDeleted = new ArrayList<>();

        if (params.size() <= 1) { //there is always a fn
            dirTobeDeleted.add(Utility.getInternalDirectory(mContext));
            dirTobeDeleted.add(Utility.getTempDirectory(mContext));
        } else {
            String courseId = params.get("courseId");
            String typeId = params.get("typeId");
            String objectId = params.get("objectId");
            File courseDir = Utility.getInternalDirectory(mContext);
            File targetDir = Utility.getDirectoryStructure(courseDir, courseId, typeId, objectId);
            dirTobeDeleted.add(targetDir);
        }
        for (File dir : dirTobeDeleted) {
            Utility.deleteRecursively(dir);
        }
    }

    /**
     * Call this function as callback method via native call to start Virtual classroom
     *
     * @param params url and optional package in params
     */
    @Keep
    public void invoke(HashMap<String, String> params) {
        // Tries to open the URL in an external app; if none handles it, launches the given package
        // or, without one, offers the virtual classroom store page in a confirmation dialog.
        String path = params.get("url");
        AppLog.d(path);
        try {
            invokeURL(path);
        } catch (ActivityNotFoundException ex) {
            try {
                if (params.containsKey("package")) {
                    launchApp(params.get("package"));
                } else {
                    redirectToPlayStore(URLEncoder.encode(getResources().getString(R.string.vc_app_on_play_store), "UTF-8"), "You need the Virtual Classroom app to launch this class.");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Invoke the URL in the form of Intent
     *
     * @param path URL to be invoked
     */
    private void invokeURL(String path) throws ActivityNotFoundException {
        // ActivityNotFoundException is not caught here; invoke relies on it to pick its fallback.
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(path));
        startActivity(webIntent);
    }

    /**
     * Opens the App directly and upon not able to do so will redirect to Play store site.
     *
     * @param packageName package name of the App to be opened
     */
    private void launchApp(@NonNull String packageName) throws UnsupportedEncodingException {

        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity; then its store page is opened with no confirmation dialog.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            startActivity(intent);
        } else {
            String vcAppPlayStoreLink = "https://play.google.com/store/apps/details?id=" + packageName;
            vcAppPlayStoreLink = URLEncoder.encode(vcAppPlayStoreLink, "UTF-8");
            redirectToPlayStore(vcAppPlayStoreLink, null);
        }
    }

    /**
     * Redirects the user to the given Play Store URL. When the optional message is given, an Alert Dialog asks for user confirmation first.
     *
     * @param url     Play Store URL for the App
     * @param message Optional parameter
     */
    private void redirectToPlayStore(@NonNull String url, @Nullable String message) {
        String urlCall = "native://url=" + url + "&fn=invoke";
        if (message != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("text", message);
            params.put("input", "false");
            params.put("okayButton", "Install");
            params.put("cancelButton", "Cancel");
            params.put("nativeCallback", urlCall);
            showDialog(params);
        } else {
            this.callMethodViaReflection(urlCall);
        }
    }

    /**
     * Initiates the Permission work flow for the Permissions.
     *
     * @param requestCode unique id/code to identify the Permission group
     * @param message     Message to be displayed if user has denied the permission to allow the user to take action accordingly.
     * @param permissions permissions string array
     */
    private void initiatePermissionWorkflow(int requestCode, String message, String... permissions) {
        // When every permission is granted, downloads start right away; other request codes do
        // nothing in that case.
        String[] permissionsNotGranted = scanPermissions(permissions);
        if (permissionsNotGranted.length > 0) {
            mPermissions = permissionsNotGranted;
            // The flag is per request code, so each permission group has its own first-time state.
            wasPermissionsDialogShown = mSharedPreferences.getBoolean("wasPermissionsDialogShown_" + requestCode, false);
            showExplanationDialog(requestCode, message);
        } else {
            if (requestCode == DOWNLOAD_REQUEST_CODE) {
                startDownload();
            }
        }

    }

    /**
     * Scans the permissions and returns the ones not granted
     *
     * @param permissions permissions to be scaned for
     * @return Permissions not granted.
     */
    private String[] scanPermissions(String... permissions) {
        // Empty input returns an empty array; e.g. a granted WRITE_EXTERNAL_STORAGE also gives an
        // empty array, a denied one gives that single permission.
        String permissionNotGranted[] = new String[0];
        if (permissions.length > 0) {
            List<String> notGrantedPermissions = new ArrayList<>();
            for (String permission : permissions) {
                int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    notGrantedPermissions.add(permission);
                }
            }
            permissionNotGranted = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);
        }
        return permissionNotGranted;
    }

    /**
     * Give the user an explanation about the permissions asked for and the implication of denying those.
     *
     * @param requestCode Request code/id for identifying the group of permissions
     * @param message     Message to be displayed on the dialog box.
     */
    private void showExplanationDialog(int requestCode, String message) {
        String positiveButtonText;
        // "Ok" before the system permission dialog has ever been shown for this code, "Settings"
        // afterwards.
        positiveButtonText = wasPermissionsDialogShown ? "Settings" : "Ok";
        String positiveCallbackFunctionName = "native://requestCode=" + requestCode + "&fn=letUserGrantPermissions";
        HashMap<String, String> params = new HashMap<>();
        params.put("text", message);
        params.put("input", "false");
        params.put("okayButton", positiveButtonText);
        params.put("cancelButton", "Cancel");
        params.put("nativeCallback", positiveCallbackFunctionName);
        params.put("negativeNativeDialogResponse", "native://fn=cancelDownloadDueToNoPermissions");
        showDialog(params);

    }

    @Keep
    public void letUserGrantPermissions(HashMap<String, String> params) {
        int requestCode = Integer.parseInt(params.get("requestCode"));
        if (!wasPermissionsDialogShown) {
            ActivityCompat.requestPermissions(this, mPermissions, requestCode);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("wasPermissionsDialogShown_" + requestCode, true);
            editor.apply();
        } else {
            cancelDownloadDueToNoPermissions(null);
            showAppSettings();
        }
    }

    //This method shows the settings available for the Application.
    public void showAppSettings() {

        if (null == mContext)
            return;

        // start new activity to display extended information
        Intent appSettingsPage = new Intent();
        appSettingsPage.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsPage.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI selects this app's own details page.
        appSettingsPage.setData(Uri.parse("package:" + mContext.getPackageName()));

        appSettingsPage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // the recents list.
        appSettingsPage.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appSettingsPage.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        mContext.startActivity(appSettingsPage);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == DOWNLOAD_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else {
                cancelDownloadDueToNoPermissions(null);
            }
        }
    }


    @Keep
    public void cancelDownloadDueToNoPermissions(HashMap<String, String> params) {
        JSONObject downloadFailureJSON = new JSONObject();
        try {
            downloadFailureJSON.put("reason", "permissionNotGranted");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        relayMethodToJavaScript("downloadFailed", downloadFailureJSON);
        cancelDownload(null);
    }

    @Keep
    public void download(HashMap<String, String> params) {
        mDownloadsParamsMap = params;
        initiatePermissionWorkflow(DOWNLOAD_REQUEST_CODE, "Please permit us to use your storage for downloading content", Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void startDownload() {
        if (mDownloadsParamsMap != null) {

            // Both this folder and the DownloadManager destination below name ".Evlezo_Temp" in
            // the app's external files directory; the other methods rebuild that same path to find
            // the file.
            File mediaDirectory = new File(getExternalFilesDir(null), "/.Evlezo_Temp/");
            Utility.createNoMediaFile(mediaDirectory);

            String courseId = mDownloadsParamsMap.get("courseId");
            String typeId = mDownloadsParamsMap.get("typeId");
            String objectId = mDownloadsParamsMap.get("objectId");
            String downloadUrl = mDownloadsParamsMap.get("path");
            String filename = URLUtil.guessFileName(downloadUrl, null, null);
            // Cleared before enqueueing, so the same parameters cannot start a second download.
            mDownloadsParamsMap = null;
            mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription("Downloading objectId " + objectId);
            request.setVisibleInDownloadsUi(false);
            request.setDestinationInExternalFilesDir(mContext, "/.Evlezo_Temp/", filename);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            // DownloadManager.remove on this id later cancels the download and deletes its file.
            mDownloadReferenceId = mDownloadManager.enqueue(request);

            // PollDownloadProgressTask reads its arguments by position: manager, id, file name,
            // then the three folder parts.
            mDownloadProgressPollTask = new PollDownloadProgressTask().execute(mDownloadManager, mDownloadReferenceId, filename, courseId, typeId, objectId);
        }
    }

    /**
     * Notifies the JavaScipt with download failure cause and perform a simple
     * task to delete the downloaded file.
     *
     * @param filename   name of the file downloaded
     * @param downloadId the DownloadManager id of the failed download
     */
    private void thingsToDoAfterDownloadFails(String filename, long downloadId) {

        // With a null reason JSONObject.put removes the key, so the page gets
        // app.downloadFailed({}); "memoryFull" is the only reason code set by the poll task.
        final JSONObject download_failureJSON = new JSONObject();
        try {
            download_failureJSON.put("reason", downloadFailureReason);
            relayMethodToJavaScript("downloadFailed", download_failureJSON);
            final File extFiles = this.mContext.getExternalFilesDir(null);
            final File downloadedFile = new File(extFiles.getAbsolutePath() + "/.Evlezo_Temp/" + filename);
            final Runnable deleteRunnable = new Runnable() {
                public void run() {
                    /* delete the downloaded file */
                    if (downloadedFile.exists()) {
                        Utility.deleteRecursively(downloadedFile);
                    }
                }
            };
            // run() is called directly, so the temp file is deleted on the calling thread before
            // the download entry is removed.
            deleteRunnable.run();
            // Removes only this download; a later one may have taken mDownloadReferenceId.
            mDownloadManager.remove(downloadId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Keep
    public void cancelDownload(HashMap<String, String> params) {
        if (mDownloadProgressPollTask != null) {
            mDownloadProgressPollTask.cancel(true);
        }
        if (mDownloadManager != null) {
            // Removes the most recent download, whose partial file DownloadManager deletes as
            // well.
            mDownloadManager.remove(mDownloadReferenceId);
        }
    }

    @Keep
    public void openExternalLink(HashMap<String, String> params) {
        simplyViewURI(params.get("path"));
    }

    @Keep
    public void reloadView(HashMap<String, String> params) {
        if (webView != null) {
            webView.reload();
        }
    }

    @Keep
    public void zoom(HashMap<String, String> params) {
        String param = params.get("state");
        if (param.equals("on")) {
            mWebViewSettings.setBuiltInZoomControls(true);
        } else if (param.equals("default")) {
            zoomOut();
        } else if (param.equals("off")) {
            mWebViewSettings.setBuiltInZoomControls(false);
            zoomOut();
        }
    }

    private void zoomOut() {
        int iterations = 0;
        // At most 10 zoomOut calls (iterations 0 to 9 pass the test), stopping early once zoomOut
        // returns false at the minimum scale.
        while (iterations++ < 10) {
            if (!webView.zoomOut()) {
                break;
            }
        }
    }

    private void dial(String url) {
        // ACTION_DIAL only opens the dialer with the number filled in; no call is placed.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Keep
    public void showDialog(HashMap<String, String> params) {
        String message = params.get("text");
        String positiveText = params.get("okayButton");
        String negativeText = params.get("cancelButton");
        String input = params.get("input");
        // Without a native callback the positive button answers the page through
        // app.dialogResponse.
        final String positiveCallbackFunctionName = params.containsKey("nativeCallback") ? params.get("nativeCallback") : "dialogResponse";
        final String negativeCallbackFunctionName = params.containsKey("negativeNativeDialogResponse") ? params.get("negativeNativeDialogResponse") : "";

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = null;
        if (input.equals(Boolean.TRUE.toString())) {
            alertLayout = inflater.inflate(R.layout.prompt_layout, null);
            EditText editTextTV = alertLayout.findViewById(R.id.editText);
            // The field is prefilled with clipboard text, which getClipboardText limits to one
            // word of at most 500 characters.
            String content = getClipboardText(null);
            editTextTV.setText(content);
            builder.setView(alertLayout);
        }
        // Not cancelable, so only the two buttons close it and back or outside taps never skip a
        // callback.
        builder.setCancelable(false);

        AlertDialog alertDialog = builder.create();

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                JSONObject json = new JSONObject();
                if (input.equals(Boolean.TRUE.toString())) {
                    Dialog dialog = (Dialog) dialogInterface;
                    // findViewById on the dialog finds the EditText of the inflated prompt layout.
                    String editText = ((EditText) dialog.findViewById(R.id.editText)).getText().toString();
                    try {
                        json.put("input", editText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Page callback gets {"input":"..."} for an input dialog and {} otherwise; a
                // native callback is run through reflection and gets only its URL's parameters.
                if (positiveCallbackFunctionName.equals("dialogResponse")) {
                    relayMethodToJavaScript(positiveCallbackFunctionName, json);

                } else {
                    callMethodViaReflection(positiveCallbackFunctionName);
                }
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // The negative button calls native code only when the caller supplied a non-empty
                // negative URL; otherwise it just closes the dialog.
                if (!negativeCallbackFunctionName.isEmpty() && params.containsKey("negativeNativeDialogResponse")) {
                    callMethodViaReflection(negativeCallbackFunctionName);
                }
            }
        });
        alertDialog.setMessage(message);
        alertDialog.show();
    }

    @Keep
    public void initializeView(HashMap<String, String> params) {
        sendKeyData();
    }


    /**
     * Sends schema, version, statusBarSize, vcSchema and country; the relay sits outside the try,
     * so after an exception the page still gets the keys added up to that point.
     */
    private void sendKeyData() {
        JSONObject json = new JSONObject();
        PackageInfo pInfo;
        try {
            json.put("schema", getResources().getString(R.string.app_invoke_schema));
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            json.put("version", pInfo.versionName);
            json.put("statusBarSize", getStatusBarHeight());
            json.put("vcSchema", getVCInvocationSchema());
            json.put("country", Utility.getCountry(this).toLowerCase());

        } catch (JSONException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        relayMethodToJavaScript("initialize", json);
    }

    /**
     * Looks up the platform "status_bar_height" dimension and converts it to dp, or returns 0 when
     * the resource is missing; e.g. 63 px at density 2.625 gives 24.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelOffset(resourceId);
        }
        result = pixelToDp(result);
        return result;
    }

    private int pixelToDp(float pixels) {
        Resources r = mContext.getResources();
        float dp = pixels / r.getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest whole dp, e.g. 50 px at density 3.0
        // is 16.67 dp and becomes 17.
        return (int) (dp + 0.5f);
    }

    private String getVCInvocationSchema() {
        String vcInvocationSchema = getVCBundleId();
        // Dots are removed from the bundle id, e.g. "org.example.app" becomes "orgexampleapp".
        vcInvocationSchema = vcInvocationSchema.replace(".", "");
        return vcInvocationSchema;
    }

    private String getVCBundleId() {
        // The store link string is parsed for its "id" parameter; "" when there is none.
        HashMap<String, String> vcMappedParameters = ContentURLParser.getMappedParameters(getResources().getString(R.string.vc_app_on_play_store));
        String vcBundleId = "";
        if (vcMappedParameters.containsKey("id")) {
            vcBundleId = vcMappedParameters.get("id");
        }
        // A regular expression anchored at the start; its unescaped dot matches any character
        // after "air".
        vcBundleId = vcBundleId.replaceAll("^air.", "");
        return vcBundleId;
    }

    private BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != webView) {
                // setNetworkAvailable updates navigator.onLine in the page and fires its online
                // and offline events.
                webView.setNetworkAvailable(Utility.isNetworkAvailable(context));
            }
        }
    };

    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Level defaults to 0 when the extra is missing.
            mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
    };

    /**
     * Runs one download's polling on a background thread and, on the UI thread, starts the copy or
     * the failure handling.
     */
    @SuppressLint("StaticFieldLeak")
    private class PollDownloadProgressTask extends AsyncTask<Object, Void, Integer> {

        String fileName;
        String[] dirStructure;
        String actualFileName;
        long downloadId;

        @Override
        protected Integer doInBackground(Object... params) {

            final DownloadManager mDownloadManager = (DownloadManager) params[0];
            downloadId = (long) params[1];
            fileName = (String) params[2];
            // Arguments from index 3 on are the course, type and object ids, copied into a String
            // array for getDirectoryStructure.
            final Object[] rest = Arrays.copyOfRange(params, 3, params.length);
            dirStructure = Arrays.copyOf(rest, rest.length, String[].class);
            boolean downloading = true;

            int previousCountOfDownloadedBytes = 0;

            while (true) {

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                Cursor cursor = mDownloadManager.query(query);
                // Each pass queries the single row of this download id and closes the cursor
                // before sleeping.
                cursor.moveToFirst();

                final int bytesDownloadedInThisLoop = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                final int bytesTotal = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                int status = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_REASON));
                actualFileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                cursor.close();

                // Total size stays non-positive until DownloadManager knows it, so no progress is
                // sent then; a new value is sent only when the byte count changed, e.g. 0, 1024,
                // 1024 sends 1024 once.
                if (bytesTotal > 0) {
                    if (bytesDownloadedInThisLoop != previousCountOfDownloadedBytes) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject downloadJSON = new JSONObject();

                                    downloadJSON.put("downloaded", bytesDownloadedInThisLoop);
                                    downloadJSON.put("total", bytesTotal);
                                    relayMethodToJavaScript("downloadProgress", downloadJSON);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

                // Remembered after the check, so the next pass compares against this count.
                previousCountOfDownloadedBytes = bytesDownloadedInThisLoop;

                try {
                    // 500 ms between queries; the status acted on below was read before the sleep.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // cancelDownload interrupts the sleep; the removed download has no row left to read.
                    return null;
                }

                // Paused, pending and running keep polling; success, failure and any other status
                // end the loop.
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:

                    case DownloadManager.STATUS_PENDING:

                    case DownloadManager.STATUS_RUNNING:
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        downloading = false;
                        break;
                    case DownloadManager.STATUS_FAILED:
                        // Only insufficient space maps to a reason code; every other failure
                        // leaves the reason null.
                        downloadFailureReason = reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ? "memoryFull" : null;
                        downloading = false;
                        break;
                    default:
                        downloading = false;
                        break;
                }
                if (!downloading) {
                    return status;
                }
            }
        }


        @Override
        protected void onPostExecute(Integer status) {

            if (status == DownloadManager.STATUS_FAILED) {
                thingsToDoAfterDownloadFails(fileName, downloadId);
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                File targetDir = Utility.getDirectoryStructure(Utility.getInternalDirectory(mContext), dirStructure);

                File mediaFile = new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/.Evlezo_Temp/" + fileName);

                if (mediaFile.exists()) {
                    new CopyDownloadedFileTask(downloadId).execute(mediaFile.getAbsolutePath(), targetDir.getAbsolutePath());
                }
            }
            super.onPostExecute(status);
        }


    }


    /**
     * Copies one finished download into its target folder and reports completion to the page; it
     * carries the id of its own download, not the latest one.
     */
    @SuppressLint("StaticFieldLeak")
    private class CopyDownloadedFileTask extends AsyncTask<String, Void, String> {

        String sourcePath;
        final long downloadId;

        CopyDownloadedFileTask(long downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        protected String doInBackground(String... params) {
            sourcePath = params[0];
            String targetPath = params[1];
            // The copy runs off the UI thread; a null result means it failed.
            return Utility.copyFile(sourcePath, targetPath);
        }

        @Override
        protected void onPostExecute(String destinationPath) {
            if (destinationPath == null) {
                // copyFile failed, e.g. with no room left, so the page is told of a failure.
                downloadFailureReason = null;
                // The temp file is found again by the source file's name inside .Evlezo_Temp.
                thingsToDoAfterDownloadFails(new File(sourcePath).getName(), downloadId);
                return;
            }
            File file = new File(destinationPath);
            // Size is read from the copied file, so the page gets the size of the file it will
            // use.
            final long copiedFileSize = file.length();

            // Deletes the whole .Evlezo_Temp folder, not just this file, on its own thread.
            final Runnable deleteRunnable = new Runnable() {
                public void run() {
                    /* delete the temporary download folder */
                    File mediaRootFile = mContext.getExternalFilesDir(null);
                    File mediaDir = new File(mediaRootFile + "/.Evlezo_Temp/");
                    if (mediaDir.exists()) {
                        Utility.deleteRecursively(mediaDir);
                    }
                }
            };

            // A later download still running keeps its file in the temporary folder.
            if (downloadId == mDownloadReferenceId)
                new Thread(deleteRunnable).start();

            // The page gets app.downloadCompleted({"path":...,"size":...}).
            JSONObject downloadJSON = new JSONObject();
            try {
                downloadJSON.put("path", destinationPath);
                downloadJSON.put("size", copiedFileSize);
                relayMethodToJavaScript("downloadCompleted", downloadJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // In finally, so the DownloadManager entry and its temp file go away even if
                // building the JSON failed.
                mDownloadManager.remove(downloadId);
                // Only the latest download resets the shared state; an older one finishing leaves
                // the newer download's task and id alone.
                if (downloadId == mDownloadReferenceId) {
                    mDownloadProgressPollTask = null;
                    mDownloadReferenceId = -1;
                }
            }

            super.onPostExecute(destinationPath);
        }
    }

    /**
     * Hands out pop-up windows and swaps full-screen video in and out of the activity's content.
     */
    public WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // A new window gets a fresh WebView that is never attached to a layout; its first
            // navigation is caught and opened in an external app, so pop-ups never show inside the
            // app.
            WebView newWebView = new WebView(view.getContext());
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    simplyViewURI(url);
                    return true;
                }
            });
            // The new WebView reaches the page through the transport in resultMsg, and
            // sendToTarget completes window creation.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(WebViewActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            // Full-screen video is forced to landscape and replaces the whole content view with a
            // black container.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null)
                return;
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mCustomViewContainer = null;
            // The WebView is told the view is gone only after it has been detached from the
            // container.
            mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility(View.VISIBLE);
            setContentView(mContentView);
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppLog.i("url overloading for: " + url);
            if (url.startsWith("tel:")) {
                dial(url);
            } else if (url.startsWith("native://")) {
                // Only the app's own page, from the assets or the local server, may call native code.
                String page = view.getUrl();
                if (page != null && (page.startsWith("file:///android_asset/") || page.startsWith(localServerUrl)))
                    callMethodViaReflection(url);
            } else if (url.startsWith(localServerUrl)) {
                return false;
            } else {
                simplyViewURI(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url != null) {
                String[] splitUrlArr = url.split("#/");
                if (splitUrlArr != null) {
                    if (splitUrlArr.length >= 2) {
                        if (splitUrlArr[1].equals("login")) {
                            isLoginWindow = true;
                            webView.clearHistory();
                        } else if (splitUrlArr[1].equals("notification")) {
                            if (isClearHistory) {
                                isLoginWindow = false;
                                webView.clearHistory();
                                isClearHistory = false;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onScaleChanged(WebView wv, float oldScale, float newScale) {
            if (webView != null) {
                if (!webView.canScrollHorizontally(-1) && !webView.canScrollHorizontally(1) && !webView.canScrollVertically(-1) && !webView.canScrollVertically(1)) {
                    relayParamToJavaScript("isZoomed", Boolean.FALSE.toString());

                } else {
                    relayParamToJavaScript("isZoomed", Boolean.TRUE.toString());

                }
            }
        }
    };


}
