/*
 * Robolectric tests of the gender test screen and its result screen. runTest presses start, checks
 * the first tip, and advances the main looper 11 seconds so the process finishes and starts the
 * result screen. Results are read back from the HKGender and HKBase content providers and from the
 * intents Robolectric records. External storage is mounted before each test so files can be
 * written.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKGender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HKGenderTest {
    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Presses start and lets the process run; returns the intent of the result screen. */
    private static Intent runTest(HKGenderActivity a) {
        a.findViewById(R.id.btn_start).performClick();
        assertEquals(a.getString(R.string.gender_tip_1), ((TextView) a.findViewById(R.id.tv_process)).getText());
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Returns a cursor on the query's first row and asserts that one exists; the caller closes it.
     */
    private static Cursor latest(android.net.Uri uri) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    private static String text(HKGenderResultActivity r, int id) {
        return ((TextView) r.findViewById(id)).getText().toString();
    }

    @Test
    public void startStoresResultBacksUpAndShowsItWithShare() {
        // Activated with a phone number and backup allowed without Wi-Fi, so storing a result
        // starts an upload at once.
        HKConfig.setActivation(true);
        HKConfig.setPhoneNum("13800000000");
        HKConfig.setAutoBackupMode(true);
        HKConfig.setNoWifiBackupMode(true);
        HKGenderActivity a = Robolectric.buildActivity(HKGenderActivity.class).setup().get();
        Intent next = runTest(a);
        // The test screen finishes as it starts the result screen.
        assertTrue(a.isFinishing());
        assertEquals(HKGenderResultActivity.class.getName(), next.getComponent().getClassName());

        Cursor g = latest(HKGender.CONTENT_URI);
        int id = g.getInt(g.getColumnIndex("_id"));
        int type = g.getInt(g.getColumnIndex("gender_type"));
        // Probability is stored as a fraction and shown as a truncated percent; for example, 0.66
        // becomes 66.
        int percent = (int) (g.getFloat(g.getColumnIndex("probability")) * 100);
        g.close();
        assertEquals(id, next.getIntExtra("gender_index", 0));
        // A new result lies between 51 and 70 percent.
        assertTrue(percent >= 51 && percent <= 70);
        Cursor b = latest(HKBase.CONTENT_URI);
        // The matching history row has type 32, remote_id equal to the gender row id, the gender
        // type as title and the percent as summary.
        assertEquals(32, b.getInt(b.getColumnIndex("type")));
        assertEquals(id, b.getInt(b.getColumnIndex("remote_id")));
        assertEquals(String.valueOf(type), b.getString(b.getColumnIndex("title")));
        assertEquals(String.valueOf(percent), b.getString(b.getColumnIndex("summary")));
        b.close();
        // The upload service is started for that remote id and type 32.
        Intent upload = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("dalvotro.intent.action.UPLOAD_DATA_INFO", upload.getAction());
        assertEquals(id, upload.getIntExtra("remoteId", 0));
        assertEquals(32, upload.getIntExtra("type", 0));

        HKGenderResultActivity r = Robolectric.buildActivity(HKGenderResultActivity.class, next).setup().get();
        // Girl wording for the girl type, the other word otherwise.
        String word = r.getString(type == HKGender.GENDER_TYPE_GIRL ? R.string.gender_girl : R.string.gender_body);
        assertEquals(percent + "%", text(r, R.id.tv_probability));
        assertEquals(r.getString(R.string.gender_format, percent, word), text(r, R.id.tv_probability_summary));
        // A result with no counts shows the no-fetal tip.
        assertEquals(r.getString(R.string.gender_no_fetal), text(r, R.id.gender_tip_summary));

        r.findViewById(R.id.gender_share).performClick();
        // Share item 0 opens HKShareActivity with type 3, action 1 and a screenshot file that was
        // written.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent share = shadowOf(r).getNextStartedActivity();
        assertEquals(HKShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(3, share.getIntExtra("key_type", -1));
        assertEquals(1, share.getIntExtra("key_action", -1));
        assertTrue(new File(share.getStringExtra("key_img")).length() > 0);

        r.findViewById(R.id.gender_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        // Item 5 starts a chooser for a result; the intent it wraps is the mail intent.
        Intent mail = shadowOf(r).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(HKCommonUtils.getAudioPath() + "/sex_result.jpg",
                mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString().substring("file://".length()));
    }

    @Test
    public void storedResultIsKeptWhileCountsStayTheSame() {
        // A stored result with zero counts, probability 0.66 and gender type 2.
        ContentValues v = new ContentValues();
        v.put("type", 32);
        v.put("record_time", 1000L);
        v.put("probability", 0.66f);
        v.put("fetal_count", 0);
        v.put("move_count", 0);
        v.put("gender_type", "2");
        RuntimeEnvironment.getApplication().getContentResolver().insert(HKGender.CONTENT_URI, v);

        // With counts still at zero, the stored result is shown instead of a new one: 66% in girl
        // wording.
        Intent next = runTest(Robolectric.buildActivity(HKGenderActivity.class).setup().get());
        HKGenderResultActivity r = Robolectric.buildActivity(HKGenderResultActivity.class, next).setup().get();
        assertEquals("66%", text(r, R.id.tv_probability));
        assertEquals(r.getString(R.string.gender_format, 66, r.getString(R.string.gender_girl)),
                text(r, R.id.tv_probability_summary));
    }

    @Test
    public void leavingDuringTheProcessStoresNothing() {
        ActivityController<HKGenderActivity> c = Robolectric.buildActivity(HKGenderActivity.class).setup();
        c.get().findViewById(R.id.btn_start).performClick();
        // Pausing right after start stops the process.
        c.pause();
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        // Nothing is started, no gender row is stored, and the description still shows.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertFalse(RuntimeEnvironment.getApplication().getContentResolver()
                .query(HKGender.CONTENT_URI, null, null, null, null).moveToFirst());
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.tv_description).getVisibility());
    }
}
