/*
 * Drives the recording screen end to end against a scripted microphone. Probe is Robolectric's
 * AudioRecord source and hands the app's reader thread PCM only when feed offers it, so each
 * quarter second of sound goes with a quarter second of main-looper time. pulses builds that sound
 * as beat bursts whose phase carries on across calls through fed. Each test plugs in a headset by
 * broadcast, may activate the device and register free storage, then feeds sound, taps the record
 * button and checks views, dialogs, toasts, the provider row and the saved file.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.provider.HKRecording;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * LEGACY graphics mode makes ShadowCanvas record draw calls, which drawn relies on to count lines
 * and read drawn text.
 */
@RunWith(RobolectricTestRunner.class)
// The app's own classes are instrumented so that its System.currentTimeMillis() runs on Robolectric's clock.
@Config(instrumentedPackages = "com.dalvotro")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HKRecordTest {
    /** The probe's PCM: the reader thread takes one quarter second at a time, in step with the clock. */
    static final class Probe implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Chunks queued by feed: one array is a quarter second of PCM, and an empty array makes a
         * waiting read return 0.
         */
        final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        /**
         * Gets one permit each time the reader has used up its chunk and asks for the next, so
         * feed can tell that everything given so far was read.
         */
        final Semaphore waiting = new Semaphore(0);
        /**
         * Set by close; a later read that needs data gets null and returns 0 without waiting.
         */
        volatile boolean closed;
        /**
         * The thread that last read, kept so awaitReader can stop waiting once it has died.
         */
        volatile Thread reader;
        /**
         * cur and pos are used only on the reader thread: the chunk being drained and how far into
         * it.
         */
        byte[] cur;
        int pos;

        @Override
        public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
            reader = Thread.currentThread();
            try {
                // A new chunk is fetched only when the current one is spent, so one chunk larger
                // than len is handed out over several reads.
                if (cur == null || pos == cur.length) {
                    // Released before blocking, so the permit means the previous chunk was fully
                    // read.
                    waiting.release();
                    // The 10 s poll bounds how long a reader can hang when nothing feeds it.
                    cur = closed ? null : chunks.poll(10, TimeUnit.SECONDS);
                    pos = 0;
                    // A timeout, close, or the empty chunk all give a 0-byte read; the next call
                    // fetches again, since cur is null or pos equals its length 0.
                    if (cur == null || cur.length == 0) {
                        return 0;
                    }
                }
            } catch (InterruptedException e) {
                return 0;
            }
            // With a 4000-byte chunk and len 1280, reads return 1280, 1280, 1280, then 160, and
            // the next call fetches a new chunk.
            int n = Math.min(len, cur.length - pos);
            System.arraycopy(cur, pos, b, off, n);
            pos += n;
            return n;
        }

        /** Waits until the reader has handled all it was given; false once it has ended. */
        boolean awaitReader() throws InterruptedException {
            // Up to 1000 tries of 10 ms, about 10 s, as long as the reader's own poll.
            for (int i = 0; i < 1000; i++) {
                if (waiting.tryAcquire(10, TimeUnit.MILLISECONDS)) {
                    return true;
                }
                // A dead reader will never release again, so further waiting could only end in the
                // AssertionError.
                if (reader != null && !reader.isAlive()) {
                    return false;
                }
            }
            throw new AssertionError("reader did not come back");
        }

        void close() {
            closed = true;
            // The empty chunk wakes a reader already blocked in poll at once instead of after 10
            // s.
            chunks.add(new byte[0]);
        }
    }

    /** 8 kHz 16-bit PCM: a 300 Hz burst of 60 ms at each beat. */
    static byte[] pulses(double bpm, double fromSec, double seconds) {
        // A quarter second gives 2000 samples, 4000 bytes, the same size as feed's silent chunk.
        int n = (int) (seconds * 8000);
        byte[] pcm = new byte[n * 2];
        // At 140 bpm the period is 60/140, about 0.429 s.
        double period = 60.0 / bpm;
        for (int i = 0; i < n; i++) {
            // Time is absolute from fromSec, so the beat grid and the sine phase carry on between
            // consecutive chunks.
            double t = fromSec + i / 8000.0;
            double inBeat = t % period;
            // In the first 60 ms of each period the sample is a 300 Hz sine of amplitude 12000,
            // inside the 16-bit range; elsewhere it is 0.
            short s = (short) (inBeat < 0.06 ? 12000 * Math.sin(2 * Math.PI * 300 * t) : 0);
            // Little-endian: low byte first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private final Probe probe = new Probe();
    /**
     * Seconds fed so far in this test, used as fromSec of the next chunk, so beats stay evenly
     * spaced across separate feed calls; silence counts too.
     */
    private double fed;

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        ShadowAudioRecord.setSource(probe);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Calendar noon = Calendar.getInstance();
        noon.set(2024, Calendar.MAY, 1, 12, 0, 0);
        // The clock is pinned before any activity starts, so the week count on the play screen
        // follows from it and the due date below.
        SystemClock.setCurrentTimeMillis(noon.getTimeInMillis());
        HKConfig.setDueDate("2024-08-01");
    }

    @After
    public void tearDown() {
        // Unblocks a reader still waiting for sound so it does not outlive the test by 10 s.
        probe.close();
    }

    private static void activate() {
        // Without activation the main screen shows the activation prompt instead of the recording
        // view.
        HKConfig.setActivation(true);
        HKConfig.setSerialNum("123456789012345");
        HKConfig.setPhoneNum("13800000000");
    }

    /** Feeds the probe's PCM a quarter second at a time while the clock moves on by as much. */
    private void feed(double bpm, double seconds) throws InterruptedException {
        // Each step waits until the reader has drained what it had, moves the main looper 250 ms
        // and queues the next quarter second; it stops early if the reader thread is gone.
        for (double t = 0; t < seconds - 1e-9 && probe.awaitReader(); t += 0.25) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            // bpm 0 means 4000 zero bytes, a quarter second of silence.
            probe.chunks.add(bpm == 0 ? new byte[4000] : pulses(bpm, fed, 0.25));
            fed += 0.25;
        }
        // Waits until the last chunk is drained, then returns the permit: the reader now blocks in
        // poll and releases nothing until fed, so the next feed's first awaitReader would
        // otherwise stall.
        if (probe.awaitReader()) {
            probe.waiting.release();
        }
        ShadowLooper.idleMainLooper();
    }

    private HKMainActivity plugIn() {
        HKMainActivity main = Robolectric.buildActivity(HKMainActivity.class).setup().get();
        // A headset-plug broadcast with state 1 and microphone 1 switches the main screen to the
        // recording view.
        main.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG")
                .putExtra("state", 1).putExtra("microphone", 1).putExtra("name", "probe"));
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, 50 ms apart, go through dispatchTouchEvent so touch
        // listeners on the view get them, not only click handlers.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** What a view draws, as Robolectric's canvas records it. */
    static ShadowCanvas drawn(View v) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        return shadowOf(canvas);
    }

    /** Waits for the save, which runs on a worker thread, and returns the screen it opens. */
    private static Intent nextActivity(android.app.Activity a) throws InterruptedException {
        Intent next = null;
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each time so the worker's
        // posted result can start the next screen.
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            next = shadowOf(a).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void probeReadsHeartRateRecordsWithTagAndOpensPlayScreen() throws Exception {
        activate();
        // Registers free space for external storage; with none registered the record click shows
        // the storage dialog instead.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        HKMainActivity main = plugIn();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rec_ll).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_ll).getVisibility());

        // Five seconds of 140 bpm before recording lets the rate display settle and the waveform
        // fill.
        feed(140, 5);
        assertEquals(140, Integer.parseInt(text(main, R.id.rec_fq_num)), 3);
        assertTrue(drawn(main.findViewById(R.id.rec_wave)).getLinePaintHistoryCount() > 100);

        // Recording covers 5 + 5 s of fed sound with one tag between, 10 s in all.
        main.findViewById(R.id.rec_rec).performClick();
        feed(140, 5);
        tap(main.findViewById(R.id.rec_tag));
        feed(140, 5);
        assertEquals("00:09", text(main, R.id.rec_audio_time));
        main.findViewById(R.id.rec_rec).performClick();
        // The second click stops recording; saving runs off the main thread, hence the polling
        // wait.
        Intent play = nextActivity(main);
        assertEquals(HKPlayActivity.class.getName(), play.getComponent().getClassName());

        Cursor c = main.getContentResolver().query(play.getData(), null, null, null, null);
        c.moveToFirst();
        String path = c.getString(c.getColumnIndex("path1"));
        long duration = c.getLong(c.getColumnIndex("duration_time"));
        // tag_time is comma-separated; one tap gives one entry.
        assertEquals(1, c.getString(c.getColumnIndex("tag_time")).split(",").length);
        c.close();
        assertTrue(path.endsWith(".wav"));
        assertEquals(10000, duration, 600);
        // 44 header bytes plus 16 bytes per millisecond (8000 two-byte samples a second): 10000 ms
        // gives 160044 bytes, allowed to miss by 8000 bytes, half a second.
        assertEquals(44 + duration * 16, new java.io.File(path).length(), 8000);

        // The shadow MediaPlayer plays only data sources it has media info for, so the saved file
        // is registered with its duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        HKPlayActivity p = Robolectric.buildActivity(HKPlayActivity.class, play).setup().get();
        // The title is set asynchronously; waits up to about 5 s for it.
        for (int i = 0; i < 500 && text(p, R.id.play_title).isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Week 26 + 6 days", text(p, R.id.play_title));
        ShadowCanvas info = drawn(p.findViewById(R.id.play_info));
        // Text events 1 and 2 of the info view are the average label and its value, within 2 of
        // 140.
        assertEquals("Average", info.getDrawnTextEvent(1).text);
        assertEquals(140, Integer.parseInt(info.getDrawnTextEvent(2).text), 2);
        p.findViewById(R.id.play).performClick();
        // After 2.5 s of playback the timeline has scrolled and the timer shows whole seconds,
        // 00:02.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(((HorizontalScrollView) p.findViewById(R.id.scroll)).getScrollX() > 0);
        assertEquals("00:02", text(p, R.id.audio_time));
        // 2.5 + 8.5 = 11 s runs past the 10 s recording, so playback has ended and replay shows.
        ShadowLooper.idleMainLooper(8500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, p.findViewById(R.id.replay).getVisibility());
    }

    @Test
    public void leavingWhileRecordingStoresTheFileAsWav() throws Exception {
        activate();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        // The controller is kept so the screen can be paused mid-recording.
        ActivityController<HKMainActivity> screen = Robolectric.buildActivity(HKMainActivity.class).setup();
        HKMainActivity main = screen.get();
        main.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG")
                .putExtra("state", 1).putExtra("microphone", 1).putExtra("name", "probe"));
        ShadowLooper.idleMainLooper();
        feed(140, 4);
        main.findViewById(R.id.rec_rec).performClick();
        feed(140, 4);
        screen.pause(); // the home key
        // Pausing while recording must already have stored a row of type 2.
        Cursor c = main.getContentResolver().query(HKRecording.CONTENT_URI, null, "type=2", null, null);
        assertTrue(c.moveToFirst());
        String path = c.getString(c.getColumnIndex("path1"));
        c.close();
        assertTrue(path, path.endsWith(".wav"));
        // More than the 44-byte header means samples were written before the pause.
        assertTrue(new java.io.File(path).length() > 44);
    }

    @Test
    public void plugInWithoutActivationShowsActivationPrompt() {
        // No activate() here, so the device counts as not activated.
        HKMainActivity main = plugIn();
        assertEquals(View.GONE, main.findViewById(R.id.rec_ll).getVisibility());
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.record_activation), dialog.getTitle().toString());
        // The dialog's positive button leads to the activation screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(HKActivationActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noStorageShowsTheCodesDialogAndFullStorageStopsAndSaves() throws Exception {
        activate();
        HKMainActivity main = plugIn();
        feed(140, 4);
        main.findViewById(R.id.rec_rec).performClick();
        ShadowLooper.idleMainLooper();
        // No storage stats are registered yet, so the record click shows the lost-card message
        // rather than recording.
        assertEquals(main.getString(R.string.record_lose_sdcard_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Far less free space than the other tests; recording starts but runs out within the 2 s
        // fed.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 1024, 1024);
        main.findViewById(R.id.rec_rec).performClick();
        feed(140, 2);
        assertEquals(main.getString(R.string.record_sdcard_full), ShadowToast.getTextOfLatestToast());
        // Running out of space stops and saves as a normal stop does, opening the play screen.
        assertEquals(HKPlayActivity.class.getName(), nextActivity(main).getComponent().getClassName());
    }

    @Test
    public void stopWithoutAStableBeatSavesNothing() throws Exception {
        activate();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        HKMainActivity main = plugIn();
        main.findViewById(R.id.rec_rec).performClick();
        // Five seconds of silence while recording.
        feed(0, 5);
        assertEquals("000", text(main, R.id.rec_fq_num));
        main.findViewById(R.id.rec_rec).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.record_no_valid_data),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Nothing valid was recorded, so nothing was saved and no play screen started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
