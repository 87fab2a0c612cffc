package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalvotro")
public class HKPlayTest {
    private static String text(HKPlayActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void sampleOpensPlaysSeeksByDragAndItsButtonsOpenTheirScreens() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        HKCommonUtils.addSample(RuntimeEnvironment.getApplication());
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                HKRecording.CONTENT_URI, null, "type=1", null, null);
        c.moveToFirst();
        Intent open = new Intent().setData(ContentUris.withAppendedId(HKRecording.CONTENT_URI, c.getLong(c.getColumnIndex("_id"))));
        c.close();
        HKPlayActivity play = Robolectric.buildActivity(HKPlayActivity.class, open).setup().get();
        assertEquals(play.getString(R.string.history_sample_text), text(play, R.id.play_title));

        play.findViewById(R.id.play).performClick();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        HorizontalScrollView scroll = play.findViewById(R.id.scroll);
        assertTrue(scroll.getScrollX() > 0);

        // Dragging back to the first second seeks there.
        float unit = ((HKPlayWaveView) play.findViewById(R.id.frequence_wave)).getUnitX();
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 320, 100, 0));
        scroll.scrollTo(Math.round(unit), 0);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 340, 100, 0));
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals("00:01", text(play, R.id.audio_time));
        assertEquals("140", text(play, R.id.frequence_num));

        play.findViewById(R.id.play_tips).performClick();
        assertEquals(HKWaveSampleActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
        play.findViewById(R.id.play_back).performClick();
        assertEquals(HKHistoryActivity.class.getName(), shadowOf(play).getNextStartedActivity().getComponent().getClassName());
    }
}
