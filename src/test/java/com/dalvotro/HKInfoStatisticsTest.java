/*
 * Checks the statistics screen against the server. The test first adds one record and one share
 * over HTTP, then reads the server's counts itself. It then builds the activity and waits for the
 * activity's answer to arrive. The counts shown, the integer rates derived from them and the sweep
 * drawn on each ring must all match, and the buy row must start a page carrying a fixed url extra.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.dalvotro.net.HKHttpFileUpTool;
import com.dalvotro.net.HKHttpManager;
import com.dalvotro.net.HKHttpParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HKInfoStatisticsTest {
    private static final String URL = "http://www.vendor.example/app/userGetStatistics.php";

    @Before
    public void setUp() {
        HKTestEnv.startServer();
    }

    @Test
    public void showsTheServersCountsAndTheRatesComputedFromThem() throws Exception {
        // one more user with a record, and one more share, on the server
        Map<String, String> rec = new HashMap<>();
        // The nanoTime suffix makes this run's partner id differ from any id posted earlier.
        rec.put("partner_id", "stat" + System.nanoTime());
        rec.put("record_time", "1700000000");
        rec.put("type", "32");
        HKHttpFileUpTool.post("http://www.storage-server.example/storage/upload.php", rec, null);
        Map<String, String> share = new HashMap<>();
        share.put("text", "statistics");
        HKHttpFileUpTool.post("http://203.0.113.10/share/receive.php", share, null);
        HKHttpParameters params = new HKHttpParameters();
        params.add("msgId", 6);
        JSONObject stat = new JSONObject(HKHttpManager.openUrl(URL, params)).getJSONObject("statistics");
        int records = stat.getInt("recordCount");
        int active = stat.getInt("activeCount");
        int shares = stat.getInt("shareCount");

        HKInfoStatisticsActivity info = Robolectric.buildActivity(HKInfoStatisticsActivity.class).setup().get();
        TextView usage = (TextView) info.findViewById(R.id.info_usage_per);
        // The usage field starts with a question mark until the answer lands. Each round sleeps 20
        // ms and runs 100 ms of main looper, for at most 250 rounds.
        for (int i = 0; i < 250 && usage.getText().toString().startsWith("?"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The rates use integer division, as on screen: 3 records over 4 active users give 300 / 4
        // = 75, shown as 75%.
        assertEquals(records * 100 / active + "%", usage.getText().toString());
        assertEquals(shares * 100 / records + "%", text(info, R.id.info_share_per));
        assertEquals("" + records, text(info, R.id.info_usage_num));
        assertEquals("" + shares, text(info, R.id.info_share_num));
        assertEquals("" + active, text(info, R.id.info_mama_num));
        // A 75% rate should draw a 270-degree sweep; the 0.01 tolerance absorbs float rounding.
        assertEquals(arc(records * 100 / active), sweep(info.findViewById(R.id.info_usage)), 0.01f);
        assertEquals(arc(shares * 100 / records), sweep(info.findViewById(R.id.info_share)), 0.01f);

        info.findViewById(R.id.info_buy_ll).performClick();
        assertEquals("http://www.vendor.example/client5.html", shadowOf(info).getNextStartedActivity().getStringExtra("url"));
    }

    private static String text(HKInfoStatisticsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The ring's arc for a rate: 3.6 degrees a point, none above 100. */
    private static float arc(int percent) {
        // For example, 50 gives 180 degrees, while 101 gives 0 rather than more than a full turn.
        return percent > 100 ? 0 : percent * 3.6f;
    }

    private static float sweep(View ring) {
        // Drawing onto a 200 by 200 bitmap records the ring's arcs in the canvas shadow; arc 0,
        // the first one drawn, is read as the rate's sweep.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        ring.draw(canvas);
        return shadowOf(canvas).getDrawnArc(0).sweepAngle;
    }
}
