/*
 * Drives the counting screen through Robolectric, checking the texts it shows, the provider rows
 * it stores, the intents it starts and the wake lock it holds. Each test first calls open(), which
 * binds the volume key service and answers the key tip. It then feeds in taps, key presses, volume
 * broadcasts, back presses or lifecycle steps. The clock fixed before every test, together with
 * looper idling, sets every time the screen records. That is why the start texts and the intervals
 * 05:00 and 10:40 can be checked as exact values.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKMovement;
import com.dalvotro.service.HKVolumeKeyService;
import com.dalvotro.view.HKMovementView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** The counting screen reads System.currentTimeMillis(); instrumented, it reads the looper's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalvotro.HKMovementActivity")
public class HKMovementTest {
    @Before
    public void setClock() {
        // Runs before open(), so the start date and time the screen shows are this instant,
        // formatted the same way the assertions format it.
        SystemClock.setCurrentTimeMillis(1700000000000L);
    }

    /** Opens the counting screen with its volume key service bound, and answers the key tip. */
    private static ActivityController<HKMovementActivity> open() {
        // Robolectric's bindService only connects to a service registered on the application, so
        // the service is built here and its binder handed over before the screen binds.
        Application app = RuntimeEnvironment.getApplication();
        HKVolumeKeyService service = Robolectric.buildService(HKVolumeKeyService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HKVolumeKeyService.class), service.onBind(null));
        ActivityController<HKMovementActivity> c = Robolectric.buildActivity(HKMovementActivity.class).setup();
        // Pending main-looper work runs first, so the latest dialog read next is the key tip.
        ShadowLooper.idleMainLooper();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.movement_dialog_key_tip), shadowOf(tip).getMessage());
        // Answering the tip with the positive button turns the remind setting off, which the
        // assertion after it proves.
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(HKConfig.getRemindKey());
        return c;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper, and with it the clock the screen reads, by whole seconds.
     */
    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void tapsAndVolumeKeyAreCountedStoredAndShown() {
        // These settings are in place before saving, and the end of the test expects an upload
        // service start after the save.
        HKConfig.setActivation(true);
        HKConfig.setPhoneNum("13800000000");
        HKConfig.setAutoBackupMode(true);
        HKConfig.setNoWifiBackupMode(true);
        HKMovementActivity a = open().get();
        assertEquals(HKCommonUtils.getTimeString(1700000000000L, "yyyy-MM-dd"), text(a, R.id.move_start_data));
        assertEquals(HKCommonUtils.getTimeString(1700000000000L, "HH:mm"), text(a, R.id.move_start_time));
        a.findViewById(R.id.move_click).performClick();
        a.findViewById(R.id.move_click).performClick();
        // The second tap at the same instant leaves the valid count at 01 and makes the tips view
        // visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.move_tips).getVisibility());
        assertEquals("01", text(a, R.id.move_valid_count));
        idle(300);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Half a second passes first, so the work posted by the key presses runs before the
        // 640-second wait.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        idle(640);
        a.findViewById(R.id.move_click).performClick();
        // Valid movements fall at 0 s, 300 s and about 940 s, which gives 3 valid, the 300-second
        // minimum 05:00 and the 640-second maximum 10:40. The screen shows 4 raw presses in all.
        assertEquals("4", text(a, R.id.move_count));
        assertEquals("03", text(a, R.id.move_valid_count));
        assertEquals("10:40", text(a, R.id.move_max));
        assertEquals("05:00", text(a, R.id.move_min));
        // The duration is read before saving so it can be compared with the stored total_time and
        // with the result screen.
        String duration = text(a, R.id.move_duration);

        a.findViewById(R.id.move_complete).performClick();
        // Saving needs the confirm dialog's positive answer, and the result screen is started only
        // after that.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(HKMovementResultActivity.class.getName(), next.getComponent().getClassName());
        int id = next.getIntExtra("movement_index", 0);
        // The result intent carries the stored row's id as movement_index, and that id finds the
        // row.
        Cursor m = a.getContentResolver().query(HKMovement.CONTENT_URI, null, "_id=" + id, null, null);
        assertTrue(m.moveToFirst());
        assertEquals(4, m.getInt(m.getColumnIndex("click_num")));
        assertEquals(3, m.getInt(m.getColumnIndex("number")));
        int total = m.getInt(m.getColumnIndex("total_time"));
        // total_time is in seconds and is shown as mm:ss, so 940 gives 15:40.
        assertEquals(duration, String.format("%02d:%02d", total / 60, total % 60));
        // About 940 seconds of clock time pass after the start, so the stored total is at least
        // 900.
        assertTrue(total >= 900);
        // This is valid movements per hour, floored: 940 s is 0.261 h, and 3 / 0.261 ≈ 11.49,
        // which gives 11.
        int average = (int) Math.floor(3 / (total / 3600F));
        assertEquals(average, m.getInt(m.getColumnIndex("average_count")));
        assertEquals(640, m.getInt(m.getColumnIndex("max_time")));
        // move_array holds one comma-separated entry per valid movement.
        assertEquals(3, m.getString(m.getColumnIndex("move_array")).split(",").length);
        m.close();
        // Saving also writes a type 64 row to the base table that points back through remote_id
        // and carries the average as its title.
        Cursor b = a.getContentResolver().query(HKBase.CONTENT_URI, null, "type=64", null, null);
        assertTrue(b.moveToFirst());
        assertEquals(id, b.getInt(b.getColumnIndex("remote_id")));
        assertEquals(String.valueOf(average), b.getString(b.getColumnIndex("title")));
        b.close();
        List<Intent> started = shadowOf((Application) RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The upload start is the last service started, and it carries the same row id as
        // remoteId.
        Intent upload = started.get(started.size() - 1);
        assertEquals("dalvotro.intent.action.UPLOAD_DATA_INFO", upload.getAction());
        assertEquals(id, upload.getIntExtra("remoteId", 0));
        assertTrue(a.isFinishing());

        // The result screen built from the same intent shows the valid count without padding, but
        // pads the average to two digits. It hides the too-short notice for this session.
        HKMovementResultActivity r = Robolectric.buildActivity(HKMovementResultActivity.class, next).setup().get();
        assertEquals("3", text(r, R.id.move_valid_count));
        assertEquals("4", text(r, R.id.move_count));
        assertEquals(duration, text(r, R.id.move_duration));
        assertEquals("10:40", text(r, R.id.move_max));
        assertEquals("05:00", text(r, R.id.move_min));
        assertEquals(String.format("%02d", average), text(r, R.id.move_average_count));
        assertEquals(View.GONE, r.findViewById(R.id.move_too_short).getVisibility());
        assertEquals(3, ((HKMovementView) r.findViewById(R.id.move_view)).getDataList().dataSize());
    }

    @Test
    public void volumeKeyIsCountedByTheServiceWhileThePageIsHidden() {
        // Every media source gets a 1000 ms length, so any player set up while the page is open
        // can be prepared by Robolectric's player.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<HKMovementActivity> c = open();
        // With the page paused, only the bound service can turn volume-change broadcasts into
        // counts.
        c.pause();
        Intent volume = new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 3);
        RuntimeEnvironment.getApplication().sendBroadcast(volume);
        // Two identical broadcasts at the same instant end up as a single press in both counts.
        RuntimeEnvironment.getApplication().sendBroadcast(volume);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals("1", text(c.get(), R.id.move_count));
        assertEquals("01", text(c.get(), R.id.move_valid_count));
    }

    @Test
    public void screenIsLetGoWhenThePageIsLeftAfterBeingCovered() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<HKMovementActivity> c = open();
        // The screen holds this lock while open. A pause followed by resume keeps it held, and
        // only a stop releases it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        c.pause().resume();
        assertTrue(lock.isHeld());
        c.pause().stop();
        assertFalse(lock.isHeld());
    }

    @Test
    public void emptySessionGetsItsAlertAndStoresNothing() {
        HKMovementActivity a = open().get();
        // Completing with nothing counted shows the no-data alert instead of the save
        // confirmation.
        a.findViewById(R.id.move_complete).performClick();
        assertEquals(a.getString(R.string.movement_save_no_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Answering the alert stores no movement row and leaves the screen open.
        assertFalse(a.getContentResolver().query(HKMovement.CONTENT_URI, null, null, null, null).moveToFirst());
        assertFalse(a.isFinishing());
    }

    @Test
    public void tipsPageOpensAndLeavingAsksFirst() {
        HKMovementActivity a = open().get();
        // The tips button starts the FAQ screen with the tips title and a page loaded from app
        // assets.
        a.findViewById(R.id.movement_tips).performClick();
        HKFAQActivity faq = Robolectric.buildActivity(HKFAQActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals(a.getString(R.string.movement_tips_title), text(faq, R.id.tv_title));
        WebView web = (WebView) faq.findViewById(R.id.ww_faq);
        assertEquals("file:///android_asset/movement_tips.html", shadowOf(web).getLastLoadedUrl());

        // Back does not leave at once: it shows the abort question, and the screen finishes only
        // after the positive answer.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.movement_abort_alert), shadowOf(ask).getMessage());
        assertFalse(a.isFinishing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }
}
