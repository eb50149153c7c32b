/*
 * Plays the media whose path arrives in the launching intent and records a VideoInsights for it:
 * pauses, volume key presses, seek pairs, completion and errors. On completion or back, the
 * insights go as JSON in an intent to WebViewActivity, and this activity finishes. A connectivity
 * receiver tracks network loss. When the network returns, or playback stalls at the buffered edge,
 * the activity restarts itself by relaunching its own intent with the current position and
 * insights, which onCreate reads back. The flags pausedManually and audioFocusLost keep automatic
 * restarts from overriding a user pause or lost audio focus.
 */
package com.evlezo.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.evlezo.R;
import com.evlezo.WebViewActivity;
import com.evlezo.models.VideoInsights;
import com.evlezo.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExoMedia has been used to play the video
 */
public class CustomVideoActivity extends LeanBackActivity implements OnPreparedListener, OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = CustomVideoActivity.class.getSimpleName();
    private EMVideoView emVideoView;
    private String mPath;
    private VideoInsights mVideoInsights;
    /**
     * Defaults to empty so the equals checks work when no "type" extra is given.
     */
    private String mMediaType = "";
    private Context mContext;
    private boolean isBackPressed;
    private VideoControls mVideoControls;
    /**
     * Milliseconds to seek to once prepared; 0 means play from the start.
     */
    private int mLastRecordedPosition;
    /**
     * Kept so restartPlayback can add fresh extras to the same intent and relaunch it.
     */
    private Intent mIntent;
    /**
     * Set when the user pauses, or when a video is stopped in the background. It is cleared by a
     * play click and on network loss, and blocks the auto-resume on reconnect and on focus gain.
     */
    private boolean pausedManually = false;
    private boolean audioFocusLost = false;
    /**
     * Set while a video paused by onStop stays in the background; a reconnect then does not relaunch it.
     */
    private boolean pausedInBackground;
    private boolean networkDisconnected;

    // Playback positions before and after a seek
    private int mBeforeSeek, mAfterSeek;

    @Override
    protected View getMainView() {
        return emVideoView;
    }

    @Override
    protected void showController() {
        if (mVideoControls != null)
            mVideoControls.show();
    }

    @Override
    protected void hideController() {
        if (mVideoControls != null)
            mVideoControls.hideDelayed(0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        mContext = this;
        // Replaced only on a relaunch, because restartPlayback always puts "resumePosition" and
        // "insights" together.
        mVideoInsights = new VideoInsights("testVideo");
        mIntent = getIntent();
        if (mIntent != null) {
            if (mIntent.hasExtra("resumePosition")) {
                mLastRecordedPosition = mIntent.getIntExtra("resumePosition", 0);
                mVideoInsights = mIntent.getParcelableExtra("insights");
            }
            if (mIntent.hasExtra("path"))
                mPath = mIntent.getStringExtra("path");
            if (mIntent.hasExtra("type"))
                mMediaType = mIntent.getStringExtra("type");
        }
        // The layout must be set before setupVideoView looks up the video view in it.
        if (mMediaType.equals("audio"))
            setContentView(R.layout.activity_custom_audio);
        else
            setContentView(R.layout.activity_custom_video);
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        setupVideoView();
        // The base onCreate calls getMainView and registers a click listener on it, so emVideoView
        // must already exist; that is why super runs last.
        super.onCreate(savedInstanceState);
        // Registering that click listener makes the view clickable, so audio turns taps off after it.
        if (mMediaType.equals("audio"))
            emVideoView.setClickable(false);
    }

    private void setupVideoView() {
        emVideoView = findViewById(R.id.custom_video_view);
        mVideoControls = emVideoView.getVideoControls();

        if (mVideoControls != null) {
            mVideoControls.setButtonListener(mVideoControlsButtonListener);
            mVideoControls.setSeekListener(mSeekListener);
            if (mMediaType.equals("audio")) {
                // Audio keeps its controls permanently visible and ignores taps on the view.
                mVideoControls.setCanHide(false);
            }
        }
        emVideoView.setOnPreparedListener(this);
        emVideoView.setOnCompletionListener(this);
        emVideoView.setOnErrorListener(mErrorListener);

        emVideoView.setVideoURI(Uri.parse(mPath));
    }

    @Override
    public void onPrepared() {
        // Playback starts only when focus is granted; otherwise the media stays prepared but idle.
        if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            emVideoView.start();
            resetHideTimer();
            // Resumes where a relaunched session left off.
            if (mLastRecordedPosition != 0)
                emVideoView.seekTo(mLastRecordedPosition);

            if (mVideoInsights != null) {
                // A relaunched session keeps its existing seek string. A non-empty seek string
                // later marks that playback began, both for the payload duration and for the end
                // marker.
                if (mVideoInsights.getSeeks().isEmpty())
                    mVideoInsights.initializeSeeks();
            }
        }
    }

    @Override
    public void onCompletion() {
        // postInsights finishes the activity, so completion ends the screen.
        mVideoInsights.setIsComplete(1);
        postInsights();
    }

    private OnErrorListener mErrorListener = new OnErrorListener() {
        @Override
        public boolean onError() {
            if (networkDisconnected) {
                Toast.makeText(mContext, "Oops! Seems like we lost the internet here.", Toast.LENGTH_SHORT).show();
                mVideoInsights.setError("Network disconnected during playback");
            } else {
                mVideoInsights.setError("Error during playback.");
            }
            return false;
        }
    };

    private VideoControlsSeekListener mSeekListener = new VideoControlsSeekListener() {
        @Override
        public boolean onSeekStarted() {
            mBeforeSeek = emVideoView.getCurrentPosition();
            return false;
        }

        @Override
        public boolean onSeekEnded(int seekTime) {
            mAfterSeek = seekTime;
            // Positions are truncated to whole seconds. A seek from 65400 ms to 120000 ms appends
            // "|bs:65|as:120".
            String seeks = "|bs:" + mBeforeSeek / 1000 + "|as:" + mAfterSeek / 1000;
            mVideoInsights.appendSeeks(seeks);
            return false;
        }
    };

    @Override
    public void onBackPressed() {
        // Stops onStop from counting this exit as a pause.
        isBackPressed = true;
        // The end position is added only for unfinished sessions that started recording seeks.
        // Leaving at 42900 ms appends "||end:42".
        if (mVideoInsights.getIsComplete() != 1 && !mVideoInsights.getSeeks().isEmpty()) {
            String end = "||end:" + emVideoView.getCurrentPosition() / 1000;
            mVideoInsights.appendSeeks(end);
        }
        // The payload reads the duration from the view, so it is built before playback is stopped.
        postInsights();
        if (emVideoView != null)
            emVideoView.stopPlayback();
    }

    private void postInsights() {
        Intent insightsIntent = new Intent(this, WebViewActivity.class);
        // If WebViewActivity is already in the task, the activities above it are cleared and the
        // existing instance receives this intent instead of a new one being created.
        insightsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            String payload = createJsonPayload();
            insightsIntent.putExtra("mediaInsights", payload);
            Log.d(TAG, "seeks :: " + mVideoInsights.getSeeks());
            Log.d("Log_now", "payLoad :: " + payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(insightsIntent);
        overridePendingTransition(0, 0);
        finish();
    }

    private VideoControlsButtonListener mVideoControlsButtonListener = new VideoControlsButtonListener() {
        @Override
        public boolean onPlayPauseClicked() {
            // Playback position has caught up with the buffered amount
            boolean hasReachedEnd = Math.abs(emVideoView.getCurrentPosition() / (float) emVideoView.getDuration() * 100 - emVideoView.getBufferPercentage()) <= 1;
            // isPlaying is still true here, so the click is a pause and is counted.
            if (emVideoView.isPlaying()) {
                mVideoInsights.setPauseCount(mVideoInsights.getPauseCount() + 1);
                pausedManually = true;
            } else {
                // The click plays again, so the pause no longer blocks a resume on focus gain.
                pausedManually = false;
                if (hasReachedEnd) {
                    // Returning true marks the click as handled, so the controls do not try to
                    // resume.
                    if (networkDisconnected) {
                        emVideoView.pause();
                        Toast.makeText(mContext, "Sorry, not connected to the internet", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Position snapshot for the stall check below.
                    final long lastRecordedPosition = emVideoView.getCurrentPosition();
                    // Restart playback if it is still stuck after a second
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            long positionAfterDelay = emVideoView.getCurrentPosition();
                            // An unchanged position after one second means playback is stuck, so
                            // the activity relaunches at that position.
                            if (positionAfterDelay == lastRecordedPosition)
                                restartPlayback();
                        }
                    }, 1000);

                }
            }
            return false;
        }

        @Override
        public boolean onRewindClicked() {
            return false;
        }

        @Override
        public boolean onFastForwardClicked() {
            return false;
        }

        @Override
        public boolean onPreviousClicked() {
            return false;
        }

        @Override
        public boolean onNextClicked() {
            return false;
        }
    };

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing pausedManually means a pause made before the drop does not block the resume
            // once the network comes back.
            if (!Utility.isNetworkAvailable(mContext)) {
                networkDisconnected = true;
                pausedManually = false;
            } else if (networkDisconnected) {
                networkDisconnected = false;
                if (emVideoView != null && !emVideoView.isPlaying() && !pausedManually && !audioFocusLost && !pausedInBackground && mIntent != null)
                    restartPlayback();
            }
        }
    };

    private void restartPlayback() {
        // Position is in milliseconds; onCreate reads both extras back and onPrepared seeks to it.
        mIntent.putExtra("resumePosition", emVideoView.getCurrentPosition());
        mIntent.putExtra("insights", mVideoInsights);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        startActivity(mIntent);
    }

    @Override
    protected void onResume() {
        // Lets a later onStop that is not caused by back count as a pause again.
        isBackPressed = false;
        pausedInBackground = false;
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (emVideoView != null && !isBackPressed) {
            // Only video is paused in the background; audio keeps playing.
            if (mMediaType.equals("video")) {
                emVideoView.pause();
                pausedManually = true;
                pausedInBackground = true;
                mVideoInsights.setPauseCount(mVideoInsights.getPauseCount() + 1);
            }
        }
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Counts every key-down event, including repeats while a key is held.
            mVideoInsights.setVolumeChangeCount(mVideoInsights.getVolumeChangeCount() + 1);
        }
        return super.onKeyDown(keyCode, event);
    }

    private String createJsonPayload() throws JSONException {
        // Creating the payload
        JSONObject payload = new JSONObject();
        String seeks = mVideoInsights.getSeeks();
        // An empty seek string means onPrepared never initialized seeks, so the duration is
        // reported as 0. Otherwise it is whole seconds.
        if (seeks.isEmpty()) {
            payload.put("duration", 0);
        } else {
            payload.put("duration", emVideoView.getDuration() / 1000);
        }
        payload.put("completed", mVideoInsights.getIsComplete());
        payload.put("pauseCount", mVideoInsights.getPauseCount());
        payload.put("volumeChangeCount", mVideoInsights.getVolumeChangeCount());
        payload.put("seekPositions", seeks);
        payload.put("error", mVideoInsights.getError());
        return payload.toString();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Restores full volume and resumes only if the user did not pause, playback had begun
            // (position > 0) and it is not already playing.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (emVideoView != null) {
                    emVideoView.setVolume(1.0f);
                    audioFocusLost = false;
                    if (!pausedManually && emVideoView.getCurrentPosition() > 0 && !emVideoView.isPlaying())
                        emVideoView.start();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                emVideoView.pause();
                audioFocusLost = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                emVideoView.pause();
                audioFocusLost = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducks to 10% volume only while playing. Every loss case sets audioFocusLost,
                // which blocks reconnect restarts until focus is regained.
                if (emVideoView.isPlaying())
                    emVideoView.setVolume(0.1f);
                audioFocusLost = true;
                break;
        }
    }


    private int requestAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Asks for lasting focus on the music stream; onPrepared compares the result with
        // AUDIOFOCUS_REQUEST_GRANTED.
        return am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }


    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        if (mConnectivityReceiver != null)
            unregisterReceiver(mConnectivityReceiver);
        // Gives back the focus that onPrepared asked for.
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        super.onDestroy();
    }

    public static Bitmap loadBitmapFromView(View v) {
        // Needs explicit pixel sizes in the layout params: MATCH_PARENT and WRAP_CONTENT are
        // negative, and createBitmap rejects non-positive sizes.
        Bitmap b = Bitmap.createBitmap(v.getLayoutParams().width, v.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        v.draw(c);
        return b;
    }
}
