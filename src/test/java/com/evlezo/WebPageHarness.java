/*
 * Each test gets a new WebViewActivity, built and set up before it runs, and every helper goes
 * through that activity's web view and its shadows. page() and click() idle the main looper after
 * acting, so posted work has run before a test reads script(), started() or dialog(). started()
 * removes one intent per call, so two calls see two different starts. script() is only the last
 * evaluated script, so a test that expects the same answer twice evaluates an empty script in
 * between.
 */
package com.evlezo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts WebViewActivity as the app does and plays the page's part: hands the web view client the
 * URLs the page would load and reads back what the app evaluates, starts or shows.
 */
public abstract class WebPageHarness {

    protected ActivityController<WebViewActivity> controller;
    protected WebViewActivity activity;
    protected WebView webView;

    @Before
    public void startActivity() {
        controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView1);
    }

    /**
     * Returns what the client answered: true means the app took the URL instead of letting the web
     * view load it.
     */
    protected boolean page(String url) {
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    protected String script() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so that work the dialog's handler posts has run.
     */
    protected void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the host's part when the network goes or comes back. */
    protected static void network(Context context, boolean connected) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Connected adds one Wi-Fi network in the connected state; disconnected clears every
        // network.
        if (connected)
            shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        else
            shadowOf(connectivity).clearAllNetworks();
        // The connectivity broadcast is what tells the app's receivers; idling delivers it before
        // the helper returns.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
