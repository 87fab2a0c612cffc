/*
 * Walks registration through Robolectric: startSplash shows where the logo screen leads, pick
 * drives a date dialog, and nextToast presses next and reads the toast it shows. A new user is
 * refused field by field until complete, then registered and sent to the guide, after which the
 * splash leads to the main screen. The name field's length cap is checked, and in edit mode an
 * activated user's changed profile is uploaded to the test server, which writes it to a properties
 * file the test reads back.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HKRegistrationTest {
    @Before
    public void setUp() {
        HKTestEnv.startServer();
    }

    private static Intent startSplash() {
        HKLogoActivity logo = Robolectric.buildActivity(HKLogoActivity.class).setup().get();
        // The logo screen moves on after a delay; idling 2 s of looper time lets it start the next
        // screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return shadowOf(logo).getNextStartedActivity();
    }

    private static void pick(Activity a, int clickId, int daysAhead) {
        a.findViewById(clickId).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Dates count from today, so day limits hold whichever day the test runs.
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String nextToast(Activity a) {
        // Clears earlier toasts, so null means the click showed none.
        ShadowToast.reset();
        a.findViewById(R.id.btn_next).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newUserIsCheckedThenRegistersAndOpensGuide() {
        Intent intent = startSplash();
        assertEquals(HKRegistrationActivity.class.getName(), intent.getComponent().getClassName());
        HKRegistrationActivity reg = Robolectric.buildActivity(HKRegistrationActivity.class, intent).setup().get();
        TextView date = reg.findViewById(R.id.tv_date);

        assertEquals(reg.getString(R.string.regist_date_isempty), nextToast(reg));
        // 300 days ahead is refused with a toast and leaves the field empty; 280 days is accepted.
        pick(reg, R.id.ll_date, 300);
        assertEquals(reg.getString(R.string.global_date_isInvidate), ShadowToast.getTextOfLatestToast());
        assertEquals("", date.getText().toString());
        pick(reg, R.id.ll_date, 280);
        assertTrue(date.getText().length() > 0);
        assertEquals(reg.getString(R.string.global_name_isempty), nextToast(reg));
        ((EditText) reg.findViewById(R.id.et_name)).setText("Anna");
        assertEquals(reg.getString(R.string.mama_birthday_isempty), nextToast(reg));
        // Nothing is stored while any field is missing.
        assertEquals(0, HKConfig.getRegistrationStatus());

        // A birthday 9000 days back, about 24.6 years, passes and completes registration.
        pick(reg, R.id.ll_birthday, -9000);
        reg.findViewById(R.id.btn_next).performClick();
        assertEquals(1, HKConfig.getRegistrationStatus());
        assertEquals("Anna", HKConfig.getUserName());
        assertEquals(HKGuideActivity.class.getName(),
                shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reg.isFinishing());

        // Once registered, the splash leads to the main screen instead.
        assertEquals(HKMainActivity.class.getName(), startSplash().getComponent().getClassName());
    }

    @Test
    public void nameIsCutToTwentyCharacters() {
        HKRegistrationActivity reg = Robolectric.buildActivity(HKRegistrationActivity.class).setup().get();
        EditText name = reg.findViewById(R.id.et_name);
        // 25 letters go in; the first 20 stay and a toast explains.
        name.setText("abcdefghijklmnopqrstuvwxy");
        assertEquals("abcdefghijklmnopqrst", name.getText().toString());
        assertEquals(reg.getString(R.string.global_name_isMaxLength), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileEditUploadsWhenActivated() throws Exception {
        HKConfig.setActivation(true);
        HKConfig.setPhoneNum("13800000004");
        HKConfig.setSerialNum("123456789012345");
        HKConfig.setBirthday("1990-1-2");
        HKConfig.setDueDate("2030-5-6");
        HKConfig.setUserName("Old");
        // The server stores the profile under the phone number; deleting the file first means its
        // later presence proves this upload.
        File stored = new File("target/stub-data/users/13800000004.properties");
        stored.delete();
        HKSettingActivity settings = Robolectric.buildActivity(HKSettingActivity.class).setup().get();
        // The first settings row opens the profile editor with modify set.
        settings.getListView().performItemClick(null, 0, 0);
        Intent edit = shadowOf(settings).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("modify", false));
        HKRegistrationActivity reg = Robolectric.buildActivity(HKRegistrationActivity.class, edit).setup().get();
        assertEquals(android.view.View.VISIBLE, reg.findViewById(R.id.title).getVisibility());
        EditText name = reg.findViewById(R.id.et_name);
        assertEquals("Old", name.getText().toString());
        // An empty name is refused: the screen stays open and the stored name is unchanged.
        name.setText("");
        assertEquals(reg.getString(R.string.global_name_isempty), nextToast(reg));
        assertFalse(reg.isFinishing());
        assertEquals("Old", HKConfig.getUserName());
        name.setText("New");
        String proxy = System.clearProperty("http.proxyHost"); // the profile goes over https only
        try {
            reg.findViewById(R.id.btn_next).performClick();
            assertTrue(reg.isFinishing());
            // The upload runs off the main thread; waits up to 100 times 50 ms, 5 s, for the flag.
            for (int i = 0; i < 100 && !HKConfig.getUserInfoUpload(); i++) {
                Thread.sleep(50);
            }
        } finally {
            // Restores the proxy setting even if the click throws.
            System.setProperty("http.proxyHost", proxy);
        }
        assertTrue(HKConfig.getUserInfoUpload());
        Properties user = new Properties();
        try (FileInputStream in = new FileInputStream(stored)) {
            user.load(in);
        }
        // The server's file holds the new name, so the edit reached the server, not only local
        // settings.
        assertEquals("New", user.getProperty("user_name"));
    }
}
