/*
 * Stand-in for ExoMedia 3.x's EMVideoView, which no registry serves: a view that hands playback to
 * Android's own android.media.MediaPlayer, draws on a SurfaceView and shows a VideoControls bar.
 * Only the members this app calls.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

public class EMVideoView extends RelativeLayout implements SurfaceHolder.Callback {

    private final MediaPlayer mMediaPlayer = new MediaPlayer();
    private final VideoControls mVideoControls;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnErrorListener mOnErrorListener;
    private boolean mPrepared;
    private int mBufferPercentage;

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mVideoControls = new VideoControls(context, this);
        LayoutParams controlsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        controlsParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(mVideoControls, controlsParams);

        mMediaPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            mVideoControls.show();
            if (mOnPreparedListener != null)
                mOnPreparedListener.onPrepared();
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            mVideoControls.show();
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion();
        });
        // The error is always taken as handled here, so MediaPlayer does not report a completion
        // after it.
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            reportError();
            return true;
        });
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> mBufferPercentage = percent);
    }

    public VideoControls getVideoControls() {
        return mVideoControls;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Prepares the media asynchronously; a stream reports what it has buffered, anything else is
     * buffered whole.
     */
    public void setVideoURI(Uri uri) {
        mPrepared = false;
        // The buffer figure here comes from the URI's scheme and later only from MediaPlayer's
        // buffering updates, so a source not starting with "http" reads 100 at once; ExoMedia
        // instead takes the percentage from its player.
        mBufferPercentage = uri.toString().startsWith("http") ? 0 : 100;
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(getContext(), uri);
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            reportError();
        }
    }

    private void reportError() {
        if (mOnErrorListener != null)
            mOnErrorListener.onError();
    }

    public void start() {
        if (mPrepared)
            mMediaPlayer.start();
        mVideoControls.show();
    }

    public void pause() {
        if (mPrepared)
            mMediaPlayer.pause();
        mVideoControls.show();
    }

    public void seekTo(int milliseconds) {
        mMediaPlayer.seekTo(milliseconds);
    }

    public void stopPlayback() {
        mPrepared = false;
        mMediaPlayer.reset();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getBufferPercentage() {
        return mBufferPercentage;
    }

    public void setVolume(float volume) {
        mMediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mMediaPlayer.setDisplay(null);
    }
}
