/*
 * Drives WebViewActivity as its page would, and checks what the app answers: scripts evaluated
 * back into the page, intents started, dialogs shown and web view settings changed. Most tests go
 * through the harness's page(). Some call the web view client or chrome client directly
 * (onScaleChanged, onCreateWindow, onShowCustomView, onPageFinished), or an activity method such
 * as getClipboardText or onBackPressed. NetworkWebView is the web view's shadow for every test
 * here, so the value the app passes to setNetworkAvailable can be read back.
 */
package com.evlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.evlezo.parser.ContentURLParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewActivityTest.NetworkWebView.class)
public class WebViewActivityTest extends WebPageHarness {

    /** The host's web view, which also keeps what the app says of the network. */
    @Implements(WebView.class)
    public static class NetworkWebView extends ShadowWebView {
        /**
         * Boxed, so it stays null until the app first calls setNetworkAvailable.
         */
        Boolean networkAvailable;

        @Implementation
        protected void setNetworkAvailable(boolean available) {
            networkAvailable = available;
        }
    }

    @Test
    public void initializeViewSendsKeyData() throws Exception {
        // The SIM country code in is reported to the page as india.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        page("native://fn=initializeView");
        String call = script();
        assertTrue(call, call.startsWith("app.initialize("));
        // Keeps only the JSON argument between app.initialize( and the closing parenthesis.
        JSONObject json = new JSONObject(call.substring("app.initialize(".length(), call.length() - 1));
        assertEquals("evlezo", json.getString("schema"));
        assertEquals("3.1.6", json.getString("version"));
        assertTrue(json.getInt("statusBarSize") > 0);
        assertEquals("comexamplevirtualclassroom", json.getString("vcSchema"));
        assertEquals("india", json.getString("country"));
    }

    @Test
    public void showDialogPrefillsInputFromClipboardAndAnswersThePageOrNative() {
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "AB12-CD"));
        page("native://fn=showDialog&text=Code%3F&okayButton=Join&cancelButton=Cancel&input=true");
        EditText input = dialog().findViewById(R.id.editText);
        // The input starts out filled with the clipboard text.
        assertEquals("AB12-CD", input.getText().toString());
        input.setText("XY9");
        // Ok with input answers the page with whatever the field holds.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("app.dialogResponse({\"input\":\"XY9\"})", script());

        // With nativeCallback, the positive button runs that native call, here reloadView, instead
        // of answering the page, so the last script is still the earlier answer.
        page("native://fn=showDialog&text=Reload%3F&okayButton=Yes&cancelButton=No&input=false"
                + "&nativeCallback=native%3A%2F%2Ffn%3DreloadView"
                + "&negativeNativeDialogResponse=native%3A%2F%2Ffn%3DcancelDownloadDueToNoPermissions");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals("app.dialogResponse({\"input\":\"XY9\"})", script());
    }

    @Test
    public void clipboardTextIsTakenOnlyWithoutSpacesAndUpTo500Characters() {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Exactly 500 characters is the longest text taken; 501 characters, or text with a space,
        // gives an empty string.
        String longest = new String(new char[500]).replace('\0', 'x');
        clipboard.setPrimaryClip(ClipData.newPlainText("", longest));
        assertEquals(longest, activity.getClipboardText(null));
        clipboard.setPrimaryClip(ClipData.newPlainText("", longest + "x"));
        assertEquals("", activity.getClipboardText(null));
        clipboard.setPrimaryClip(ClipData.newPlainText("", "two words"));
        assertEquals("", activity.getClipboardText(null));
    }

    @Test
    public void zoomTogglesControlsAndScaleChangeTellsThePage() {
        // off and on switch the built-in zoom controls.
        page("native://fn=zoom&state=off");
        assertFalse(webView.getSettings().getBuiltInZoomControls());
        page("native://fn=zoom&state=on");
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        // A scale change from 1 to 2 is reported by setting app.isZoomed, which this test expects
        // to be false.
        shadowOf(webView).getWebViewClient().onScaleChanged(webView, 1f, 2f);
        assertEquals("app.isZoomed=false", script());
    }

    @Test
    public void linksDialOpenOutsideOrStayOnTheLocalServer() throws Exception {
        // A tel: link is handled by the app and opens the dialer with the number.
        assertTrue(page("tel:+911234"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+911234", dial.getDataString());

        // An outside https link is handled by opening it in another app.
        assertTrue(page("https://example.org/terms"));
        assertEquals("https://example.org/terms", started().getDataString());

        page("native://fn=openExternalLink&path=https%3A%2F%2Fexample.org%2Fhelp");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help", view.getDataString());

        // The local server's address is a setting; here it points at this machine.
        java.lang.reflect.Field localServer = WebViewActivity.class.getDeclaredField("localServerUrl");
        localServer.setAccessible(true);
        localServer.set(activity, "http://127.0.0.1:8080");
        // A URL on the local server is not taken, so the web view loads it itself and nothing is
        // started.
        assertFalse(page("http://127.0.0.1:8080/#/courses"));
        assertNull(started());
    }

    @Test
    public void linksOfANewWindowOpenOutside() {
        // The transport carries the new web view back from onCreateWindow; links loaded in that
        // window go out to another app.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://example.org/ad");
        assertEquals("https://example.org/ad", started().getDataString());
    }

    /** The host's browser for https links; other links find no app. */
    private void installBrowser() throws Exception {
        // Registers a browser for https only; checkActivities(true) makes Robolectric fail a start
        // that no activity resolves.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test
    public void invokeOpensTheClassOrTheVirtualClassroomAppOrItsStorePage() throws Exception {
        installBrowser();
        // An https class link is opened in the browser.
        page("native://fn=invoke&url=https%3A%2F%2Fexample.org%2Fclass%2F7");
        assertEquals("https://example.org/class/7", started().getDataString());

        // With the named package installed and having a launcher entry, invoke starts that
        // package's main activity.
        ComponentName classroom = new ComponentName("org.example.vc", "org.example.vc.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(classroom);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(classroom, launcher);
        page("native://fn=invoke&url=vclass%3A%2F%2Fclass%2F7&package=org.example.vc");
        assertEquals(classroom, started().getComponent());

        // A package that is not installed sends the user to its store page, built from the package
        // id.
        page("native://fn=invoke&url=vclass%3A%2F%2Fclass%2F7&package=org.example.missing");
        assertEquals("https://play.google.com/store/apps/details?id=org.example.missing", started().getDataString());
    }

    @Test
    public void invokeWithoutAppOrPackageAsksToInstallTheVirtualClassroom() throws Exception {
        installBrowser();
        assertTrue(page("vclass://class/7")); // a link no app handles is dropped
        // With neither a handling app nor a package, a dialog asks the user to install the virtual
        // classroom app.
        page("native://fn=invoke&url=vclass%3A%2F%2Fclass%2F7");
        assertNull(started());
        assertEquals("You need the Virtual Classroom app to launch this class.",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Ok opens the address held in vc_app_on_play_store.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.vc_app_on_play_store), started().getDataString());
    }

    @Test
    public void logoutClearsWebDataAndReloads() {
        CookieManager.getInstance().setCookie("https://example.org", "session=1");
        // Logout clears the cache and cookies and reloads the page once; reloadView adds one more
        // reload.
        page("native://fn=logout");
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        page("native://fn=reloadView");
        assertEquals(2, shadowOf(webView).getReloadInvocations());
        webView.loadUrl("https://example.org/"); // not the app's own page: its native calls are ignored
        page("native://fn=reloadView");
        assertEquals(2, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void backAsksThePageToGoBackUnlessOnLoginThenGoesHome() {
        // On a page other than login, with history to go back to, back is handed to the page as
        // app.back() and nothing starts.
        webView.loadUrl("file:///android_asset/index.html#courses");
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals("app.back()", script());
        assertNull(started());

        // On the login page, back opens the home screen instead.
        webView.loadUrl("file:///android_asset/index.html#login");
        activity.onBackPressed();
        Intent home = started();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void fullScreenVideoShowsInLandscapeUntilBackReturnsToThePage() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View video = new View(activity);
        boolean[] hidden = {false};
        // Showing a custom view switches to landscape and puts the video, inside a parent, first
        // in the content.
        shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(video.getParent(), content.getChildAt(0));

        // Back hides the custom view through its callback, returns to portrait and restores the
        // activity layout, without leaving the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.id.activity_main, content.getChildAt(0).getId());
        assertNull(started());
    }

    @Test
    public void loginAlwaysAndNotificationsOnceClearTheHistory() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html#/courses");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html#/notification");
        // The first finished load of the notification page clears the history.
        client.onPageFinished(webView, "file:///android_asset/index.html#/notification");
        assertFalse(webView.canGoBack());
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html#/courses");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html#/notification");
        // A later load of the notification page keeps the history.
        client.onPageFinished(webView, "file:///android_asset/index.html#/notification");
        assertTrue(webView.canGoBack());
        // The login page clears the history on every load.
        client.onPageFinished(webView, "file:///android_asset/index.html#/login");
        assertFalse(webView.canGoBack());
    }

    @Test
    public void webViewFollowsTheNetwork() {
        // The test's own shadow, not the default one, so the recorded value can be read.
        NetworkWebView shadow = Shadow.extract(webView);
        network(activity, false);
        assertEquals(Boolean.FALSE, shadow.networkAvailable);
        // A network listed but gone before its info is read is skipped.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).addNetwork(ShadowNetwork.newInstance(0), null);
        // Connected adds a Wi-Fi network, and the app passes true to the web view.
        network(activity, true);
        assertEquals(Boolean.TRUE, shadow.networkAvailable);
    }

    @Test
    public void nativeUrlsAreParsedWithAndWithoutAQuery() {
        // Without a query, the parameters are read from after the scheme; exactly two entries
        // means nothing else is added.
        HashMap<String, String> plain = ContentURLParser.getMappedParameters("native://fn=delete&courseId=7");
        assertEquals("delete", plain.get("fn"));
        assertEquals("7", plain.get("courseId"));
        assertEquals(2, plain.size());
        // With a host and a query, only the query is read, and values are decoded, so %20 becomes
        // a space.
        HashMap<String, String> query = ContentURLParser.getMappedParameters("native://app?fn=playMedia&path=a%20b.mp4");
        assertEquals("playMedia", query.get("fn"));
        assertEquals("a b.mp4", query.get("path"));
        assertEquals(2, query.size());
    }
}
