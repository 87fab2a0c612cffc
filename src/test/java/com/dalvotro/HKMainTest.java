/*
 * Drives the home screen under Robolectric against the test server. It covers the counts and news
 * badge that arrive on HTTP threads, first-run copying of bundled songs and the one-time sample,
 * the buttons and side-menu entries that open other screens, and the two-press back exit. setUp
 * fixes the due date 140 days ahead, so answers that depend on the pregnancy week stay the same
 * whatever day the suite runs. Each test then calls start() for a fresh activity, and await()
 * pumps the main looper because replies are posted back from other threads.
 */
package com.dalvotro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.net.HKHttpFileUpTool;
import com.dalvotro.net.HKHttpManager;
import com.dalvotro.net.HKHttpParameters;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKNewsMessage;
import com.dalvotro.provider.HKRecording;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HKMainTest {
    private ActivityController<HKMainActivity> mController;
    private HKMainActivity mMain;

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 140);
        // Calendar months count from 0, hence the +1; the parts are joined with dashes and no zero
        // padding.
        HKConfig.setDueDate(due.get(Calendar.YEAR) + "-" + (due.get(Calendar.MONTH) + 1) + "-"
                + due.get(Calendar.DAY_OF_MONTH));
    }

    private void start() {
        // setup() runs the lifecycle through resume and makes the activity visible before get()
        // hands it over.
        mController = Robolectric.buildActivity(HKMainActivity.class).setup();
        mMain = mController.get();
    }

    /** Runs the main looper until the view shows the text (the answers come on HTTP threads). */
    private static void await(TextView v, String text) throws InterruptedException {
        // At most 250 rounds of a 20 ms sleep plus one looper pass, about five seconds, before the
        // final assert reports the text actually shown.
        for (int i = 0; i < 250 && !text.equals(v.getText().toString()); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, v.getText().toString());
    }

    @Test
    public void homeShowsTheServersCountAndUnreadBadge() throws Exception {
        HKHttpFileUpTool.post("http://www.data-host.example/storage/setUserInfo.php",
                Collections.singletonMap("phone_num", "13800000041"), null);
        HKHttpParameters stats = new HKHttpParameters();
        stats.add("msgId", 6);
        // The count is read straight from the server after the post above, so the screen is
        // compared with the same figure the activity fetches.
        int count = new JSONObject(HKHttpManager.openUrl("http://www.maker.example/api/userGetStatistics.php",
                stats)).getJSONObject("statistics").getInt("activeCount");
        assertTrue(count > 0);
        start();
        await((TextView) mMain.findViewById(R.id.main_mama_num), "" + count);
        // The activity also keeps the count it received in HKConfig.
        assertEquals(count, HKConfig.getActiveNum());
        // Week 19 of pregnancy: nine entries of stubs/server/data/news.txt outside the top list.
        TextView badge = mMain.findViewById(R.id.main_news_tag);
        await(badge, "9");
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void badgeCountsOnlyNewsNewerThanTheNewestStored() throws Exception {
        ContentValues news = new ContentValues();
        // This stored row, category 3 with this timestamp, is the newest one kept locally; the
        // badge should count only server entries newer than it.
        news.put(HKNewsMessage.NewsMessageColumns.CATEGORY_ID, 3);
        news.put(HKNewsMessage.NewsMessageColumns.TIMESTAMP, 1700065000L);
        insertNews(news);
        start();
        // Newer than that, for week 19: entries 1001, 1002 and 1003.
        await((TextView) mMain.findViewById(R.id.main_news_tag), "3");
    }

    private static void insertNews(ContentValues news) {
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(HKNewsMessage.CONTENT_URI, news);
    }

    @Test
    public void firstRunCopiesSongsAndAddsTheSampleOnce() throws Exception {
        // The process starts again, now with the card mounted.
        RuntimeEnvironment.getApplication().onCreate();
        // Each raw resource pairs by index with a title string, and the copy named after that
        // title on the audio path must equal it byte for byte.
        for (int i = 0; i < 3; i++) {
            int raw = new int[] {R.raw.yaolan_1, R.raw.yaolan_2, R.raw.yaolan_3}[i];
            String name = RuntimeEnvironment.getApplication().getString(new int[] {R.string.PLEASURE_MUSIC_1, R.string.PLEASURE_MUSIC_2,
                    R.string.PLEASURE_MUSIC_3}[i]);
            try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(raw)) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(
                        new File(HKCommonUtils.getAudioPath(), name + ".mp3").toPath()));
            }
        }
        start();
        // Pausing and resuming runs onResume a second time; the single rows found below show the
        // sample was still added only once, as a type 1 recording with a non-empty file.
        mController.pause().resume();
        try (Cursor c = mMain.getContentResolver().query(HKRecording.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("type")));
            assertTrue(new File(c.getString(c.getColumnIndex("path1"))).length() > 0);
        }
        try (Cursor c = mMain.getContentResolver().query(HKBase.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    private String opened(int id) {
        // getNextStartedActivity removes the intent it returns, so each call sees only what this
        // click started.
        mMain.findViewById(id).performClick();
        return shadowOf(mMain).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        start();
        assertEquals(".HKSettingActivity", opened(R.id.main_show_more));
        assertEquals(".HKAppsActivity", opened(R.id.main_open_app));
        assertEquals(".HKHistoryActivity", opened(R.id.main_open_his));
        assertEquals(".HKNewsActivity", opened(R.id.main_open_find));
        assertEquals(".HKNewsActivity", opened(R.id.main_news_tag));
        assertEquals(".HKInfoStatisticsActivity", opened(R.id.main_mama_rl));
        // The buy button opens a web page, so only its url extra is checked.
        mMain.findViewById(R.id.main_buy_device).performClick();
        assertEquals("http://www.maker.example/client2.html",
                shadowOf(mMain).getNextStartedActivity().getStringExtra("url"));
    }

    private void back() {
        // Only a key-down event is dispatched, with no matching key-up.
        mMain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        start();
        back();
        assertEquals(mMain.getString(R.string.record_exit_notice), ShadowToast.getTextOfLatestToast());
        // Idling 2100 ms lets the two-second window lapse, so the next press again counts as a
        // first press and does not finish. The press after it falls inside the window and finishes
        // the activity.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        back();
        assertFalse(mMain.isFinishing());
        back();
        assertTrue(mMain.isFinishing());
    }

    private void tap(View v) {
        // The touch lands at the centre of the view's visible rectangle and goes through the
        // activity's own dispatch, as a finger would. Both events share down time t, and the up
        // comes 50 ms later.
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        long t = SystemClock.uptimeMillis();
        mMain.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        mMain.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
    }

    @Test
    public void sideMenuItemsOpenTheirScreens() {
        start();
        String[] screens = {".HKAppsActivity", ".HKHistoryActivity", ".HKNewsActivity", ".HKSettingActivity",
                ".HKAlipayActivity"};
        for (int i = 0; i < screens.length; i++) {
            // The menu is opened anew before each entry is tapped, and 300 ms of looper time lets
            // posted work run before its five children are counted.
            mMain.findViewById(R.id.rec_more).performClick();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            ViewGroup items = mMain.findViewById(R.id.layout_left_menu);
            assertEquals(5, items.getChildCount());
            tap(items.getChildAt(i));
            Intent next = shadowOf(mMain).getNextStartedActivity();
            assertEquals(screens[i], next.getComponent().getShortClassName());
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        // With the menu open, back must hide it (GONE) instead of counting toward the exit.
        mMain.findViewById(R.id.rec_more).performClick();
        back();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, mMain.findViewById(R.id.sv_left_menu).getVisibility());
        assertFalse(mMain.isFinishing());
    }
}
