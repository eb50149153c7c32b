/*
 * The app's start under Robolectric, the host here, run as Android would: it resolves the
 * manifest's launcher activity, starts it, lets the one-second logo pass and prints the activity
 * on screen and the URL its web view loaded. Each native:// URL in -Dcalls (space separated) is
 * then handed to the web view client as the page would load it; each script the app evaluates
 * back into the page and each activity it starts is printed. Not a test: surefire runs it only by
 * name, mvn -q test -Dtest=AppStart -Dcalls='native://fn=initializeView'.
 */
package com.evlezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.PrintingWebView.class)
public class AppStart {

    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page <- " + script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void start() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity = start(shadowOf(activity).getNextStartedActivity());
        WebView webView = activity.findViewById(R.id.webView1);
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
        for (String url : System.getProperty("calls", "").split(" ")) {
            if (url.isEmpty())
                continue;
            System.out.println("page -> " + url);
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                System.out.println("started: " + started + " " + started.getExtras());
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        System.out.println("on screen: " + activity.getClass().getName());
        return activity;
    }
}
