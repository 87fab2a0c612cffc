/*
 * Exercises the settings list by tapping rows as a user would: click finds a row by preference key
 * in the list adapter, taps it and runs the main looper, failing when the key is not shown, so a
 * hidden item can be checked too. Tests cover the switches and what they store, debug logging with
 * the log zipped into feedback mail, clearing all data, the update check, the screen each row
 * opens, the activation summary refreshed on resume, and a rating item that appears only when
 * something handles the market link. setUp keeps the controller for pause and resume.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.provider.HKBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class HKSettingTest {
    private ActivityController<HKSettingActivity> mCtl;
    private HKSettingActivity mSetting;

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        mCtl = Robolectric.buildActivity(HKSettingActivity.class).setup();
        mSetting = mCtl.get();
    }

    /** Taps the row of the item with this key, as the list shows it. */
    static void click(PreferenceActivity screen, String key) {
        // The adapter lists only items currently shown, so removed preferences are never found
        // here.
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.getListView().performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    private void click(String key) {
        click(mSetting, key);
    }

    private Intent next() {
        return shadowOf(mSetting).getNextStartedActivity();
    }

    @Test
    public void eachSwitchStoresItsSetting() {
        click("mode_setting");
        // Each value asserted is the state after one tap from the defaults.
        assertTrue(HKConfig.getAdultMode());
        click("broadcast_setting");
        assertFalse(HKConfig.getBroadCastMode());
        click("wifi_backup_setting");
        assertTrue(HKConfig.getNoWifiBackupMode());
        click("auto_backup_setting");
        assertFalse(HKConfig.getAutoBackupMode());
        // Turning auto backup off removes the wifi backup item; turning it on brings it back.
        assertNull(mSetting.findPreference("wifi_backup_setting"));
        click("auto_backup_setting");
        assertTrue(HKConfig.getAutoBackupMode());
        assertNotNull(mSetting.findPreference("wifi_backup_setting"));
    }

    @Test
    public void debugSwitchOpensTheLogAndTheFeedbackMailCarriesItZipped() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Logging is reinitialised now that storage is mounted, so the log can go to the card.
        HKLog.init(); // as the app does at its start, now with the card in
        click("development_setting");
        // The first tap gives mode 1 and trace logging; the second gives mode 2 and error logging.
        assertEquals(1, HKConfig.getDevelopmentMode());
        assertEquals(HKLog.LEVEL_TRACE, HKLog.getPriority());
        click("suggest_setting");
        // The started intent wraps the mail intent in EXTRA_INTENT.
        Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("feedback@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The attachment is a zip on disk with at least one entry.
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new ZipFile(zip).size() > 0);

        click("development_setting");
        assertEquals(2, HKConfig.getDevelopmentMode());
        assertEquals(HKLog.LEVEL_ERROR, HKLog.getPriority());
        click("suggest_setting");
        // With trace logging off, the mail carries no attachment.
        assertNull(((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getExtras().get(Intent.EXTRA_STREAM));

        // a log at its limit while the card is out rotates to logcat only, without looping
        HKLog.openLog(HKLog.LEVEL_TRACE);
        try (RandomAccessFile log = new RandomAccessFile(
                new File(Environment.getExternalStorageDirectory(), "FetalBeat/Log/FetalBeat.log"), "rw")) {
            // Grows the log to HKLog.MAX_SIZE so the next write hits the limit; the trace call
            // below must simply return.
            log.setLength(HKLog.MAX_SIZE);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        HKLog.trace("HKSettingTest", "card out");
        // Storage and logging are set back up for later tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HKLog.init();
    }

    @Test
    public void clearDataResetsSettingsDeletesRecordsAndQueuesServerDeletes() {
        HKConfig.setActivation(true);
        HKConfig.setPhoneNum("13800000000");
        HKConfig.setRegistrationStatus(1);
        HKConfig.setAdultMode(true);
        ContentValues row = new ContentValues();
        row.put("type", 2);
        row.put("record_time", 1400000000000L);
        mSetting.getContentResolver().insert(HKBase.CONTENT_URI, row);

        click("clear_setting");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, HKConfig.getRegistrationStatus());
        assertFalse(HKConfig.getAdultMode());
        // The record time is kept in seconds, 1400000000000 / 1000 = 1400000000, followed by a
        // comma in the list of ids to delete on the server.
        assertEquals("1400000000,", HKConfig.getNeedDelIds());
        // A service is started with the delete action carrying that same id.
        Intent delete = shadowOf(mSetting.getApplication()).getNextStartedService();
        assertEquals("dalvotro.intent.action.UPLOAD_DELETE_INFO", delete.getAction());
        assertEquals("1400000000", delete.getStringExtra("recordTime"));
        Cursor c = mSetting.getContentResolver().query(HKBase.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        // After clearing, the app starts over at the logo screen.
        assertEquals(HKLogoActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void updateCheckSaysNoUpdate() {
        click("update_setting");
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The waiting dialog is already dismissed once the check answers.
        assertFalse(waiting.isShowing());
        assertEquals(mSetting.getString(R.string.update_no_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemsOpenTheirScreens() {
        click("profile_setting");
        Intent i = next();
        assertEquals(HKRegistrationActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("modify", false));
        click("guide_setting");
        // The guide opens at flag_page 1, and the buy row passes its page address in url.
        assertEquals(1, next().getIntExtra("flag_page", 0));
        click("buy_setting");
        assertEquals("http://www.vendor.example/client4.html", next().getStringExtra("url"));
        // Rows and expected screens are paired by index.
        String[] keys = {"findheart_setting", "question_setting", "about_setting", "activation_setting"};
        Class<?>[] screens = {HKFindHeartActivity.class, HKQuestionActivity.class, HKAboutActivity.class,
                HKActivationActivity.class};
        for (int k = 0; k < keys.length; k++) {
            click(keys[k]);
            assertEquals(screens[k].getName(), next().getComponent().getClassName());
        }
        // Not activated here, so the summary reads off.
        assertEquals(mSetting.getString(R.string.setting_feedback_extra_status_off),
                mSetting.findPreference("activation_setting").getSummary());
    }

    @Test
    public void activatedStatusShowsOnReturn() {
        HKConfig.setActivation(true);
        // Pausing and resuming makes the screen read the activation state again.
        mCtl.pause().resume();
        assertEquals(mSetting.getString(R.string.setting_feedback_extra_status_on),
                mSetting.findPreference("activation_setting").getSummary());
    }

    @Test
    public void scoreItemShowsOnlyWithAMarketAndOpensTheMarketLink() {
        // With nothing to handle the market link, the item is hidden.
        assertNull(mSetting.findPreference("score_setting"));
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalvotro"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "market.app";
        info.activityInfo.name = "Details";
        shadowOf(mSetting.getPackageManager()).addResolveInfoForIntent(market, info);
        // The check happens when the screen is built, so a new screen is built after registering a
        // handler.
        mSetting = Robolectric.buildActivity(HKSettingActivity.class).setup().get();
        click("score_setting");
        assertEquals(market.getData(), next().getData());
    }
}
