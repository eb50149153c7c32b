/*
 * Checks the launcher Splash. It shows one content view, has started nothing at 900 ms, and at
 * 1000 ms starts WebViewActivity and finishes; that activity loads the bundled index.html. While
 * the first WebViewActivity is only stopped, a second Splash starts it right after setup, without
 * the one-second wait, flagged as brought to the front, and finishes too.
 */
package com.evlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void launcherShowsLogoForASecondThenThePageAndLaterBringsItForwardAtOnce() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // The timing is split into 900 ms and then 100 ms to show that the start happens at one
        // second, not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, next).setup();
        WebView webView = web.get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        // The page activity is stopped but not destroyed, so it still exists when Splash runs
        // again.
        web.pause().stop();
        Splash again = Robolectric.buildActivity(Splash.class).setup().get();
        next = shadowOf(again).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0);
        assertTrue(again.isFinishing());
        // Destroyed only at the end, after the second Splash has been checked.
        web.destroy();
    }
}
