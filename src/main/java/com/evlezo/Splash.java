package com.evlezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

/*
 * If the web view activity is not in background, the splash logo is shown for a
 * second before opening it. Otherwise the web view activity is brought to the
 * front right away and this activity finishes.
 */
public class Splash extends Activity {

	private Context mContext;
	private final Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (!EvlezoApplication.homepageActivityInBG) {
			setContentView(R.layout.activity_splash_logo);

			// Posted on the main thread's looper, so the logo stays up for 1000 ms before the web
			// view activity starts.
			mHandler.postDelayed(new Runnable() {

				public void run() {
					Intent webViewActivity = new Intent(Splash.this, WebViewActivity.class);
					// Finishing first takes the splash off the back stack, so Back from the web
					// view never returns to the logo.
					finish();
					startActivity(webViewActivity);

					// Zero animations make the switch from logo to web view show no transition.
					overridePendingTransition(0, 0);
				}
			}, 1000);

		} else {
			// Homepage activity is already in BG
			Intent webViewActivity = new Intent(this, WebViewActivity.class);
			// The flags reuse the existing task so the background web view activity comes forward,
			// with no delay.
			webViewActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			webViewActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(webViewActivity);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Back or a rotation within the second drops the pending start, so the web view opens once.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
