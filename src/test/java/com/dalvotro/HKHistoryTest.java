/*
 * Robolectric tests for the history screen: a card for each base row, backup to the server
 * HKTestEnv starts and restore from it, long-press delete, the pick mode the mixer uses, and the
 * prompts around a restore. Data is stored as the app stores it: a detail row in the recording or
 * graphic table, then a base row whose remoteId points at it, then HKDataInfo.upload(). Services
 * the app starts are not run automatically, so runServices runs them; app work also happens on
 * other threads, so waitFor polls the main looper until a condition holds. The static helpers are
 * shared with other test classes.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKBaseData;
import com.dalvotro.provider.HKGraphic;
import com.dalvotro.provider.HKGraphicData;
import com.dalvotro.provider.HKRecordData;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.updown.HKDataInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HKHistoryTest {
    /**
     * Uploaded files appear here in one subfolder per phone number.
     */
    static final File STORE = new File("target/stub-data/storage");
    private Application mApp;
    private String mPhone;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPhone = activate();
    }

    /** A fresh process with an SD card, activated (licence preferences set here) and backing up. */
    static String activate() throws Exception {
        HKTestEnv.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A number that changes with each run gives each run its own upload folder, so files from
        // earlier runs cannot satisfy the checks. The remainder has at most eight digits.
        String phone = "139" + System.nanoTime() % 100000000L;
        HKConfig.setActivation(true);
        HKConfig.setPhoneNum(phone);
        HKConfig.setAutoBackupMode(true);
        HKConfig.setNoWifiBackupMode(true);
        return phone;
    }

    @Test
    public void backupThenRestoreThroughHistoryThenLongPressDelete() throws Exception {
        // The time is rounded down to a whole second, so server names in seconds (t/1000) and
        // local names in milliseconds (t) describe the same instant.
        long t = System.currentTimeMillis() / 1000 * 1000;
        saveRecording(mApp, t - 60000, null);
        runServices(mApp);
        saveGraphic(t);
        runServices(mApp);
        // The recording is one minute older than the graphic, and each upload is run before the
        // next save. Both files must then be on the server, under names in seconds.
        File store = new File(STORE, mPhone);
        assertTrue(new File(store, (t - 60000) / 1000 + ".wav").isFile());
        assertTrue(new File(store, t / 1000 + ".jpg").isFile());

        // Local rows and files are wiped so that everything the screen shows afterwards must come
        // back through the restore.
        for (Uri u : new Uri[] {HKBase.CONTENT_URI, HKRecording.CONTENT_URI, HKGraphic.CONTENT_URI}) {
            mApp.getContentResolver().delete(u, null, null);
        }
        HKCommonUtils.deleteFolderFile(HKCommonUtils.getAudioPath(), true);
        HKCommonUtils.deleteFolderFile(HKCommonUtils.getGraphicPath(), true);

        HKHistoryActivity history = Robolectric.buildActivity(HKHistoryActivity.class).setup().get();
        history.findViewById(R.id.history_show_sidemenu).performClick();
        clickText(history.getWindow().getDecorView(), history.getString(R.string.history_menu_down));
        AlertDialog offWifi = (AlertDialog) ShadowDialog.getLatestDialog();
        // Off Wi-Fi the restore first asks for confirmation; the positive button goes ahead.
        assertEquals(history.getString(R.string.updown_down_no_wifi), shadowOf(offWifi).getMessage().toString());
        offWifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The restore starts its service from another thread, so the test waits until the service
        // is queued before running it.
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        runServices(mApp);
        LinearLayout left = history.findViewById(R.id.history_left);
        LinearLayout right = history.findViewById(R.id.history_right);
        // The two restored entries appear as two cards across the two columns.
        waitFor(() -> left.getChildCount() + right.getChildCount() == 2);
        assertEquals(history.getString(R.string.updown_down_ok), ShadowToast.getTextOfLatestToast());
        // 44 bytes is the size of a WAV header, so a longer file holds audio data.
        assertTrue(new File(HKCommonUtils.getAudioPath(), (t - 60000) + ".wav").length() > 44);
        assertTrue(new File(HKCommonUtils.getGraphicPath(), t + ".jpg").isFile());
        assertTrue(HKTestEnv.screen(history).contains("first kick"));

        // The newest card, the graphic, comes first in the left column. Deleting it must remove
        // the graphic row and its server file, keep the recording's file, and leave no ids pending
        // deletion.
        left.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        runServices(mApp);
        waitFor(() -> left.getChildCount() + right.getChildCount() == 1);
        assertEquals(0, mApp.getContentResolver().query(HKGraphic.CONTENT_URI, null, null, null, null).getCount());
        assertFalse(new File(store, t / 1000 + ".properties").exists());
        assertTrue(new File(store, (t - 60000) / 1000 + ".properties").exists());
        assertEquals("", HKConfig.getNeedDelIds());
    }

    @Test
    public void everyTypeShowsACardThatOpensItsScreen() throws Exception {
        long t = System.currentTimeMillis();
        HKConfig.setDueDate(HKCommonUtils.getTimeString(t + 70L * 86400000, "yyyy-MM-dd")); // week 30 today
        HKCommonUtils.addSample(mApp);
        // These are one type per power of two from 2 to 128, saved one second apart with remoteId
        // 100+i, so card i is the i-th newest. The type 32 row gets summary "64", which the card
        // shows as a percentage. addSample adds the eighth card.
        int[] types = {2, 4, 8, 16, 32, 64, 128};
        String[] titles = {"141", "77", "Lullaby", "Rain", "2", "9", "diary"};
        for (int i = 0; i < types.length; i++) {
            saveBase(mApp, types[i], t - i * 1000, 100 + i, titles[i], types[i] == 32 ? "64" : "");
        }
        HKHistoryActivity history = Robolectric.buildActivity(HKHistoryActivity.class).setup().get();
        LinearLayout left = history.findViewById(R.id.history_left);
        LinearLayout right = history.findViewById(R.id.history_right);
        waitFor(() -> left.getChildCount() + right.getChildCount() == 8);
        assertTrue(right.getChildCount() >= 3 && left.getChildCount() >= 3);
        String screen = HKTestEnv.screen(history);
        for (String s : new String[] {"30+", "141", history.getString(R.string.pleasure_adult), "Lullaby", "Rain",
                String.format(history.getString(R.string.history_gender_format), history.getString(R.string.gender_girl)),
                "64%", "9", "diary", history.getString(R.string.history_sample_text)}) {
            assertTrue(s, screen.contains(s));
        }
        String[] opens = {"HKPlayActivity", "HKPlayActivity", "HKPlayMixingActivity", "HKPlayMixingActivity",
                "HKGenderResultActivity", "HKMovementResultActivity", "HKShowGraphicActivity", "HKPlayActivity"};
        // Cards alternate between the columns, so card i sits in the left column when i is even,
        // at position i/2.
        for (int i = 0; i < 8; i++) { // newest first: left, right, left...
            ((LinearLayout) (i % 2 == 0 ? left : right)).getChildAt(i / 2).performClick();
            Intent next = shadowOf(history).getNextStartedActivity();
            assertEquals(opens[i], next.getComponent().getShortClassName().substring(1));
            // The sample card (i=7) is not checked. Types 2 and 4 open through a recording uri
            // that ends in the id; the others carry the id as an intent extra, which shows as
            // "=id;" in toUri form.
            if (i < 7) {
                int id = 100 + i;
                assertTrue(next.toUri(0), next.toUri(0).contains(i < 2 ? "recording/" + id : "=" + id + ";"));
            }
        }
    }

    @Test
    public void aCardOfAnUnknownTypeShowsItsDateAfterADelete() throws Exception {
        long t = System.currentTimeMillis();
        saveBase(mApp, 2, t, 1, "141", null);
        saveBase(mApp, 256, t - 86400000, 2, "", null); // a type this version does not know
        HKHistoryActivity history = Robolectric.buildActivity(HKHistoryActivity.class).setup().get();
        LinearLayout left = history.findViewById(R.id.history_left);
        LinearLayout right = history.findViewById(R.id.history_right);
        // Only the left column, which holds the newest card, is waited on before the long press.
        waitFor(() -> left.getChildCount() == 1);
        left.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete, exactly one card remains, and it shows the date of the unknown-type
        // row.
        waitFor(() -> left.getChildCount() + right.getChildCount() == 1
                && HKTestEnv.screen(history).contains(HKCommonUtils.getTimeString(t - 86400000,
                        history.getString(R.string.history_date_format))));
    }

    @Test
    public void selectModeReturnsTheChosenRecordingToTheMixer() throws Exception {
        HKCommonUtils.addSample(mApp);
        saveBase(mApp, 32, System.currentTimeMillis(), 5, "1", "60");
        // In the mixer's non-mama mode, ll_mix_rec starts the history screen for a result; that
        // same intent is used to build it here.
        HKMixingActivity mixer = Robolectric.buildActivity(HKMixingActivity.class,
                new Intent(mApp, HKMixingActivity.class).putExtra("isMaMaMode", false)).setup().get();
        mixer.findViewById(R.id.ll_mix_rec).performClick();
        Intent pick = shadowOf(mixer).getNextStartedActivityForResult().intent;
        HKHistoryActivity history = Robolectric.buildActivity(HKHistoryActivity.class, pick).setup().get();
        LinearLayout left = history.findViewById(R.id.history_left);
        waitFor(() -> left.getChildCount() == 1);
        // Of the sample and the type-32 row, only one card is listed in pick mode.
        assertEquals(0, ((LinearLayout) history.findViewById(R.id.history_right)).getChildCount());
        left.getChildAt(0).performClick();
        assertTrue(history.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        Uri chosen = shadowOf(history).getResultIntent().getData();
        // Trailing digits are stripped so that only the provider and path are compared. The id is
        // then used to check that the returned recording has type 1.
        assertEquals("content://com.dalvotro.provider.recording/recording/", chosen.toString().replaceAll("\\d+$", ""));
        assertEquals(1, HKRecordData.getRecordDataViaId(mApp, (int) ContentUris.parseId(chosen)).getType());
    }

    @Test
    public void restoreAsksForActivationAndReportsAnEmptyServer() throws Exception {
        // Without activation, a restore asks the user to activate first, and the positive button
        // opens the activation screen.
        HKConfig.setActivation(false);
        HKHistoryActivity history = Robolectric.buildActivity(HKHistoryActivity.class).setup().get();
        clickText(history.getWindow().getDecorView(), history.getString(R.string.history_menu_down));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.updown_no_activiate), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(HKActivationActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        HKConfig.setActivation(true);
        HKBackupTest.setWifi(true); // no confirmation on Wi-Fi
        String proxy = System.clearProperty("http.proxyHost"); // the list is asked for over https only
        try {
            clickText(history.getWindow().getDecorView(), history.getString(R.string.history_menu_down));
            waitFor(() -> history.getString(R.string.updown_no_down).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The saved proxy is put back even if the wait fails, so later tests see the same
            // setting.
            System.setProperty("http.proxyHost", proxy);
        }
        // An empty server ends in the updown_no_down toast and starts no service.
        assertEquals(null, shadowOf(mApp).peekNextStartedService());
    }

    /** A recording saved as the main screen saves one: its row, its base row, then HKDataInfo.upload(). */
    static HKRecordData saveRecording(Application app, long time, File wav) throws Exception {
        // A null wav means the raw sample is copied into the audio folder under the name time.wav.
        if (wav == null) {
            wav = new File(HKCommonUtils.getAudioPath(), time + ".wav");
            try (InputStream in = app.getResources().openRawResource(R.raw.sample);
                    OutputStream out = new FileOutputStream(wav)) {
                in.transferTo(out);
            }
        }
        HKRecordData rec = new HKRecordData();
        rec.setType(2);
        rec.setRecordTime(time);
        rec.setAvgHeartRate(142);
        rec.setDurationTime(3000);
        rec.setBeatValue("140,142,144");
        rec.setBeatTime("0.5,1.5,2.5");
        rec.setTagTime("");
        rec.setPath1(wav.getPath());
        // insert() returns the new row's uri. Its id becomes the base row's remoteId, with the
        // average rate as the title.
        saveBase(app, 2, time, (int) ContentUris.parseId(rec.insert(app)), "142", null);
        // The upload runs only after both rows exist.
        HKDataInfo.getInstance().upload();
        return rec;
    }

    private void saveGraphic(long time) throws Exception {
        // The image is written under the app's graphic folder as time.jpg, the name the restore
        // checks expect.
        File jpg = new File(HKCommonUtils.getGraphicPath(), time + ".jpg");
        try (OutputStream out = new FileOutputStream(jpg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        HKGraphicData g = new HKGraphicData();
        g.setType(128);
        g.setRecordTime(time);
        g.setContent("first kick");
        g.setImagePath(jpg.getPath());
        saveBase(mApp, 128, time, (int) ContentUris.parseId(g.insert(mApp)), "first kick", jpg.getPath());
        HKDataInfo.getInstance().upload();
    }

    static void saveBase(Application app, int type, long time, int remoteId, String title, String summary) {
        HKBaseData base = new HKBaseData();
        base.setType(type);
        base.setRecordTime(time);
        base.setRemoteId(remoteId);
        base.setTitle(title);
        base.setSummary(summary);
        base.insert(app);
    }

    /** Runs each service the app started, as the system would, until none is left. */
    static void runServices(Application app) throws Exception {
        Intent next;
        // Services may start further services, so the loop repeats until none is queued.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            IntentService service = Robolectric.buildService(Class.forName(next.getComponent().getClassName())
                    .asSubclass(IntentService.class), next).create().startCommand(0, 1).get();
            // IntentService handles intents on its own looper, held in the private field
            // mServiceLooper. Idling that looper runs onHandleIntent on this thread, and idling
            // the main looper then delivers anything the service posted back.
            Field f = IntentService.class.getDeclaredField("mServiceLooper");
            f.setAccessible(true);
            shadowOf((Looper) f.get(service)).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the app's worker threads (HTTP, query handler) finish and hand their results to the main looper. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The check polls every 10 ms, idling the main looper each time, for up to 20 seconds. The
        // final assertion fails if the condition never held.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean clickText(View v, String text) {
        // A TextView with exactly this text clicks its nearest ancestor (itself included) that has
        // a click listener, then runs the main looper. The search stops at the first match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = (View) p.getParent()) {
                if (p.hasOnClickListeners()) {
                    boolean clicked = p.performClick();
                    ShadowLooper.idleMainLooper();
                    return clicked;
                }
            }
        }
        // Otherwise the search goes depth-first through children in order. A match with no
        // clickable ancestor returns false, so the search moves on to the next sibling.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
