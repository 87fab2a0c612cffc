/*
 * Exercises the news list against the server HKTestEnv starts. open() builds the screen and waits
 * until the list's cursor holds an expected row count. Tests then read article names straight from
 * that cursor, drag fingers for pull-to-refresh and load-more, tap rows and pictures, and check
 * that old cursors close across pause and resume. Loading runs off the main thread, so await()
 * alternates real sleeps with main-looper idling until its condition holds or about five seconds
 * of sleep pass. The fields hold the current test's controller, activity and list, and only open()
 * sets them.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKNewsApi;
import com.dalvotro.provider.HKNewsMessageData;
import com.dalvotro.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HKNewsTest {
    /**
     * Base of every article and picture link the assertions expect.
     */
    private static final String SERVER = "http://www.news-server.example";
    /**
     * TOP is expected as the first article and NEWEST as the third.
     */
    private static final String TOP = "Welcome to the news page";
    private static final String NEWEST = "What a normal fetal heart rate is";
    private ActivityController<HKNewsActivity> mController;
    private HKNewsActivity mNews;
    private XListView mList;

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        // pregnancy week 20: the requests send week 19
        HKConfig.setDueDate(HKCommonUtils.getTimeString(System.currentTimeMillis() + 140 * 86400000L, "yyyy-MM-dd"));
    }

    @Test
    public void firstLoadShowsCategoriesTopItemsFirstThenAPageWithThumbnails() throws Exception {
        open(7);
        // Category ids 3, 5, 7 and 9 sum to 24, which shows that all four categories were stored
        // before the articles.
        assertEquals(3 + 5 + 7 + 9, HKNewsApi.checkSumCgyId(mNews));
        // Top items come first, then a page of newer-to-older items, filling the seven rows
        // open(7) waited for.
        assertEquals(Arrays.asList(TOP, "Back up your recordings", NEWEST, "When to listen to the heartbeat",
                "Sleeping well while pregnant", "A new version is out", "Using the probe gel"), names());
        // Child 0 is the pull-to-refresh header, so child 1 is the first article row. For a top
        // item, that row hides its time.
        View top = mList.getChildAt(1);
        assertEquals(TOP, text(top, R.id.msg_title));
        assertEquals(View.GONE, top.findViewById(R.id.msg_time).getVisibility());
        ImageView thumb = (ImageView) top.findViewById(R.id.msg_img1);
        // The thumbnail loads asynchronously, so the test waits for a real bitmap before checking
        // its 96-pixel width.
        await(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
        assertEquals(96, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // The header takes adapter position 0, so position 3 is article index 2, NEWEST, now
        // scrolled to the top row.
        mList.setSelection(3);
        ShadowLooper.idleMainLooper();
        View row = mList.getChildAt(0);
        assertEquals(NEWEST, text(row, R.id.msg_title));
        // The time is the item's millisecond timestamp formatted in the local time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1700090000000L)), text(row, R.id.msg_time));
        assertEquals("Source: Clinic notes", text(row, R.id.msg_src));
    }

    @Test
    public void pullDownBringsNewerItemsAndPullUpAtTheEndLoadsOlderOnes() throws Exception {
        open(7);
        // the newest article came out after this visit
        HKNewsApi.delMsg(mNews, "server_id=1001", null);
        ShadowLooper.idleMainLooper();
        // Removing the stored row changes the list's data, so six rows show before the refresh.
        assertEquals(6, names().size());

        // Dragging down from y 10 to 400 pulls the header past the point where releasing starts a
        // refresh.
        pull(10, 400);
        assertEquals("Release to refresh", headerHint());
        touch(MotionEvent.ACTION_UP, 400);
        assertEquals("Loading…", headerHint());
        // The refresh brings the removed article back into third place and fills in the header's
        // last-refresh time.
        await(() -> names().size() == 7);
        assertEquals(NEWEST, names().get(2));
        assertTrue(text(fixedView(0), R.id.xlistview_header_time).length() > 0);

        // Scrolls in 300-pixel steps, at most 50 times, until the footer is the last visible
        // position.
        for (int i = 0; i < 50 && mList.getLastVisiblePosition() < mList.getCount() - 1; i++) {
            mList.scrollListBy(300);
            ShadowLooper.idleMainLooper();
        }
        // Dragging up from 400 to 100 at the end arms the footer to load the next page.
        pull(400, 100);
        View footer = fixedView(mList.getCount() - 1);
        assertEquals("Release to load more", text(footer, R.id.xlistview_footer_hint_textview));
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
        // Four older articles are appended, making 11. The footer then hides its progress bar and
        // shows its idle hint again.
        await(() -> names().size() == 11);
        assertEquals(Arrays.asList("Exercise in the second trimester", "Sharing lullabies", "Keeping a movement log",
                "Five tips for clear recordings"), names().subList(7, 11));
        assertEquals(View.GONE, footer.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
        assertEquals("Load more", text(footer, R.id.xlistview_footer_hint_textview));
    }

    @Test
    public void tapsOpenTheArticleAndTheFullPicture() throws Exception {
        open(7);
        View top = mList.getChildAt(1);
        // Position 1 is the first article because the header is position 0.
        mList.performItemClick(top, 1, 0);
        Intent article = shadowOf(mNews).getNextStartedActivityForResult().intent;
        assertEquals(SERVER + "/news/101.html", article.getStringExtra("key_url"));
        HKPushContentActivity content = Robolectric.buildActivity(HKPushContentActivity.class, article).setup().get();
        assertEquals(SERVER + "/news/101.html", shadowOf((android.webkit.WebView) content.findViewById(R.id.wv_content)).getLastLoadedUrl());
        assertEquals(TOP, ((TextView) content.findViewById(R.id.tv_title)).getText().toString());

        // The second image view opens the large version of the picture, which the detail screen
        // loads at 480 pixels wide.
        top.findViewById(R.id.msg_img2).performClick();
        Intent picture = shadowOf(mNews).getNextStartedActivityForResult().intent;
        assertEquals(SERVER + "/img/f1c40f_big.png", picture.getStringExtra(HKNewsImageDetailActivity.INTENT_KEY_IMAGE_URL));
        HKNewsImageDetailActivity detail = Robolectric.buildActivity(HKNewsImageDetailActivity.class, picture).setup().get();
        ImageView image = (ImageView) detail.findViewById(R.id.news_iv);
        await(() -> detail.findViewById(R.id.news_wait_pb).getVisibility() == View.GONE);
        assertEquals(480, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void refreshDropsStoredItemsWhenTheServerHasMoreNewOnesThanAPage() throws Exception {
        // A row stored before the screen opens, with a very old timestamp, is the only row open(1)
        // waits for.
        HKNewsMessageData old = new HKNewsMessageData();
        old.setCategoryId(3);
        old.setName("Stored long ago");
        old.setTimestamp(1000);
        HKNewsApi.insertMsg(RuntimeEnvironment.getApplication(), old);
        open(1);
        pull(10, 400);
        touch(MotionEvent.ACTION_UP, 400);
        await(() -> names().size() == 7);
        // The refresh found more new items than fit on a page, so the stored rows were dropped
        // rather than kept below them.
        assertTrue(!names().contains("Stored long ago"));
    }

    @Test
    public void comingBackClosesTheListsOldCursor() throws Exception {
        open(7);
        Cursor first = cursor();
        // Resuming swaps in a new cursor, and the one the list held before is closed.
        mController.pause().resume();
        assertTrue(first.isClosed());

        mList.performItemClick(mList.getChildAt(1), 1, 0);
        ShadowActivity.IntentForResult article = shadowOf(mNews).getNextStartedActivityForResult();
        Cursor second = cursor();
        mController.pause();
        // Coming back from the article with a result also closes the previous cursor and still
        // shows all seven rows.
        shadowOf(mNews).receiveResult(article.intent, Activity.RESULT_OK, new Intent());
        mController.resume();
        assertTrue(second.isClosed());
        assertEquals(7, names().size());
    }

    private void open(int rows) throws Exception {
        mController = Robolectric.buildActivity(HKNewsActivity.class).setup();
        mNews = mController.get();
        mList = (XListView) mNews.findViewById(R.id.hk_list_view);
        await(() -> names().size() == rows);
    }

    /** A finger down at from, dragged to to in steps (a list takes over the drag after a few). */
    private void pull(float from, float to) {
        touch(MotionEvent.ACTION_DOWN, from);
        // Six equal steps from 10 to 400 land at 75, 140, 205, 270, 335 and 400.
        for (int i = 1; i <= 6; i++) {
            touch(MotionEvent.ACTION_MOVE, from + (to - from) * i / 6);
        }
    }

    private void touch(int action, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, 100, y, 0);
        e.setLocation(100, y);
        mList.dispatchTouchEvent(e);
        e.recycle();
    }

    private String headerHint() {
        return text(fixedView(0), R.id.xlistview_header_hint_textview);
    }

    /** The list's header (0) or footer (last). */
    private View fixedView(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Cursor cursor() {
        // XListView wraps its cursor adapter in a header/footer adapter, so the cursor is reached
        // through the wrapped adapter.
        return ((CursorAdapter) ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter()).getCursor();
    }

    private List<String> names() {
        Cursor c = cursor();
        List<String> out = new ArrayList<>();
        // A null cursor, before anything has loaded, gives an empty list, so open() keeps waiting.
        // Otherwise rows are read until moveToPosition fails.
        for (int i = 0; c != null && c.moveToPosition(i); i++) {
            out.add(c.getString(c.getColumnIndex("name")));
        }
        return out;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds, each a real 20 ms sleep and 100 ms of looper time, give background
        // loads time to post their results.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
