/*
 * Robolectric tests of the shop page's payment path. The activity opens on the shop URL, and
 * follow() hands a link to its WebViewClient the way the WebView would. MobileSecurePayer.sOrders
 * collects order strings and setPaid picks the payment answer. Both are static, so setUp clears
 * the list and tearDown resets the answer.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvotro.alipay.MobileSecurePayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HKAlipayTest {
    /**
     * The pay link carries the order fields; the percent-encoded notify URL is kept apart so a
     * link without it can be tested.
     */
    private static final String SHOP = "http://www.vendor.example/client4.html";
    private static final String PAY = "http://www.vendor.example/buy?out_trade_no=T1&subject=Probe&body=Doppler"
            + "&total_fee=0.01";
    private static final String NOTIFY = "&notify_url=http%3A%2F%2Fwww.vendor.example%2Fnotify";
    private HKAlipayActivity mShop;
    private WebView mWeb;

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        Intent intent = new Intent().putExtra("url", SHOP);
        mShop = Robolectric.buildActivity(HKAlipayActivity.class, intent).setup().get();
        mWeb = (WebView) mShop.findViewById(R.id.webView);
        MobileSecurePayer.sOrders.clear();
    }

    @After
    public void tearDown() {
        MobileSecurePayer.setPaid(false);
    }

    /** The shop page follows a link. */
    private boolean follow(String url) {
        boolean handled = shadowOf(mWeb).getWebViewClient().shouldOverrideUrlLoading(mWeb, url);
        // Lets work posted to the main thread, such as the result dialog, run before returning.
        ShadowLooper.idleMainLooper();
        return handled;
    }

    @Test
    public void payLinkEndsUnpaidWithItsDialog() {
        assertEquals(SHOP, shadowOf(mWeb).getLastLoadedUrl());
        // The client does not claim the link, yet an order is built from it with quoted values and
        // the notify URL decoded.
        assertFalse(follow(PAY + NOTIFY));
        String order = MobileSecurePayer.sOrders.get(0);
        assertTrue(order, order.contains("&out_trade_no=\"T1\"") && order.contains("notify_url=\"http://www.vendor.example/notify\""));
        // Unpaid is the default answer, and its dialog reports status code 6001.
        assertEquals(mShop.getString(R.string.alipay_fail) + " " + mShop.getString(R.string.alipay_status_code) + ": 6001",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The shop page stays in place after a failed payment.
        assertEquals(mWeb, mShop.findViewById(R.id.webView));
    }

    @Test
    public void paidAnswerShowsTheOrderOnTheSuccessScreen() {
        MobileSecurePayer.setPaid(true);
        follow(PAY + NOTIFY);
        // A paid answer leads to the success screen naming order T1, and its back button finishes
        // the activity.
        assertEquals(String.format(mShop.getString(R.string.alipay_order), "T1"),
                ((TextView) mShop.findViewById(R.id.tv_order)).getText().toString());
        mShop.findViewById(R.id.success_back).performClick();
        assertTrue(mShop.isFinishing());
    }

    @Test
    public void linkWithoutEveryOrderFieldStartsNoPayment() {
        // Without notify_url, the link starts no order and shows no dialog.
        follow(PAY);
        assertTrue(MobileSecurePayer.sOrders.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
