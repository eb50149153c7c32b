/*
 * Stand-in for ExoMedia 3.x (com.devbrackets.android.exomedia), which no registry serves: only the
 * members this app calls.
 */
package com.devbrackets.android.exomedia.listener;

/**
 * Returns true when the error was handled.
 */
public interface OnErrorListener {
    boolean onError();
}
