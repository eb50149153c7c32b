/*
 * Hides the system bars and the subclass's playback controls after three seconds without
 * interaction, and shows the controls again when the main view is tapped or the navigation bar
 * comes back. Subclasses supply the main view and the controller's show and hide actions, and
 * getMainView must return a non-null view by the time this onCreate runs. resetHideTimer restarts
 * the countdown.
 */
package com.evlezo.media;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public abstract class LeanBackActivity extends AppCompatActivity
        implements View.OnSystemUiVisibilityChangeListener, View.OnClickListener {

    private static final int UI_CONTROLS_TIMEOUT_MS = 3000;
    private static final int DEFAULT_UI_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    private static final int HIDE_UI_FLAGS = DEFAULT_UI_FLAGS
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
    private final Handler mLeanBackHandler = new Handler();
    private Activity mActivity;
    protected int mLastSystemUIVisibility;
    private final Runnable mEnterLeanback = new Runnable() {
        @Override
        public void run() {
            enableFullScreen(true);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        getMainView().setOnClickListener(this);
        getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    protected abstract View getMainView();

    protected abstract void hideController();

    protected abstract void showController();

    /**
     * Enabling applies the hide flags and hides the controller. Disabling keeps only the layout
     * flags, so content stays laid out full screen behind the visible bars.
     */
    protected void enableFullScreen(boolean enable) {
        int newVisibility = HIDE_UI_FLAGS;
        if (enable) {
            hideController();
        } else {
            newVisibility = DEFAULT_UI_FLAGS;
        }
        getDecorView().setSystemUiVisibility(newVisibility);
    }

    private View getDecorView() {
        return getWindow().getDecorView();
    }

    @Override
    public void onClick(View v) {
        resetHideTimer();
        showController();
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Acts only when the navigation bar goes from hidden to shown, such as after a user swipe,
        // not on every visibility change.
        if ((mLastSystemUIVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            resetHideTimer();
            showController();
        }
        mLastSystemUIVisibility = visibility;
    }

    protected void resetHideTimer() {
        // Removing the pending callback first keeps a single countdown, so each interaction
        // restarts the full three seconds.
        mLeanBackHandler.removeCallbacks(mEnterLeanback);
        mLeanBackHandler.postDelayed(mEnterLeanback, UI_CONTROLS_TIMEOUT_MS);
    }
}
