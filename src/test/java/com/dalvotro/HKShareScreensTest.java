/*
 * Drives sharing from screens other than the play screen: the play-mix screen, the gender and
 * movement result screens, a saved diary entry and a pushed news article. It then checks what
 * reaches QQ, Qzone, Weibo, WeChat or an email chooser. Each test builds the source activity with
 * Robolectric and uses pick to tap its share button and choose a list item. Where that item opens
 * HKShareActivity, the test builds it from the intent the source screen started and taps Send.
 * Results are read from static lists that setUp empties; linked pages are fetched with
 * HKShareTest.page, and waitFor lets background uploads finish.
 */
package com.dalvotro;

import static com.dalvotro.HKShareTest.page;
import static com.dalvotro.HKShareTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

/** Sharing from the play-mix and result screens, a diary entry and a news article. */
@RunWith(RobolectricTestRunner.class)
public class HKShareScreensTest {
    /**
     * Robolectric's application for the running test; it supplies the content resolver, the string
     * resources to compare against and the context for copying the raw sample.
     */
    private final Context mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // HKTestEnv.startServer only starts the server the first time in a JVM, so calling it
        // before every test costs nothing after the first one.
        HKTestEnv.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The recorded WeChat, QQ/Qzone and Weibo sends are static lists shared by all tests, so
        // they are emptied here; every test can then read index 0 as its own send.
        WXAPIFactory.sSentReqs.clear();
        Tencent.sShared.clear();
        HKWeiboStatusesAPI.sPosts.clear();
    }

    /**
     * Assumes the button shows its AlertDialog during performClick, because getLatestDialog is
     * taken right after. The item is a position in that screen's own list, and the lists differ:
     * on the play screen item 1 is WeChat Moments, while on the news screen item 1 is a WeChat
     * friend.
     */
    private static void pick(Activity act, int button, int item) {
        act.findViewById(button).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void sleepMixGoesToQQAsAmr() throws Exception {
        String wav = HKCommonUtils.getAudioPath() + "/mix.wav";
        // Puts a real audio file at the path the recording row below points to.
        HKCommonUtils.copyRawSampleFile(R.raw.sample, mApp, wav);
        ContentValues v = new ContentValues();
        // The mix screen is opened on a row inserted by hand; its two beat values "120,122" pair
        // with the two beat times "0,1".
        v.put("type", 16);
        v.put("path1", wav);
        v.put("record_time", System.currentTimeMillis());
        v.put("beat_value", "120,122");
        v.put("beat_time", "0,1");
        v.put("duration_time", 30000);
        v.put("data0", "Lullaby");
        Uri row = mApp.getContentResolver().insert(HKRecording.CONTENT_URI, v);
        // The id of the inserted row, parsed from the URI the insert returned, becomes the
        // recordId extra, and the same type value is passed along with it.
        Intent open = new Intent().putExtra("type", 16).putExtra("recordId", (int) ContentUris.parseId(row));
        Activity mix = Robolectric.buildActivity(HKPlayMixingActivity.class, open).setup().get();
        // On the mix screen, item 2 leads to QQ.
        pick(mix, R.id.play_mix_share, 2);
        // Here the share screen is started later, not during the click, so the test polls with
        // peek (which does not consume the intent) and only then takes it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(mix).peekNextStartedActivity() != null);
        HKShareActivity act = Robolectric.buildActivity(HKShareActivity.class,
                shadowOf(mix).getNextStartedActivity()).setup().get();
        act.findViewById(R.id.share_send).performClick();
        waitFor(() -> !Tencent.sShared.isEmpty());
        Bundle qq = Tencent.sShared.get(0);
        // The summary is the fixed share_content_mama text, not the row's "Lullaby" name.
        assertEquals(mApp.getString(R.string.share_content_mama), qq.getString("summary"));
        String url = qq.getString("targetUrl");
        // The audio is expected next to the shared page. A targetUrl ending in ".../x.html" is
        // read as ".../x/audio.amr", and it must begin with the AMR file header "#!AMR", so the
        // WAV was converted before upload.
        assertTrue(page(url.replace(".html", "/audio.amr")).startsWith("#!AMR"));
    }

    @Test
    public void genderResultGoesToQzone() throws Exception {
        Activity result = Robolectric.buildActivity(HKGenderResultActivity.class).setup().get();
        // On the gender result screen, item 3 leads to Qzone.
        pick(result, R.id.gender_share, 3);
        // Unlike the mix screen, the share intent is already queued when the click returns, so no
        // wait is needed.
        Intent share = shadowOf(result).getNextStartedActivity();
        HKShareActivity act = Robolectric.buildActivity(HKShareActivity.class, share).setup().get();
        assertEquals(mApp.getString(R.string.share_content_gender),
                ((EditText) act.findViewById(R.id.share_content)).getText().toString());
        act.findViewById(R.id.share_send).performClick();
        waitFor(() -> !Tencent.sShared.isEmpty());
        Bundle qzone = Tencent.sShared.get(0);
        assertEquals(mApp.getString(R.string.share_to_server_title6), qzone.getString("title"));
        assertEquals(mApp.getString(R.string.share_content_gender), qzone.getString("summary"));
        assertTrue(page(qzone.getString("targetUrl")).contains("image.jpg"));
        // The image handed to Qzone is exactly the key_thumb extra that the result screen put into
        // the share intent.
        assertEquals(share.getStringExtra("key_thumb"), qzone.getStringArrayList("imageUrl").get(0));
    }

    @Test
    public void movementResultGoesToWeiboWithItsLinkSuffix() throws Exception {
        // A stored token is needed; without one the share screen reports a login failure instead
        // of posting (see HKShareTest).
        HKAccessTokenKeeper.keepAccessToken(new HKWeiboOauth2AccessToken("run-token", "3600"));
        Activity result = Robolectric.buildActivity(HKMovementResultActivity.class).setup().get();
        pick(result, R.id.move_share, 4);
        HKShareActivity act = Robolectric.buildActivity(HKShareActivity.class,
                shadowOf(result).getNextStartedActivity()).setup().get();
        act.findViewById(R.id.share_send).performClick();
        waitFor(() -> !HKWeiboStatusesAPI.sPosts.isEmpty());
        String text = HKWeiboStatusesAPI.sPosts.get(0).text;
        String url = text.substring(text.lastIndexOf(' ') + 1);
        // Shares from the movement screen end in "See it here:", while recordings from the play
        // screen end in "Listen here:".
        assertEquals(mApp.getString(R.string.share_content_movement) + "\nSee it here: " + url, text);
        assertTrue(page(url).contains(mApp.getString(R.string.share_to_server_title7)));
    }

    /** Writes a diary entry with a camera photo and opens the entry screen the save leads to. */
    private Activity diaryEntry(String text) throws Exception {
        Activity graphic = Robolectric.buildActivity(HKGraphicActivity.class).setup().get();
        ((EditText) graphic.findViewById(R.id.graphic_content)).setText(text);
        // On the diary screen, image item 0 starts a camera intent whose EXTRA_OUTPUT names the
        // file the photo must be written to.
        pick(graphic, R.id.graphic_image, 0);
        Intent camera = shadowOf(graphic).getNextStartedActivity();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test acts as the camera: it writes a 320x240 JPEG to that file before reporting
        // RESULT_OK with no data, since the screen reads the photo from its own file.
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(graphic).receiveResult(camera, Activity.RESULT_OK, null);
        // Saving starts the entry screen during the click, and that intent is returned here as a
        // built activity.
        graphic.findViewById(R.id.graphic_save).performClick();
        Intent show = shadowOf(graphic).getNextStartedActivity();
        return Robolectric.buildActivity(HKShowGraphicActivity.class, show).setup().get();
    }

    @Test
    public void diaryEntryGoesToWeiboWithItsPhoto() throws Exception {
        HKAccessTokenKeeper.keepAccessToken(new HKWeiboOauth2AccessToken("run-token", "3600"));
        Activity show = diaryEntry("First kick today");
        // Item 4 posts to Weibo straight from the entry screen; no HKShareActivity is built in
        // this test.
        pick(show, R.id.graphic_share, 4);
        waitFor(() -> !HKWeiboStatusesAPI.sPosts.isEmpty());
        HKWeiboStatusesAPI.Post post = HKWeiboStatusesAPI.sPosts.get(0);
        String url = post.text.substring(post.text.lastIndexOf(' ') + 1);
        assertEquals("First kick today\nSee it here: " + url, post.text);
        // The post carries the photo's file path, which ends in .jpg.
        assertTrue(post.picture.endsWith(".jpg"));
        String page = page(url);
        assertTrue(page, page.contains("First kick today") && page.contains("image.jpg"));
    }

    @Test
    public void diaryEntryEmailAttachesItsPhoto() throws Exception {
        Activity show = diaryEntry("Our bump");
        // Item 5 on the entry screen opens a chooser whose EXTRA_INTENT is the mail.
        pick(show, R.id.graphic_share, 5);
        Intent mail = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mApp.getString(R.string.movement_mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // A non-empty attachment proves it is the JPEG the helper wrote, not an empty placeholder.
        assertTrue(new java.io.File(files.get(0).getPath()).length() > 0);
    }

    @Test
    public void textOnlyDiaryEntryEmailAttachesNoFile() {
        Activity graphic = Robolectric.buildActivity(HKGraphicActivity.class).setup().get();
        ((EditText) graphic.findViewById(R.id.graphic_content)).setText("Only words today");
        // Saved without picking any image, so the entry has text only.
        graphic.findViewById(R.id.graphic_save).performClick();
        Activity show = Robolectric.buildActivity(HKShowGraphicActivity.class,
                shadowOf(graphic).getNextStartedActivity()).setup().get();
        pick(show, R.id.graphic_share, 5);
        Intent mail = shadowOf(show).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The test needs EXTRA_STREAM to be a list, even an empty one; a missing extra makes files
        // null and isEmpty throw.
        assertTrue(String.valueOf(files), files.isEmpty());
    }

    @Test
    public void newsArticleGoesToWeChatFriend() {
        // The three extras map to the WeChat message's webpageUrl, title and description, as the
        // asserts below check.
        Intent open = new Intent(mApp, HKPushContentActivity.class).putExtra("key_url", "http://www.news-server.example/a/1.html")
                .putExtra("key_name", "Week 20").putExtra("key_summary", "What happens this week");
        Activity news = Robolectric.buildActivity(HKPushContentActivity.class, open).setup().get();
        // Item 1 on the news screen sends to a WeChat friend (WXSceneSession) during the click, so
        // the request is read at once without waiting.
        pick(news, R.id.ib_share, 1);
        SendMessageToWX.Req req = WXAPIFactory.sSentReqs.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("http://www.news-server.example/a/1.html", req.message.mediaObject.webpageUrl);
        assertEquals("Week 20", req.message.title);
        assertEquals("What happens this week", req.message.description);
        // A thumbnail is sent even though the intent carries no image extra.
        assertTrue(req.message.thumbData.length > 0);
    }
}
