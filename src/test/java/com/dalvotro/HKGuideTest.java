/*
 * Robolectric tests for the guide screen. Its second page plays a sample while a chart scrolls and
 * time and rate readouts update; leaving that page stops playback. The tests also cover the mute,
 * buy and enter buttons. setUp registers media info for the raw sample so ShadowMediaPlayer can
 * prepare and play it, and records every MediaPlayer created, so a test can reach the one the
 * activity is using. swipeLeft delivers a drag to the pager and then runs the main looper, so
 * page-change handlers have already run when it returns.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvotro.view.HKPlayWaveView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HKGuideTest {
    /**
     * Players are filled in by the create listener in order of creation, so the last entry is the
     * newest.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<>();
    private HKGuideActivity mGuide;

    @Before
    public void setUp() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer needs media info registered for a data source before a player can use
        // it. This entry gives a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + c.getPackageName() + "/"
                + R.raw.sample), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        mGuide = Robolectric.buildActivity(HKGuideActivity.class).setup().get();
    }

    /** Drags the pager one page to the left, as a finger does. */
    private void swipeLeft() {
        View pager = mGuide.findViewById(R.id.scrollLayout);
        long t = SystemClock.uptimeMillis();
        // Coordinates scale with the pager's width: down at 90%, moves to 50% and 10% within 100
        // ms, and up at 10%. That is a leftward drag over 80% of the width.
        int w = pager.getWidth();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.5f, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.1f, 100, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, 100, 0));
        // Scrolling and page-change callbacks are posted to the main looper, so it is idled here.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pageTwoPlaysTheSampleWhileTheChartMoves() {
        View chart = mGuide.findViewById(R.id.scroll);
        TextView time = mGuide.findViewById(R.id.audio_time);
        swipeLeft();
        assertTrue(((RadioButton) mGuide.findViewById(R.id.rb_first)).isChecked());
        // The newest player is the one the second page uses.
        MediaPlayer player = mPlayers.get(mPlayers.size() - 1);
        assertTrue(player.isPlaying());

        // The chart and readouts follow the player's position: 2.05 s at the last 100 ms refresh.
        ShadowLooper.idleMainLooper(2060 - player.getCurrentPosition(), TimeUnit.MILLISECONDS);
        assertEquals("00:02", time.getText().toString());
        assertEquals("143", ((TextView) mGuide.findViewById(R.id.frequence_num)).getText().toString());
        int x = chart.getScrollX();
        assertTrue(x > 0);
        // Another second of playback must push the chart further right than before.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(chart.getScrollX() > x);

        swipeLeft();
        assertFalse(player.isPlaying());
        // The first player was already released when page two made its own.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mPlayers.get(0)).getState()); // replaced on page two
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void sampleEndLeavesTheChartAtItsEnd() {
        swipeLeft();
        // Six seconds is past the 5000 ms duration registered in setUp, so completion has fired.
        // The chart then sits at the wave's full width and the time reads the whole five seconds.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        HKPlayWaveView wave = mGuide.findViewById(R.id.frequence_wave);
        assertEquals(Math.round(wave.getWaveWidth()), mGuide.findViewById(R.id.scroll).getScrollX());
        assertEquals("00:05", ((TextView) mGuide.findViewById(R.id.audio_time)).getText().toString());
    }

    @Test
    public void muteTogglesTheMusicStream() {
        AudioManager am = (AudioManager) mGuide.getSystemService(Context.AUDIO_SERVICE);
        // The same button toggles mute on the music stream; a second press restores it.
        mGuide.findViewById(R.id.guide_mute).performClick();
        assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
        mGuide.findViewById(R.id.guide_mute).performClick();
        assertFalse(am.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void buyOpensTheShopAndEnterOpensMain() {
        mGuide.findViewById(R.id.guide_buy).performClick();
        Intent shop = shadowOf(mGuide).getNextStartedActivity();
        assertEquals(HKAlipayActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("http://www.vendor.example/client1.html", shop.getStringExtra("url"));
        // Enter starts the main screen and also finishes the guide.
        mGuide.findViewById(R.id.iv_enter).performClick();
        assertEquals(HKMainActivity.class.getName(),
                shadowOf(mGuide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mGuide.isFinishing());
    }
}
