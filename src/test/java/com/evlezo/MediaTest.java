/*
 * Checks the media screen CustomVideoActivity and the page's playMedia call, with Robolectric's
 * ShadowMediaPlayer standing in for playback. Every MediaPlayer created gets the same 60-second
 * media, and the create listener keeps the newest one in player, so the tests read position and
 * state from the player the activity made. Tests drive the screen by advancing the main looper,
 * using the seek bar and play/pause button, key and audio-focus callbacks, and the harness's
 * network(). They then read the insights JSON the screen puts in the intent it starts on closing.
 * In its seekPositions log, as:, bs: and end: carry whole seconds, separated by pipes.
 */
package com.evlezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.devbrackets.android.exomedia.ui.widget.EMVideoView;
import com.devbrackets.android.exomedia.ui.widget.VideoControls;
import com.evlezo.media.CustomVideoActivity;
import com.evlezo.models.VideoInsights;
import com.evlezo.util.Utility;

import java.io.File;
import java.net.URLEncoder;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest extends WebPageHarness {

    /**
     * 60000 ms of media, prepared after 10 ms; the insights report the duration in seconds, 60.
     * One test raises the delay on this same object, and that affects every later play in that
     * test.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(60000, 10);
    /**
     * Set by the create listener to the newest player, so after a relaunch it is the new screen's
     * player.
     */
    private MediaPlayer player;

    @Before
    public void hostMedia() {
        // Every data source, remote or local, gets the same media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void pagePlaysMediaAndGetsTheInsightsBack() {
        // The encoded path decodes to a URL with a ?t=1 query; the started intent carries it
        // decoded and without the query.
        page("native://fn=playMedia&path=http%3A%2F%2F127.0.0.1%2Fv.mp4%3Ft%3D1&type=video");
        Intent play = started();
        assertEquals("http://127.0.0.1/v.mp4", play.getStringExtra("path"));
        assertEquals("video", play.getStringExtra("type"));
        CustomVideoActivity video = Robolectric.buildActivity(CustomVideoActivity.class, play).setup().get();
        // 100 ms passes the 10 ms preparation, so playback has begun.
        idleFor(100);
        assertTrue(player.isPlaying());
        // Advancing the full 60 s plays to the end, and the screen then starts the insights intent
        // and finishes.
        idleFor(60000);
        Intent insights = shadowOf(video).getNextStartedActivity();
        assertTrue(video.isFinishing());
        // Delivers the insights intent to the still-open WebViewActivity between pause and resume,
        // after which the page has been handed app.postMediaInsights.
        controller.pause().newIntent(insights).resume();
        // A completed play with no pauses, key presses or seeks reports completed 1 and only the
        // opening "0||as:0" in seekPositions.
        assertEquals("app.postMediaInsights({\"duration\":60,\"completed\":1,\"pauseCount\":0,\"volumeChangeCount\":0,"
                + "\"seekPositions\":\"0||as:0\",\"error\":\"\"})", script());
    }

    /**
     * Opens the screen on a remote path with the given type and lets 100 ms pass, so the 10 ms
     * preparation is done.
     */
    private ActivityController<CustomVideoActivity> screen(String type) {
        Intent intent = new Intent(activity, CustomVideoActivity.class)
                .putExtra("path", "http://127.0.0.1/v.mp4").putExtra("type", type);
        ActivityController<CustomVideoActivity> screen = Robolectric.buildActivity(CustomVideoActivity.class, intent).setup();
        idleFor(100);
        return screen;
    }

    private CustomVideoActivity play(String type) {
        return screen(type).get();
    }

    /**
     * Each call takes the next started intent, so it reads the insights once per close.
     */
    private static JSONObject insights(CustomVideoActivity video) throws JSONException {
        return new JSONObject(shadowOf(video).getNextStartedActivity().getStringExtra("mediaInsights"));
    }

    /**
     * In these controls, child 0 is the play/pause button and child 1 is the seek bar.
     */
    private static VideoControls controls(CustomVideoActivity video) {
        return ((EMVideoView) video.findViewById(R.id.custom_video_view)).getVideoControls();
    }

    @Test
    public void localMediaPlaysThroughTheFileProviderOrSaysItCannot() throws Exception {
        // The file lies under the app's files folder in 7/2/9, so the content URI checked below
        // ends in files/7/2/9/a.mp3.
        File file = new File(Utility.getDirectoryStructure(activity.getFilesDir(), "7", "2", "9"), "a.mp3");
        assertTrue(file.createNewFile());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 50);
        page("native://fn=playMedia&type=audio&path=" + URLEncoder.encode(file.getPath(), "UTF-8"));
        Intent play = started();
        // A local file is passed on as a content URI from the app's file provider, not as a file
        // path.
        assertEquals("content://com.evlezo.fileprovider/files/7/2/9/a.mp3", play.getStringExtra("path"));
        assertEquals("audio", play.getStringExtra("type"));

        // Appending x names a file that does not exist, so nothing starts and a toast says so.
        page("native://fn=playMedia&type=audio&path=" + URLEncoder.encode(file.getPath() + "x", "UTF-8"));
        assertEquals(null, started());
        assertEquals("Sorry! Unable to play this one..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seeksPausesAndVolumeKeysAreLoggedAndBackMarksTheEnd() throws Exception {
        CustomVideoActivity video = play("video");
        idleFor(2500);
        SeekBar bar = (SeekBar) controls(video).getChildAt(1);
        // Acts out a drag: start tracking, move to 42900 ms, stop tracking; the player is expected
        // at that position afterwards.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(42900);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Running the looper with no time passing lets the posted seek reach the player.
        idleFor(0);
        assertEquals(42900, player.getCurrentPosition());
        controls(video).getChildAt(0).performClick();
        assertFalse(player.isPlaying());
        video.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        video.onBackPressed();
        JSONObject json = insights(video);
        assertEquals(60, json.getInt("duration"));
        assertEquals(0, json.getInt("completed"));
        assertEquals(1, json.getInt("pauseCount"));
        assertEquals(1, json.getInt("volumeChangeCount"));
        // bs:2 is the position before the seek, 2500 ms rounded down; as:42 is the 42900 ms
        // target; end:42 is where back stopped playback.
        assertEquals("0||as:0|bs:2|as:42||end:42", json.getString("seekPositions"));
        assertTrue(video.isFinishing());
    }

    @Test
    public void reconnectRelaunchesAtThePositionWithTheInsightsUnlessFocusIsLost() throws Exception {
        CustomVideoActivity video = play("video");
        idleFor(5000);
        // Losing audio focus pauses playback.
        video.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(player.isPlaying());
        network(video, false);
        // While focus is lost, a reconnect starts nothing.
        network(video, true);
        assertEquals(null, shadowOf(video).getNextStartedActivity());
        video.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        // A transient loss where ducking is allowed drops the volume to 0.1, and regaining focus
        // restores it to 1.
        video.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0);
        video.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0);

        network(video, false);
        // An IO error while the network is down shows a toast, and the current position is kept
        // for the relaunch.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertEquals("Oops! Seems like we lost the internet here.", ShadowToast.getTextOfLatestToast());
        int position = player.getCurrentPosition();
        // When the network comes back, the screen starts itself again with resumePosition and
        // finishes.
        network(video, true);
        Intent relaunch = shadowOf(video).getNextStartedActivity();
        assertEquals(position, relaunch.getIntExtra("resumePosition", 0));
        assertTrue(video.isFinishing());
        CustomVideoActivity again = Robolectric.buildActivity(CustomVideoActivity.class, relaunch).setup().get();
        idleFor(100);
        assertTrue(player.isPlaying());
        // The relaunched screen plays from the saved position or later.
        assertTrue(player.getCurrentPosition() >= position);
        again.onBackPressed();
        JSONObject json = insights(again);
        // The relaunched screen's insights carry the network error, and its seek log ends at 5 s.
        assertEquals("Network disconnected during playback", json.getString("error"));
        assertEquals("0||as:0||end:5", json.getString("seekPositions"));
    }

    @Test
    public void playAfterAPauseResumesOnFocusGainAndABackgroundPauseHoldsOnReconnect() {
        ActivityController<CustomVideoActivity> screen = screen("video");
        idleFor(2000);
        View playPause = controls(screen.get()).getChildAt(0);
        // Pausing and then playing again means the user last chose to play, so after a transient
        // loss, regaining focus resumes playback.
        playPause.performClick();
        playPause.performClick();
        screen.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        screen.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());
        // Going to the background pauses playback, and a reconnect while stopped does not
        // relaunch.
        screen.pause().stop();
        assertFalse(player.isPlaying());
        network(screen.get(), false);
        network(screen.get(), true);
        assertEquals(null, shadowOf(screen.get()).getNextStartedActivity());
        screen.destroy();
        AudioManager audio = screen.get().getSystemService(AudioManager.class);
        // Destroying the screen gives up audio focus, with the activity itself as the listener.
        assertEquals(screen.get(), shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void controlsHideAfterThreeSecondsUnlessAudioAndBackBeforePlaybackReportsNoDuration() throws Exception {
        CustomVideoActivity video = play("video");
        // After 3 s, a video hides its controls and the navigation bar.
        idleFor(3000);
        assertEquals(View.GONE, controls(video).getVisibility());
        assertTrue((video.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        // A tap on the video view shows the controls again.
        video.findViewById(R.id.custom_video_view).performClick();
        assertEquals(View.VISIBLE, controls(video).getVisibility());

        CustomVideoActivity audio = play("audio");
        idleFor(3000);
        // Audio keeps its controls on screen, and its view does not take taps.
        assertEquals(View.VISIBLE, controls(audio).getVisibility());
        assertFalse(audio.findViewById(R.id.custom_video_view).isClickable());

        // A 10-second preparation means back is pressed before playback begins, so the duration is
        // 0 and the seek log is empty.
        media.setPreparationDelay(10000);
        CustomVideoActivity unprepared = play("video");
        unprepared.onBackPressed();
        JSONObject json = insights(unprepared);
        assertEquals(0, json.getInt("duration"));
        assertEquals("", json.getString("seekPositions"));
    }

    @Test
    public void insightsSurviveAParcelAndAViewDrawsIntoABitmapOfItsSize() {
        VideoInsights insights = new VideoInsights("v1");
        insights.setPauseCount(2);
        insights.appendSeeks("|bs:1|as:5");
        insights.setError("e");
        insights.setVolumeChangeCount(3);
        insights.setIsComplete(1);
        // Writes to a parcel and reads back from position 0, as a relaunch intent would carry the
        // insights.
        Parcel parcel = Parcel.obtain();
        insights.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VideoInsights copy = VideoInsights.CREATOR.createFromParcel(parcel);
        assertEquals("v1", copy.getVideoIdentifier());
        assertEquals(2, copy.getPauseCount());
        // appendSeeks adds to the opening "0||as:0" that a new VideoInsights starts with.
        assertEquals("0||as:0|bs:1|as:5", copy.getSeeks());
        assertEquals("e", copy.getError());
        assertEquals(3, copy.getVolumeChangeCount());
        assertEquals(1, copy.getIsComplete());

        // A 30 by 20 red view, laid out so it has a size; the bitmap matches that size, and its
        // centre pixel is red.
        View view = new View(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams(30, 20));
        view.layout(0, 0, 30, 20);
        view.setBackgroundColor(Color.RED);
        Bitmap bitmap = CustomVideoActivity.loadBitmapFromView(view);
        assertEquals(30, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(15, 10));
    }
}
