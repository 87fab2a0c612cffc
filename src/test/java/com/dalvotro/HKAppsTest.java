/*
 * Robolectric tests of the partner tiles on the apps screen, which are built from the test
 * server's answer. Each tile is a LinearLayout holding an icon ImageView at index 0 and a name
 * TextView at index 1. Loading is asynchronous, so the tests poll with sleeps and looper idling.
 * The second test calls onComplete from a worker thread to show that tiles are built only on the
 * main thread.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HKAppsTest {
    @Before
    public void setUp() {
        HKTestEnv.startServer();
    }

    @Test
    public void partnerTilesComeFromTheServerWithIconAndNameAndOpenTheirLink() throws Exception {
        HKAppsActivity apps = Robolectric.buildActivity(HKAppsActivity.class).setup().get();
        LinearLayout partners = (LinearLayout) apps.findViewById(R.id.partner_view);
        // Up to 250 rounds of a 20 ms sleep plus 100 ms of looper time, stopping once three tiles
        // exist and the third holds its bitmap.
        for (int i = 0; i < 250 && (partners.getChildCount() < 3 || !iconShown(partners.getChildAt(2))); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertEquals(3, partners.getChildCount());
        String[] names = { "Baby shop", "Maternity clinic", "Parenting forum" };
        for (int i = 0; i < 3; i++) {
            LinearLayout tile = (LinearLayout) partners.getChildAt(i);
            assertEquals(names[i], ((TextView) tile.getChildAt(1)).getText().toString());
            assertTrue(((ImageView) tile.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        }
        // The third tile's icon bitmap is 96 pixels wide.
        assertEquals(96, ((BitmapDrawable) ((ImageView) ((LinearLayout) partners.getChildAt(2)).getChildAt(0))
                .getDrawable()).getBitmap().getWidth());

        // Clicking the second tile opens its partner link with ACTION_VIEW.
        partners.getChildAt(1).performClick();
        Intent view = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://partner.example/partner/2.html", view.getDataString());
    }

    @Test
    public void partnerAnswerIsBuiltOnTheUiThread() throws Exception {
        HKAppsActivity apps = Robolectric.buildActivity(HKAppsActivity.class).setup().get();
        LinearLayout partners = (LinearLayout) apps.findViewById(R.id.partner_view);
        for (int i = 0; i < 250 && partners.getChildCount() < 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Tile count after the first answer, before the late one.
        int before = partners.getChildCount();
        // An answer with one extra partner, delivered off the main thread.
        Thread worker = new Thread(() -> apps.onComplete("{\"msgId\":5,\"errCode\":0,\"partner\":[{\"id\":9,"
                + "\"name\":\"Late\",\"actionUrl\":\"http://x.example/\",\"iconUrl\":\"\",\"rank\":1}]}"));
        worker.start();
        worker.join();
        // Nothing changes until the main looper runs, which shows the answer was posted to it.
        assertEquals(before, partners.getChildCount());
        ShadowLooper.idleMainLooper();
        // After idling, the new tile is the last child.
        assertEquals("Late", ((TextView) ((LinearLayout) partners.getChildAt(partners.getChildCount() - 1)).getChildAt(1)).getText().toString());
    }

    /**
     * True only when the tile's icon is a BitmapDrawable that holds a bitmap.
     */
    private static boolean iconShown(View tile) {
        Drawable d = ((ImageView) ((LinearLayout) tile).getChildAt(0)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
    }
}
