/*
 * Stand-in for ExoMedia 3.x's VideoControls, which no registry serves: a bar with a play/pause
 * button and a seek bar over an EMVideoView. Each calls its listener first and acts itself only
 * when the listener returns false. Only the members this app calls.
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.devbrackets.android.exomedia.listener.VideoControlsSeekListener;

public class VideoControls extends LinearLayout {

    private final EMVideoView mVideoView;
    private final Button mPlayPauseButton;
    private final SeekBar mSeekBar;
    private VideoControlsButtonListener mButtonListener;
    private VideoControlsSeekListener mSeekListener;
    private boolean mCanHide = true;
    private final Runnable mHide = () -> setVisibility(GONE);
    // While the media plays and the bar is shown, the seek bar follows the position.
    private final Runnable mFollow = new Runnable() {
        @Override
        public void run() {
            mSeekBar.setProgress(mVideoView.getCurrentPosition());
            if (mVideoView.isPlaying() && getVisibility() == VISIBLE)
                postDelayed(this, 500);
        }
    };

    public VideoControls(Context context, EMVideoView videoView) {
        super(context);
        mVideoView = videoView;
        setBackgroundColor(0xCC000000);
        mPlayPauseButton = new Button(context);
        mPlayPauseButton.setTextColor(Color.BLACK);
        // Only play/pause reaches the button listener in this stub, since it has no previous,
        // next, rewind or fast-forward buttons, which ExoMedia's controls do offer and route to
        // the matching listener methods.
        mPlayPauseButton.setOnClickListener(v -> {
            if (mButtonListener == null || !mButtonListener.onPlayPauseClicked()) {
                if (mVideoView.isPlaying())
                    mVideoView.pause();
                else
                    mVideoView.start();
            }
        });
        addView(mPlayPauseButton);
        mSeekBar = new SeekBar(context);
        mSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        mSeekBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mSeekListener == null || !mSeekListener.onSeekStarted())
                    mVideoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mSeekListener == null || !mSeekListener.onSeekEnded(seekBar.getProgress())) {
                    mVideoView.seekTo(seekBar.getProgress());
                    mVideoView.start();
                }
            }
        });
        addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        show();
    }

    public void setButtonListener(VideoControlsButtonListener listener) {
        mButtonListener = listener;
    }

    public void setSeekListener(VideoControlsSeekListener listener) {
        mSeekListener = listener;
    }

    /**
     * With false the controls stay shown whatever hideDelayed is asked.
     */
    public void setCanHide(boolean canHide) {
        mCanHide = canHide;
    }

    public void show() {
        removeCallbacks(mHide);
        removeCallbacks(mFollow);
        mPlayPauseButton.setText(mVideoView.isPlaying() ? "Pause" : "Play");
        mSeekBar.setMax((int) mVideoView.getDuration());
        setVisibility(VISIBLE);
        mFollow.run();
    }

    public void hideDelayed(long delay) {
        if (mCanHide)
            postDelayed(mHide, delay);
    }
}
