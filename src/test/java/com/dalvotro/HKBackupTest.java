/*
 * Robolectric tests of backing up recordings and deletes. Each test activates a phone through
 * HKHistoryTest.activate and saves a recording with saveRecording. Uploads are driven either by
 * HKDataInfo.getInstance().upload() or by a connectivity broadcast, and runServices then runs the
 * started services. Results are read from the HKBase row's data0 column, from the files under
 * HKHistoryTest.STORE and target/stub-data, and from HKConfig's pending delete list.
 */
package com.dalvotro;

import static com.dalvotro.HKHistoryTest.runServices;
import static com.dalvotro.HKHistoryTest.saveRecording;
import static com.dalvotro.HKHistoryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.provider.HKBase;
import com.dalvotro.updown.HKDataInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HKBackupTest {
    private Application mApp;
    private String mPhone;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mPhone = HKHistoryTest.activate();
    }

    /**
     * Sets the shadow connectivity manager's Wi-Fi entry to connected or disconnected.
     */
    static void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /**
     * Reads data0 of the row whose record_time equals time; in these tests it holds 1 for uploaded
     * and -1 for failed.
     */
    private String syncFlag(long time) {
        try (Cursor c = mApp.getContentResolver().query(HKBase.CONTENT_URI, new String[] {"data0"},
                "record_time=?", new String[] {"" + time}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void newRecordIsBackedUpOnlyAsTheSettingsAllow() throws Exception {
        // Rounded to whole seconds, since the stored file is named by t / 1000.
        long t = System.currentTimeMillis() / 1000 * 1000;
        HKConfig.setAutoBackupMode(false);
        saveRecording(mApp, t, null);
        // With auto backup off, saving starts no upload service.
        assertNull(shadowOf(mApp).peekNextStartedService());

        HKConfig.setAutoBackupMode(true);
        // With no-Wi-Fi backup off and no Wi-Fi, the upload has to wait.
        HKConfig.setNoWifiBackupMode(false);
        HKDataInfo.getInstance().upload(); // off Wi-Fi: waits
        assertNull(shadowOf(mApp).peekNextStartedService());

        setWifi(true);
        HKDataInfo.getInstance().upload();
        // Runs the started upload service so the flag and the stored file are written.
        runServices(mApp);
        assertEquals("1", syncFlag(t));
        // The stored WAV must hold more than its 44-byte header.
        assertTrue(new File(HKHistoryTest.STORE, mPhone + "/" + t / 1000 + ".wav").length() > 44);
        HKDataInfo.getInstance().upload(); // done: not sent again
        assertNull(shadowOf(mApp).peekNextStartedService());
    }

    @Test
    public void connectivityChangeSendsPendingRecordsDeletesAndProfile() throws Exception {
        // Five seconds before now, so its record_time differs from other recordings.
        long t = System.currentTimeMillis() / 1000 * 1000 - 5000;
        HKConfig.setAutoBackupMode(false);
        saveRecording(mApp, t, null);
        // Comma-terminated list of record ids waiting to be deleted on the server.
        HKConfig.setNeedDelIds("1234567,");
        HKConfig.setAutoBackupMode(true);

        // A connectivity change alone sends the pending record, the pending deletes and the user
        // profile.
        mApp.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        ShadowLooper.idleMainLooper();
        runServices(mApp);
        assertEquals("1", syncFlag(t));
        assertEquals("", HKConfig.getNeedDelIds()); // the server has no such record: code 4 counts as done
        waitFor(HKConfig::getUserInfoUpload);
        // The profile arrives as a properties file named after the phone.
        assertTrue(new File("target/stub-data/users/" + mPhone + ".properties").isFile());
    }

    @Test
    public void onlyDeletesTheServerConfirmedLeaveThePendingList() {
        HKConfig.setNeedDelIds("12,34,56,");
        // Id 12 gets code 2 and then 1, and id 34 gets code 0; both leave the list, while 56,
        // never answered, stays.
        for (int code : new int[] {2, 0, 1}) {
            mApp.sendBroadcast(new Intent("dalvotro.intent.action.UPLOAD_RESULT")
                    .putExtra("sub_action", "dalvotro.intent.action.UPLOAD_DELETE_INFO")
                    .putExtra("err_code", code).putExtra("msg_id", code == 0 ? "34" : "12"));
            // Each broadcast is handled on the main looper before the next is sent.
            ShadowLooper.idleMainLooper();
        }
        assertEquals("56,", HKConfig.getNeedDelIds());
    }

    @Test
    public void recordWhoseFileIsGoneIsMarkedFailedAndNotRetried() throws Exception {
        long t = System.currentTimeMillis() / 1000 * 1000 - 9000;
        // Saved with a path to a file that was never written.
        saveRecording(mApp, t, new File(mApp.getFilesDir(), "gone.wav"));
        runServices(mApp);
        assertEquals("-1", syncFlag(t));
        // No properties file for the record reached the store.
        assertTrue(!new File(HKHistoryTest.STORE, mPhone + "/" + t / 1000 + ".properties").exists());
        HKDataInfo.getInstance().upload();
        // A record flagged -1 is not offered again.
        assertNull(shadowOf(mApp).peekNextStartedService());
    }
}
