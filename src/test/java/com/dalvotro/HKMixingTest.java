/*
 * Exercises the mixing flow end to end: picking a recording and a song for the mixer, previewing
 * and saving the mix, playing a saved mix and sharing it as AMR, and refusing unusable songs from
 * the phone. Activities that return results are built separately, and their results are forwarded
 * with receiveResult, so a pick travels from the mixer to the history or song page and back as it
 * would on a device. MediaStoreProvider serves the one media row a test places in mRow, and
 * insertMix() writes recording rows directly. until() pumps the main looper while worker threads
 * decode, mix or convert audio. HKMixingMamaTest reuses pickLocalSong, pickSong, tapMixBar, until
 * and the provider.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.view.HKHistoryItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class HKMixingTest {
    private final Context mCtx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers block counts for external storage so free-space checks have figures to read.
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
        // An empty text matches the first history item found, which here is the sample added
        // above.
        historyItem(hist, "").performClick();
        // The history activity's result code and intent are handed back to the mixer as the answer
        // to its pick request.
        shadowOf(mix).receiveResult(pick, shadowOf(hist).getResultCode(), shadowOf(hist).getResultIntent());
        assertTrue(HKTestEnv.screen(mix), HKTestEnv.screen(mix).contains(mix.getString(R.string.mix_sample)));

        pickSong(mix, "song_one");
        final String song = mix.getString(R.string.PLEASURE_MUSIC_1);
        until(() -> HKTestEnv.screen(mix).contains(song) && mix.findViewById(R.id.mix_music_play).isEnabled());

        final AtomicLong played = new AtomicLong();
        final AtomicBoolean hold = new AtomicBoolean(true); // each track plays on at its first write
        // The listener counts every byte written to any AudioTrack and blocks the writing thread
        // while hold is set. No track can run past its first write until hold is released.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.addAndGet(data.length);
            while (hold.get()) {
                LockSupport.parkNanos(1000000);
            }
        });
        mix.findViewById(R.id.mix_rec_play).performClick();
        // Waiting for the first write confirms the recording's track is playing before the song
        // and the preview start.
        until(() -> played.get() > 0);
        mix.findViewById(R.id.mix_music_play).performClick();
        // The preview is started, left running for a second, stopped and started again.
        tapMixBar(mix, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapMixBar(mix, false);
        tapMixBar(mix, false); // stopped after a second and restarted, the preview counts from 0
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", ((TextView) mix.findViewById(R.id.mix_time_start)).getText().toString());
        hold.set(false);
        // Once released, the tracks must write more than 30000 bytes in all before the mix is
        // saved.
        until(() -> played.get() > 30000);

        tapMixBar(mix, true);
        until(mix::isFinishing);
        Intent next = shadowOf(mix).getNextStartedActivity();
        assertEquals(HKPlayMixingActivity.class.getName(), next.getComponent().getClassName());
        // The non-mama mix is expected to be saved as type 8 and opened in the mix player.
        assertEquals(8, next.getIntExtra("type", 0));
        Cursor c = mCtx.getContentResolver().query(HKRecording.CONTENT_URI, null,
                "_id=" + next.getIntExtra("recordId", 0), null, null);
        assertTrue(c.moveToFirst());
        assertEquals(song, c.getString(c.getColumnIndex("data0")));
        assertTrue(new File(c.getString(c.getColumnIndex("path1"))).length() > 30000);
        c.close();

        Activity history = Robolectric.buildActivity(HKHistoryActivity.class).setup().get();
        // A fresh history screen must list an item showing the song title; historyItem fails
        // through until() if none appears.
        historyItem(history, song);
    }

    @Test
    public void mixPlayerPlaysSavedMixAndSharesItAsAmr() throws Exception {
        String wav = HKCommonUtils.getAudioPath() + "/mix.wav";
        // The beats string is stored as given in beat_value.
        int id = insertMix(wav, 8, "Lullaby 2", "140,141");
        ContentValues cv = new ContentValues();
        cv.put("type", 8);
        cv.put("remote_id", id);
        cv.put("title", "Lullaby 2");
        // An HKBase row of the same type, its remote_id set to the recording's id, is added next
        // to the recording.
        mCtx.getContentResolver().insert(HKBase.CONTENT_URI, cv);
        // The player shadow is told the file lasts 5000 ms and prepares with no delay, so playing
        // and then idling 1 s moves the elapsed-time label.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(5000, 0));

        Activity hist = Robolectric.buildActivity(HKHistoryActivity.class).setup().get();
        historyItem(hist, "Lullaby 2").performClick();
        Intent it = shadowOf(hist).getNextStartedActivity();
        Activity play = Robolectric.buildActivity(HKPlayMixingActivity.class, it).setup().get();
        until(() -> HKTestEnv.screen(play).contains("Lullaby 2"));
        play.findViewById(R.id.play_mix_play).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((TextView) play.findViewById(R.id.play_mix_time_start)).getText().toString().endsWith("01"));

        play.findViewById(R.id.play_mix_share).performClick();
        // Item 5 of the share dialog is chosen, and the test then waits for a chooser to be
        // started.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        final ShadowActivity.IntentForResult[] chooser = new ShadowActivity.IntentForResult[1];
        // Each poll takes the next intent started for a result, and the loop ends only on one
        // whose action is the chooser.
        until(() -> (chooser[0] = shadowOf(play).getNextStartedActivityForResult()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].intent.getAction())); // the email
        byte[] amr = Files.readAllBytes(new File(HKCommonUtils.getAudioPath(),
                play.getString(R.string.play_mix_title1) + ".amr").toPath());
        assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
        assertEquals(0x3C, amr[6]); // MR122 frame header, 32 bytes a 20 ms frame
        // 5000 ms at 20 ms a frame is 250 frames of 32 bytes, after the 6-byte header.
        assertEquals(6 + 250 * 32, amr.length); // 5 s of 8 kHz PCM
    }

    @Test
    public void mixWithoutBeatValuesPlaysAndShowsZero() throws Exception {
        String wav = HKCommonUtils.getAudioPath() + "/sleep.wav";
        int id = insertMix(wav, 16, "Rain", null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Activity play = Robolectric.buildActivity(HKPlayMixingActivity.class, new Intent()
                .putExtra("type", 16).putExtra("recordId", id)).setup().get();
        until(() -> HKTestEnv.screen(play).contains("Rain"));
        play.findViewById(R.id.play_mix_play).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((TextView) play.findViewById(R.id.play_mix_time_start)).getText().toString().endsWith("01"));
        // With no beat values stored, the rate field shows three zeros.
        assertEquals("000", ((TextView) play.findViewById(R.id.play_mix_fq_num)).getText().toString());
    }

    @Test
    public void localSongFromMediaStoreIsConvertedToWavForTheMix() throws Exception {
        File mp3 = new File(Environment.getExternalStorageDirectory(), "Music/my_song.mp3");
        mp3.getParentFile().mkdirs();
        // The bundled third song, copied to the audio path by copyRawMusic in setUp, becomes the
        // phone's mp3.
        HKCommonUtils.copyFile(HKCommonUtils.getAudioPath() + "/" + mCtx.getString(R.string.PLEASURE_MUSIC_3) + ".mp3",
                mp3.getPath());
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get().mRow =
                new Object[] {7, mp3.getPath(), "My Song"};
        Uri uri = Uri.parse("content://media/external/audio/media/7");
        // The retriever shadow reports 2300 ms for this uri, which the length label shows
        // truncated to 00:02.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mCtx, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2300");

        HKMixingActivity mix = Robolectric.buildActivity(HKMixingActivity.class,
                new Intent(mCtx, HKMixingActivity.class).putExtra("isMaMaMode", false)).setup().get();
        pickLocalSong(mix, uri);
        until(() -> HKTestEnv.screen(mix).contains("My Song") && mix.findViewById(R.id.mix_music_play).isEnabled());
        assertEquals("00:02", ((TextView) mix.findViewById(R.id.mix_music_time)).getText().toString());
        // The converted file takes the media title as its name, not the mp3's file name.
        assertTrue(new File(HKCommonUtils.getAudioPath(), "My Song.wav").length() > 30000); // 8 kHz mono 16-bit
    }

    @Test
    public void mediaStoreSongMissingOrOfOtherFormatIsRefused() throws Exception {
        MediaStoreProvider store = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        HKMixingActivity mix = Robolectric.buildActivity(HKMixingActivity.class).setup().get();
        Uri uri = Uri.parse("content://media/external/audio/media/3");
        File ogg = new File(HKCommonUtils.getAudioPath(), "song.ogg");
        // In the first round the file does not exist yet, which draws the invalid-data toast. It
        // is then created empty, so the second round finds a file of a type that is not accepted.
        for (int msg : new int[] {R.string.mix_invalid_data, R.string.mix_invalid_format}) {
            store.mRow = new Object[] {3, ogg.getPath(), "Song"};
            mix.findViewById(R.id.mix_music_title).performClick();
            shadowOf(mix).receiveResult(shadowOf(mix).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(uri));
            assertEquals(mix.getString(msg), ShadowToast.getTextOfLatestToast());
            assertFalse(mix.findViewById(R.id.mix_music_play).isEnabled());
            ogg.createNewFile(); // then it exists, but is no mp3 or wav
        }
        File bare = new File(HKCommonUtils.getAudioPath(), "song"); // no extension and no title
        bare.createNewFile();
        store.mRow = new Object[] {3, bare.getPath(), null};
        mix.findViewById(R.id.mix_music_title).performClick();
        shadowOf(mix).receiveResult(shadowOf(mix).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(uri));
        // The file exists, so the toast is about its format rather than invalid data.
        assertEquals(mix.getString(R.string.mix_invalid_format), ShadowToast.getTextOfLatestToast());
    }

    /** The media store's audio table, answering for the one entry a test puts in. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The one entry's values in column order _id, data, title, set by the test after the
         * provider is created.
         */
        Object[] mRow;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE});
            // The uri's last segment is compared with the id as a string, so a uri ending in /5
            // matches a row with id 5. Any other id yields an empty cursor with the same columns.
            if (String.valueOf(mRow[0]).equals(uri.getLastPathSegment())) {
                c.addRow(mRow);
            }
            return c;
        }

        /**
         * These tests use only query; the other operations return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // Opens the song page, chooses a song from the phone (the picker answers with the uri) and hands it back.
    /** A 5 s mix record of the given type, its file a copy of the sample; beats may be null. */
    private int insertMix(String wav, int type, String title, String beats) {
        // addSample supplies sample.wav, which is copied to the given path so each record points
        // at a real file.
        HKCommonUtils.addSample(mCtx);
        HKCommonUtils.copyFile(HKCommonUtils.getAudioPath() + "/sample.wav", wav);
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("path1", wav);
        cv.put("data0", title);
        cv.put("duration_time", 5000);
        if (beats != null) {
            cv.put("beat_value", beats);
        }
        // The new row's id is parsed from the uri the insert returns.
        return (int) ContentUris.parseId(mCtx.getContentResolver().insert(HKRecording.CONTENT_URI, cv));
    }

    static void pickLocalSong(HKMixingActivity mix, Uri uri) {
        mix.findViewById(R.id.mix_music_title).performClick();
        Intent req = shadowOf(mix).getNextStartedActivityForResult().intent;
        PreferenceActivity songs = Robolectric.buildActivity(HKSongSelectActivity.class, req).setup().get();
        Preference local = songs.findPreference("song_local");
        // The local entry must start an ACTION_GET_CONTENT request; answering it with the uri must
        // finish the song page, whose result then goes back to the mixer.
        local.getOnPreferenceClickListener().onPreferenceClick(local);
        Intent get = shadowOf(songs).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(songs).receiveResult(get, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(songs.isFinishing());
        shadowOf(mix).receiveResult(req, shadowOf(songs).getResultCode(), shadowOf(songs).getResultIntent());
    }

    // Opens the song page from the mixer, taps an entry and hands its result back.
    static void pickSong(HKMixingActivity mix, String key) {
        mix.findViewById(R.id.mix_music_title).performClick();
        Intent req = shadowOf(mix).getNextStartedActivityForResult().intent;
        PreferenceActivity songs = Robolectric.buildActivity(HKSongSelectActivity.class, req).setup().get();
        Preference p = songs.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Intent result = shadowOf(songs).getResultIntent();
        // The chosen song comes back in the ringtone-picked-uri extra. A 2300 ms duration is
        // registered for it before the result is delivered, so the mixer can read a length.
        Uri uri = result.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(mix, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2300");
        shadowOf(mix).receiveResult(req, shadowOf(songs).getResultCode(), result);
    }

    private static HKHistoryItemView historyItem(Activity hist, String text) throws Exception {
        // Items may fill in after setup, so the tree is searched again until a match appears, and
        // once more to return it.
        until(() -> find(hist.getWindow().getDecorView(), text) != null);
        return find(hist.getWindow().getDecorView(), text);
    }

    private static HKHistoryItemView find(View v, String text) {
        // The search is depth-first: a history item whose collected text contains the string is
        // returned before its siblings are searched, and an empty string matches the first item
        // met.
        if (v instanceof HKHistoryItemView && text(v).contains(text)) {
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

    private static String text(View v) {
        // Each TextView adds its text plus a space, then its children follow in order, so an
        // item's text is all its labels joined.
        String s = v instanceof TextView ? ((TextView) v).getText() + " " : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    // Draws the mix bar (its buttons exist once drawn) and taps pre-listen or save.
    static void tapMixBar(Activity a, boolean save) {
        View v = a.findViewById(R.id.mix_bottom);
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        int w = v.getResources().getDisplayMetrics().widthPixels;
        // The buttons are placed from the screen width w: s = w·0.6/300, save sits at 0.8w − 38s
        // and preview at 0.2w + 38s. For w = 480, s = 0.96, so save is tapped at x ≈ 347.5 and
        // preview at x ≈ 132.5, both at half the bar's height.
        float s = w * 0.6f / 300, x = save ? w * 0.8f - 38 * s : w * 0.2f + 38 * s;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up go straight to the bar view at the same point, with zero event times.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, v.getHeight() / 2f, 0));
        }
    }

    // Runs the main looper until the condition holds, letting worker threads go on.
    static void until(Callable<Boolean> done) throws Exception {
        boolean ok = done.call();
        // Up to 4000 rounds of a looper idle and a 5 ms park, roughly 20 s plus idle time, before
        // the assert fails.
        for (int i = 0; i < 4000 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Parking, rather than only idling, gives the decoding and mixing threads time to run
            // between checks.
            LockSupport.parkNanos(5000000);
            ok = done.call();
        }
        assertTrue(ok);
    }
}
