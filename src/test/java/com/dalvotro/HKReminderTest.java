/*
 * Follows a reminder from settings to notification: the new remind time is stored, becomes an
 * alarm when the main screen closes, and the alarm's broadcast posts a notification that opens the
 * main screen. setUp opens a fresh settings screen; editRemindTime reaches the remind item through
 * that screen's field, fills the dialog's text box and confirms.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.widget.EditText;

import com.dalvotro.Config.HKConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HKReminderTest {
    private HKSettingActivity mSetting;

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        mSetting = Robolectric.buildActivity(HKSettingActivity.class).setup().get();
    }

    /** The remind item is taken off the screen by the code; its own dialog is reached through the item it keeps. */
    private AlertDialog editRemindTime(String minutes) throws Exception {
        java.lang.reflect.Field f = HKSettingActivity.class.getDeclaredField("mRemind");
        f.setAccessible(true);
        Preference remind = (Preference) f.get(mSetting);
        // Calls the item's click listener directly, since the item is not in the list to tap.
        remind.getOnPreferenceClickListener().onPreferenceClick(remind);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void changedRemindTimeIsSetWhenMainClosesAndFiringShowsTheReminder() throws Exception {
        editRemindTime("5");
        // Minutes are stored as seconds: 5 gives 300.
        assertEquals(300, HKConfig.getRemindTime());

        ActivityController<HKMainActivity> main = Robolectric.buildActivity(HKMainActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // No alarm is set while the main screen is open.
        assertNull(alarms.peekNextScheduledAlarm());
        main.pause().stop().destroy();
        // Opening and closing again leaves the alarm checked below.
        Robolectric.buildActivity(HKMainActivity.class).setup().pause().stop().destroy(); // opened and left again
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 300 s is 300000 ms on the elapsed clock; exact equality holds because nothing here
        // advances Robolectric's clock after closing.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The fired intent is limited to this package, its pending intent is immutable, and
        // exactly one receiver takes it.
        assertEquals(app.getPackageName(), fired.getPackage());
        assertTrue(shadowOf(alarm.operation).isImmutable());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(fired).size());

        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(10000);
        assertEquals(app.getString(R.string.global_notify_remind_content), shadowOf(n).getContentText());
        assertEquals(HKMainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void remindTimeOtherThanDigitsIsRefused() throws Exception {
        int before = HKConfig.getRemindTime();
        // The minus sign is not a digit, so the stored time stays and a toast explains.
        editRemindTime("-5");
        assertEquals(before, HKConfig.getRemindTime());
        assertEquals(mSetting.getString(R.string.setting_time_isempty), ShadowToast.getTextOfLatestToast());
    }
}
