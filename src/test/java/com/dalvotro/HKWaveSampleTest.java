/*
 * Walks the sample wave screen through its four samples, then checks the time and rate readouts
 * after a scroll. Five checks with a switch between each show titles 1 to 4 and then 1 again, each
 * time with one wave view in the container. The scroll is done as a drag: a down touch, scrollTo
 * by five wave units, then an up touch. The readouts are read after 20 ms of main-looper time.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.view.HKPlayWaveView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HKWaveSampleTest {
    private static String text(HKWaveSampleActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fourSamplesSwitchInTurnAndTheReadoutsFollowTheScroll() {
        HKWaveSampleActivity a = Robolectric.buildActivity(HKWaveSampleActivity.class).setup().get();
        String[] subjects = {"Normal heart rate", "Rise with movement", "Baby asleep", "Mother's pulse picked up", "Normal heart rate"};
        for (int i = 0; i < subjects.length; i++) {
            // (i % 4 + 1) gives 1, 2, 3, 4, 1 for i = 0 to 4, so the fifth check covers the wrap
            // back to the first sample.
            assertEquals("Sample wave " + (i % 4 + 1), text(a, R.id.wave_title));
            assertEquals(subjects[i], text(a, R.id.wave_subject));
            // Exactly one child each time, so switching replaces the wave view instead of adding
            // another.
            assertEquals(1, ((LinearLayout) a.findViewById(R.id.wave_container)).getChildCount());
            if (i < 4) {
                a.findViewById(R.id.switch_wave).performClick();
            }
        }

        HorizontalScrollView scroll = a.findViewById(R.id.scroll);
        HKPlayWaveView wave = (HKPlayWaveView) ((LinearLayout) a.findViewById(R.id.wave_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        // Five x-units of the wave, rounded to whole pixels; the time readout should then read
        // 00:05.
        scroll.scrollTo(Math.round(5 * wave.getUnitX()), 0);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
        // Lets delayed main-looper work that follows the up touch run before the readouts are
        // checked.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals("00:05", text(a, R.id.audio_time));
        assertEquals("138", text(a, R.id.frequence_num));
    }
}
