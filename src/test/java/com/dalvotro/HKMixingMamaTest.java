/*
 * Tests the mixer in its recording mode. A probe from HKRecordTest is set as the AudioRecord
 * source, and feed() hands it synthetic heartbeat chunks while moving Robolectric's clock by the
 * same amount. One test records ten seconds, mixes the take with a wav song picked from the phone
 * and checks the saved record and the files left. The other walks the dialogs that block recording
 * without activation or a microphone headset, and checks that stopping before any stable beat
 * keeps nothing. setUp mounts external storage and registers its free space, and tearDown closes
 * the probe.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.analysis.HKAudioConverter;
import com.dalvotro.provider.HKRecording;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// The recorder and the mixer read System.currentTimeMillis() on Robolectric's clock (names are prefixes);
// com.dalvotro.jni stays out, as instrumenting would turn its native methods into no-ops.
@Config(instrumentedPackages = {"com.dalvotro.recorder", "com.dalvotro.HKMixingActivity"})
public class HKMixingMamaTest {
    private final HKRecordTest.Probe probe = new HKRecordTest.Probe();
    // Seconds of signal fed so far; it carries across feed() calls and is passed along with each
    // new chunk.
    private double fed;

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        ShadowAudioRecord.setSource(probe);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
    }

    @After
    public void tearDown() {
        probe.close();
    }

    /** Feeds 80/min pulses a quarter second at a time while the clock moves on by as much. */
    private void feed(double seconds) throws InterruptedException {
        // Steps are 0.25 s, so feed(10) queues 40 chunks. The 1e-9 margin keeps rounding from
        // adding an extra step, and the loop stops early once awaitReader() returns false.
        for (double t = 0; t < seconds - 1e-9 && probe.awaitReader(); t += 0.25) {
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            probe.chunks.add(HKRecordTest.pulses(80, fed, 0.25));
            fed += 0.25;
        }
        // A final pass runs the main-looper work queued while the last chunk was handed over.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void mamaModeRecordsHeartbeatAndSavesMixAsType16() throws Exception {
        HKConfig.setActivation(true);
        HKConfig.setSerialNum("123456789012345");
        HKConfig.setPhoneNum("13800000000");
        HKMixingActivity mix = Robolectric.buildActivity(HKMixingActivity.class).setup().get();
        // A headset-plug broadcast with state 1 and microphone 1 reports a plugged microphone; the
        // second test shows recording is refused without it.
        mix.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG")
                .putExtra("state", 1).putExtra("microphone", 1).putExtra("name", "probe"));
        ShadowLooper.idleMainLooper();
        mix.findViewById(R.id.mix_rec_recording).performClick();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mix.getString(R.string.mix_tip3), shadowOf(tip).getMessage().toString());
        // The negative button dismisses the tip, after which the back button is expected to be
        // disabled while recording runs.
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mix.findViewById(R.id.mix_back).isEnabled()); // REC

        feed(10);
        mix.findViewById(R.id.mix_rec_recording).performClick();
        HKMixingTest.until(() -> mix.findViewById(R.id.mix_rec_play).isEnabled());
        String secs = ((TextView) mix.findViewById(R.id.mix_rec_time)).getText().toString();
        // Ten seconds were fed, so a timer of five to seven seconds means the lead-in before the
        // first stable rate was left out.
        assertTrue(secs, secs.matches("00:0[5-7]")); // the file began at the first stable rate

        // A wav song from the phone (an mp3 would need the native library, which loads in one sandbox only).
        File tune = new File(HKCommonUtils.getAudioPath(), "tune.pcm");
        // Three seconds of 240/min pulses are converted to wav and used as the song; its length is
        // what the mix's file length must match.
        Files.write(tune.toPath(), HKRecordTest.pulses(240, 0, 3));
        HKAudioConverter.pcmToWav(tune, new File(HKCommonUtils.getAudioPath(), "tune.wav"));
        // The test media provider answers only for id 5, the id at the end of the uri picked next.
        Robolectric.buildContentProvider(HKMixingTest.MediaStoreProvider.class).create("media").get().mRow =
                new Object[] {5, HKCommonUtils.getAudioPath() + "/tune.wav", "Tune"};
        HKMixingTest.pickLocalSong(mix, Uri.parse("content://media/external/audio/media/5"));
        HKMixingTest.until(() -> mix.findViewById(R.id.mix_music_play).isEnabled());
        HKMixingTest.tapMixBar(mix, true);
        HKMixingTest.until(mix::isFinishing);
        Intent next = shadowOf(mix).getNextStartedActivity();
        assertEquals(16, next.getIntExtra("type", 0));
        Cursor c = mix.getContentResolver().query(HKRecording.CONTENT_URI, null,
                "_id=" + next.getIntExtra("recordId", 0), null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Tune", c.getString(c.getColumnIndex("data0")));
        // The stored average heart rate must land within 3 of the 80/min that was fed.
        assertEquals(80, c.getInt(c.getColumnIndex("avg_heart_rate")), 3);
        assertEquals(new File(HKCommonUtils.getAudioPath(), "tune.wav").length(), // as long as the song
                new File(c.getString(c.getColumnIndex("path1"))).length());
        c.close();
        File[] left = new File(HKCommonUtils.getAudioPath()).listFiles((d, n) -> n.startsWith("heartbeat_"));
        assertEquals(0, left.length); // the mama recording goes once mixed
    }

    @Test
    public void recordingGatesAndAStopBeforeAStableBeatKeepNothing() throws Exception {
        HKMixingActivity mix = Robolectric.buildActivity(HKMixingActivity.class).setup().get();
        mix.findViewById(R.id.mix_rec_recording).performClick();
        assertEquals(mix.getString(R.string.mix_tip1), message());
        HKConfig.setActivation(true);
        mix.findViewById(R.id.mix_rec_recording).performClick();
        assertEquals(mix.getString(R.string.mix_tip2), message());

        mix.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG")
                .putExtra("state", 1).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
        // With this flag set, the test expects no tip before recording starts.
        HKConfig.setNoNotifyHowUseFlag(true);
        mix.findViewById(R.id.mix_rec_recording).performClick();
        // Four seconds of clock pass with no chunk fed, so no stable beat can be found.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // no beat fed
        mix.findViewById(R.id.mix_rec_recording).performClick();
        assertEquals(mix.getString(R.string.mix_tip4), message());
        assertTrue(mix.findViewById(R.id.mix_back).isEnabled());
        assertFalse(mix.findViewById(R.id.mix_rec_play).isEnabled());
    }

    private static String message() {
        // Idling first lets a dialog posted through the looper become the latest one before its
        // message is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
