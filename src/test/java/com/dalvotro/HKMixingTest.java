package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;


import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.view.HKHistoryItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class HKMixingTest {
    private final Context mCtx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        HKCommonUtils.copyRawMusic(mCtx); // as main does on each start
    }

    @Test
    public void babyModeMixesSampleWithBundledSongAndSavesIt() throws Exception {
        HKCommonUtils.addSample(mCtx);
        HKMixingActivity mix = Robolectric.buildActivity(HKMixingActivity.class,
                new Intent(mCtx, HKMixingActivity.class).putExtra("isMaMaMode", false)).setup().get();
        mix.findViewById(R.id.mix_rec_title).performClick();
        Intent pick = shadowOf(mix).getNextStartedActivityForResult().intent;
        Activity hist = Robolectric.buildActivity(HKHistoryActivity.class, pick).setup().get();
        historyItem(hist, "").performClick();
        shadowOf(mix).receiveResult(pick, shadowOf(hist).getResultCode(), shadowOf(hist).getResultIntent());
        assertTrue(HKTestEnv.screen(mix), HKTestEnv.screen(mix).contains(mix.getString(R.string.mix_sample)));

        pickSong(mix, "song_one");
        final String song = mix.getString(R.string.PLEASURE_MUSIC_1);
        until(() -> HKTestEnv.screen(mix).contains(song) && mix.findViewById(R.id.mix_music_play).isEnabled());

        final AtomicLong played = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        mix.findViewById(R.id.mix_rec_play).performClick();
        until(() -> played.get() > 0);
        mix.findViewById(R.id.mix_music_play).performClick();
        tapMixBar(mix, false);
        until(() -> played.get() > 30000);

        tapMixBar(mix, true);
        until(mix::isFinishing);
        Intent next = shadowOf(mix).getNextStartedActivity();
        assertEquals(HKPlayMixingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(8, next.getIntExtra("type", 0));
        Cursor c = mCtx.getContentResolver().query(HKRecording.CONTENT_URI, null,
                "_id=" + next.getIntExtra("recordId", 0), null, null);
        assertTrue(c.moveToFirst());
        assertEquals(song, c.getString(c.getColumnIndex("data0")));
        assertTrue(new File(c.getString(c.getColumnIndex("path1"))).length() > 30000);
        c.close();

        Activity history = Robolectric.buildActivity(HKHistoryActivity.class).setup().get();
        historyItem(history, song);
    }

    // Opens the song page from the mixer, taps an entry and hands its result back.
    private void pickSong(HKMixingActivity mix, String key) {
        mix.findViewById(R.id.mix_music_title).performClick();
        Intent req = shadowOf(mix).getNextStartedActivityForResult().intent;
        PreferenceActivity songs = Robolectric.buildActivity(HKSongSelectActivity.class, req).setup().get();
        Preference p = songs.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Intent result = shadowOf(songs).getResultIntent();
        Uri uri = result.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mCtx, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2300");
        shadowOf(mix).receiveResult(req, shadowOf(songs).getResultCode(), result);
    }

    private static HKHistoryItemView historyItem(Activity hist, String text) throws Exception {
        until(() -> find(hist.getWindow().getDecorView(), text) != null);
        return find(hist.getWindow().getDecorView(), text);
    }

    private static HKHistoryItemView find(View v, String text) {
        if (v instanceof HKHistoryItemView && HKTestEnv.screen((Activity) v.getContext()).contains(text)) {
            return (HKHistoryItemView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            HKHistoryItemView found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Draws the mix bar (its buttons exist once drawn) and taps pre-listen or save.
    private static void tapMixBar(Activity a, boolean save) {
        View v = a.findViewById(R.id.mix_bottom);
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        int w = v.getResources().getDisplayMetrics().widthPixels;
        float s = w * 0.6f / 300, x = save ? w * 0.8f - 38 * s : w * 0.2f + 38 * s;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
        }
    }

    // Runs the main looper until the condition holds, letting worker threads go on.
    static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }
}
