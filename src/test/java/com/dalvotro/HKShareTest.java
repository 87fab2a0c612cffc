/*
 * Covers sharing a recording from HKPlayActivity: each channel (WeChat friend and Moments, QQ,
 * Weibo, email) and each refusal (WeChat missing or too old, Weibo without a token, no network, a
 * photo without a file path). shareFromPlay loads the sample recording into the play screen and
 * picks a share item. sendFromPlay then builds the HKShareActivity that item started, taps Send
 * and waits with waitFor for a given condition. The send lists and the WXAPIFactory flags are
 * static and shared by every test, so setUp empties the lists and tearDown restores the flags.
 * waitFor, page and toast are package-level helpers that HKShareScreensTest also imports.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.dalvotro.Utils.HKAccessTokenKeeper;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.weibo.HKWeiboOauth2AccessToken;
import com.dalvotro.weibo.HKWeiboStatusesAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Sharing a recording from the play screen: share screen, share server, stand-ins, checks, email. */
@RunWith(RobolectricTestRunner.class)
public class HKShareTest {
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HKTestEnv.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WXAPIFactory.sSentReqs.clear();
        Tencent.sShared.clear();
        HKWeiboStatusesAPI.sPosts.clear();
    }

    @After
    public void tearDown() {
        // tearDown runs even when a test fails, so a test that switched WeChat off or lowered its
        // support level does not carry that into later tests; setUp leaves these flags alone.
        WXAPIFactory.sInstalled = true;
        // The support level the other tests run with; weChatMissingOrTooOldRefusesAndCloses sets
        // the value one lower, 0x21020000, to get the Moments refusal.
        WXAPIFactory.sSupportAPI = 0x21020001;
    }

    /** Idles the main looper until cond holds (at most a minute), while background threads answer. */
    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls: each round runs the main-looper tasks that are due (where background work posts
        // its results) and then sleeps 5 ms. It stops when cond holds or after 60000 ms without
        // failing, so a timeout only shows as the next assertion failing.
        for (long end = System.currentTimeMillis() + 60000; !cond.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle, so tasks posted just as cond turned true also run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the share server serves at url (through the JVM proxy, i.e. the replacement server). */
    static String page(String url) throws Exception {
        // openStream goes through the http.proxyHost and http.proxyPort system properties, which
        // HKTestEnv.startServer points at the local server.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // "\A" matches only the start of input, so next() returns the whole body as one token;
            // an empty body makes next() throw NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }

    static String toast() {
        // String.valueOf turns "no toast yet" (null) into "null", so the equals checks inside
        // waitFor conditions never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Opens the sample recording on the play screen, taps share and picks item; returns the play screen. */
    private HKPlayActivity shareFromPlay(int item) {
        HKCommonUtils.addSample(mApp);
        // Gives the shadow player a 30000 ms length and no preparation delay for the raw sample's
        // resource URI, so the play screen can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + mApp.getPackageName() + "/"
                + R.raw.sample), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Opens row 1, which the tests expect addSample to have created.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(HKRecording.CONTENT_URI, "1"));
        // Robolectric runs AsyncQueryHandler queries at once, before onCreate has found the views:
        // the recording is handed to the open screen instead, as onNewIntent takes it.
        HKPlayActivity play = Robolectric.buildActivity(HKPlayActivity.class).setup().newIntent(open).get();
        play.findViewById(R.id.share).performClick();
        // On the play screen: 0 is a WeChat friend, 1 is Moments, 2 is QQ, 4 is Weibo and 5 is
        // email, as the tests below use them.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return play;
    }

    /** Share item of the play screen, then the share screen it opens, with Send tapped. */
    private HKShareActivity sendFromPlay(int item, BooleanSupplier done) throws Exception {
        Intent share = shadowOf(shareFromPlay(item)).getNextStartedActivity();
        // Fails early if the item led somewhere other than the share screen, such as the email
        // chooser at item 5.
        assertEquals(HKShareActivity.class.getName(), share.getComponent().getClassName());
        HKShareActivity act = Robolectric.buildActivity(HKShareActivity.class, share).setup().get();
        act.findViewById(R.id.share_send).performClick();
        waitFor(done);
        return act;
    }

    private String caption(Activity act) {
        // What each service received is compared against this caption field.
        return ((EditText) act.findViewById(R.id.share_content)).getText().toString();
    }

    @Test
    public void recordingGoesToWeChatMomentsWithTheServersPageUrl() throws Exception {
        // Item 1 sends to WeChat Moments, so the scene must be the timeline.
        HKShareActivity act = sendFromPlay(1, () -> !WXAPIFactory.sSentReqs.isEmpty());
        SendMessageToWX.Req req = WXAPIFactory.sSentReqs.get(0);
        String url = req.message.mediaObject.webpageUrl;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(caption(act), req.message.description);
        // The prefilled caption is built from the recording and begins with its week.
        assertTrue(caption(act).startsWith("Our baby's heartbeat at week "));
        assertEquals(mApp.getString(R.string.share_to_server_title3), req.message.title);
        assertTrue(req.message.thumbData.length > 0);
        String page = page(url);
        // The server's page must show the caption and link both the image and the converted audio.
        assertTrue(page, page.contains(caption(act)) && page.contains("image.jpg") && page.contains("audio.amr"));
        // WeChat's answer comes back as the broadcast the screen listens for.
        assertFalse(act.isFinishing());
        mApp.sendBroadcast(new Intent("com.dalvotro.com.wx.rsp").putExtra("key_err_code", 0));
        // Finishing waits for the response broadcast, since the screen was still open just before
        // it was sent.
        waitFor(() -> act.isFinishing());
        assertEquals(mApp.getString(R.string.share_success), toast());
    }

    @Test
    public void recordingGoesToQQWithEditedCaptionAndOwnPhoto() throws Exception {
        Intent share = shadowOf(shareFromPlay(2)).getNextStartedActivity();
        HKShareActivity act = Robolectric.buildActivity(HKShareActivity.class, share).setup().get();
        ((EditText) act.findViewById(R.id.share_content)).setText("Hello from week 20");
        act.findViewById(R.id.share_image2).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(act).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answers with a 64x48 bitmap in the "data" extra and no file; the screen keeps
        // it as the second image, which the page then lists as image2.png.
        shadowOf(act).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        act.findViewById(R.id.share_send).performClick();
        waitFor(() -> !Tencent.sShared.isEmpty());
        Bundle qq = Tencent.sShared.get(0);
        assertEquals("Hello from week 20", qq.getString("summary"));
        String page = page(qq.getString("targetUrl"));
        assertTrue(page, page.contains("Hello from week 20") && page.contains("image2.png"));
        waitFor(() -> act.isFinishing());
        // A QQ success shows errcode_success, whereas a WeChat success shows share_success.
        assertEquals(mApp.getString(R.string.errcode_success), toast());
    }

    @Test
    public void ownPhotoFromAProviderWithoutAFilePathIsRefused() {
        // Registers HKGraphicTest.Documents under the authority "documents", so the content URI
        // below resolves to that provider.
        Robolectric.buildContentProvider(HKGraphicTest.Documents.class).create("documents");
        Intent share = shadowOf(shareFromPlay(2)).getNextStartedActivity();
        HKShareActivity act = Robolectric.buildActivity(HKShareActivity.class, share).setup().get();
        act.findViewById(R.id.share_image2).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents/document/9")));
        // A picked photo that the screen cannot turn into a file path is refused with
        // errcode_unsupport.
        assertEquals(mApp.getString(R.string.errcode_unsupport), toast());
    }

    @Test
    public void recordingGoesToWeiboWithAStoredToken() throws Exception {
        HKAccessTokenKeeper.keepAccessToken(new HKWeiboOauth2AccessToken("run-token", "3600"));
        HKShareActivity act = sendFromPlay(4, () -> !HKWeiboStatusesAPI.sPosts.isEmpty());
        HKWeiboStatusesAPI.Post post = HKWeiboStatusesAPI.sPosts.get(0);
        String url = post.text.substring(post.text.lastIndexOf(' ') + 1);
        // Recordings from the play screen end in "Listen here:" followed by the link.
        assertEquals(caption(act) + "\nListen here: " + url, post.text);
        assertTrue(page(url).contains(caption(act)));
        assertTrue(post.picture.endsWith(".jpg"));
        // A Weibo post closes the screen right away, with no response broadcast as WeChat needs.
        assertTrue(act.isFinishing());
    }

    @Test
    public void weiboWithoutSignInReportsLoginFailedAndPostsNothing() throws Exception {
        // No token is stored in this test, so the wait ends on the login-failed toast itself.
        HKShareActivity act = sendFromPlay(4, () -> toast().equals(mApp.getString(R.string.sina_err_login_failed)));
        assertEquals(mApp.getString(R.string.sina_err_login_failed), toast());
        assertTrue(HKWeiboStatusesAPI.sPosts.isEmpty());
        // The screen stays open and nothing is posted.
        assertFalse(act.isFinishing());
    }

    @Test
    public void weChatMissingOrTooOldRefusesAndCloses() throws Exception {
        WXAPIFactory.sInstalled = false;
        // With WeChat reported missing, item 0 (a WeChat friend) is refused with a toast and the
        // screen closes.
        HKShareActivity act = sendFromPlay(0, () -> ShadowToast.shownToastCount() > 0);
        assertEquals(mApp.getString(R.string.errcode_wx_not_installed), toast());
        assertTrue(act.isFinishing());
        WXAPIFactory.sInstalled = true;
        WXAPIFactory.sSupportAPI = 0x21020000;
        // The toast count keeps growing within the test, so the second refusal is the point where
        // it passes 1.
        act = sendFromPlay(1, () -> ShadowToast.shownToastCount() > 1);
        assertEquals(mApp.getString(R.string.wx_not_support_timeline), toast());
        assertTrue(act.isFinishing());
        // Neither refusal sent any request to WeChat.
        assertTrue(WXAPIFactory.sSentReqs.isEmpty());
    }

    @Test
    public void noNetworkReportsServerFailedAndHandsNothingOn() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // Binds a free port and closes it at once, so the proxy then points at a port with nothing
        // listening and every request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            HKShareActivity act = sendFromPlay(2, () -> ShadowToast.shownToastCount() > 0);
            assertEquals(mApp.getString(R.string.share_server_failed), toast());
            // The server upload failed, so nothing is handed to QQ and the screen stays open.
            assertTrue(Tencent.sShared.isEmpty());
            assertFalse(act.isFinishing());
        } finally {
            // Restores the proxy for later tests in this JVM. port is not null here because
            // setUp's startServer set it, and setProperty would throw on a null value.
            System.setProperty("http.proxyPort", port);
        }
    }

    @Test
    public void emailOpensChooserWithSubjectTextAndAttachments() {
        // Email does not pass through the share screen: the play screen starts a chooser directly.
        Intent chooser = shadowOf(shareFromPlay(5)).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(mApp.getString(R.string.play_share_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Here is our baby's heartbeat at week "));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments, each a file URI whose path must exist on disk.
        assertEquals(2, files.size());
        for (Uri f : files) {
            assertTrue(f.toString(), HKCommonUtils.isFileExist(f.getPath()));
        }
    }
}
