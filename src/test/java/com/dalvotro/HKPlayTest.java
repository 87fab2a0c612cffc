/*
 * Checks the playback screen with the whole app package instrumented. openSample() inserts the
 * sample recording, finds its type 1 row and opens the screen on that row's URI. A create listener
 * collects every shadow media player in creation order, so tests can check that players end
 * released. Dragging the wave scroll to n times getUnitX() seeks to second n, and the shown time
 * and beat value follow. The last test stores a recording whose file cannot be prepared, and
 * expects an alert and an ended player.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.view.HKPlayWaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalvotro")
public class HKPlayTest {
    /**
     * Filled in creation order, so index 0 is the first player the screen made and the last index
     * is the newest.
     */
    private final List<ShadowMediaPlayer> mPlayers = new ArrayList<>();

    private static String text(HKPlayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private HKPlayActivity openSample() {
        // External storage is marked mounted before the sample is added or the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 5000 ms, which lets the sample's player prepare and play under
        // Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        HKCommonUtils.addSample(RuntimeEnvironment.getApplication());
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                HKRecording.CONTENT_URI, null, "type=1", null, null);
        c.moveToFirst();
        Intent open = new Intent().setData(ContentUris.withAppendedId(HKRecording.CONTENT_URI, c.getLong(c.getColumnIndex("_id"))));
        c.close();
        return Robolectric.buildActivity(HKPlayActivity.class, open).setup().get();
    }

    /** Drags the wave so that it comes to rest at x. */
    private static void drag(HorizontalScrollView scroll, int x) {
        // Down, move and up with a 20-pixel move make the gesture a drag. scrollTo sets the
        // resting position directly, and the short idle runs what the release posted.
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 320, 100, 0));
        scroll.scrollTo(x, 0);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 340, 100, 0));
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    @Test
    public void sampleOpensPlaysSeeksByDragAndItsButtonsOpenTheirScreens() {
        HKPlayActivity play = openSample();
        assertEquals(play.getString(R.string.history_sample_text), text(play, R.id.play_title));

        play.findViewById(R.id.play).performClick();
        // Two seconds of playback move the wave, so its scroll position is past zero.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        HorizontalScrollView scroll = play.findViewById(R.id.scroll);
        assertTrue(scroll.getScrollX() > 0);

        // Dragging back to the first second seeks there.
        float unit = ((HKPlayWaveView) play.findViewById(R.id.frequence_wave)).getUnitX();
        // Resting one unit from the start seeks to second one, where the sample's beat value is
        // 140.
        drag(scroll, Math.round(unit));
        assertEquals("00:01", text(play, R.id.audio_time));
        assertEquals("140", text(play, R.id.frequence_num));

        play.findViewById(R.id.play_tips).performClick();
        assertEquals(HKWaveSampleActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        play.findViewById(R.id.play_back).performClick();
        assertEquals(HKHistoryActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(0).getState()); // released on leaving
    }

    @Test
    public void playAfterDraggingWhileIdleStartsTheClockAtTheDraggedSecond() {
        HKPlayActivity play = openSample();
        HorizontalScrollView scroll = play.findViewById(R.id.scroll);
        // The drag happens before play, so 300 ms after play the clock shows 00:02 rather than
        // starting from zero.
        drag(scroll, Math.round(2 * ((HKPlayWaveView) play.findViewById(R.id.frequence_wave)).getUnitX()));
        play.findViewById(R.id.play).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals("00:02", text(play, R.id.audio_time));
    }

    @Test
    public void aRecordingThatCannotBePreparedSaysSoAndPlayDoesNothing() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(shadow));
        String wav = HKCommonUtils.getAudioPath() + "/broken.wav";
        java.nio.file.Files.write(new java.io.File(wav).toPath(), new byte[100]);
        // The file exists, but the player is made to fail on this exact source, so preparing it
        // throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(wav), new IOException("cannot prepare"));
        ContentValues cv = new ContentValues();
        cv.put("type", 2);
        cv.put("path1", wav);
        // The row lasts 3000 ms and has two beats, 140 and 141, at 1.0 and 2.0 seconds.
        cv.put("duration_time", 3000);
        cv.put("beat_value", "140,141");
        cv.put("beat_time", "1.0,2.0");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(HKRecording.CONTENT_URI, cv);
        HKPlayActivity play = Robolectric.buildActivity(HKPlayActivity.class, new Intent().setData(uri)).setup().get();
        // Polls up to 500 times, with a real 10 ms sleep and looper idling each time, until an
        // alert appears.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(play.getString(R.string.play_no_file_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failed prepare, the newest player is released.
        assertEquals(ShadowMediaPlayer.State.END, mPlayers.get(mPlayers.size() - 1).getState());
        // No assertion follows: the play click after the failure only has to raise nothing.
        play.findViewById(R.id.play).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }
}
