/*
 * Stand-in for ExoMedia 3.x (com.devbrackets.android.exomedia), which no registry serves: only the
 * members this app calls.
 */
package com.devbrackets.android.exomedia.listener;

/**
 * Each method returns true when it handled the seek, false to let the controls act on it.
 */
public interface VideoControlsSeekListener {
    boolean onSeekStarted();

    boolean onSeekEnded(int seekTime);
}
