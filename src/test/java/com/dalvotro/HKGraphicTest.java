/*
 * Robolectric tests for the screen that attaches a photo and a note to an entry, then saves it and
 * opens the screen that displays it. Before each test, external storage is mounted, the fake
 * Gallery provider is registered under the "media" authority, and a fresh activity is built. A
 * test calls choose to get the request the chooser dialog started, answers that request with a
 * result, and calls save to follow the screen into HKShowGraphicActivity. Gallery.sPath is static
 * and is read by every Gallery query, so a test that picks from the gallery must set it first.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKGraphic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HKGraphicTest {
    /** The gallery's media store: one row whose _data is the picked file (none when null). */
    public static class Gallery extends ContentProvider {
        /**
         * Robolectric creates the provider instance itself, so a static field is the only way for
         * a test to reach it. A null value still produces one row, but its column holds null.
         */
        static String sPath;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query gets exactly one row, whatever its uri, projection or selection. The
            // screen's cursor therefore always has a first row, and the outcome depends only on
            // sPath.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {sPath});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // Nothing in these tests writes through this provider. The write methods return no uri
            // and report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** A document provider: a name but no file path column. */
    public static class Documents extends Gallery {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The cursor has only DISPLAY_NAME, so a lookup of the DATA column by name finds no
            // column. The refusal test shows that such a pick ends in a toast.
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[] {"picked.jpg"});
            return c;
        }
    }

    private ActivityController<HKGraphicActivity> mController;
    private HKGraphicActivity mActivity;

    @Before
    public void open() {
        // This runs before the activity is built, so storage already reads as mounted at creation
        // time and when files are later written under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(Gallery.class).create("media");
        // setup() drives create, start and resume. The controller is kept so that a test can call
        // recreate() later.
        mController = Robolectric.buildActivity(HKGraphicActivity.class).setup();
        mActivity = mController.get();
    }

    private static void writeImage(File f, int color) throws Exception {
        // A plain 64x48 fill gives assertRedPhoto a size to check and a centre pixel of known
        // colour. JPEG quality 100 keeps the colour close to pure despite lossy compression.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        FileOutputStream out = new FileOutputStream(f);
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }

    /** Chooses item (0 camera, 1 gallery) and returns the request the screen started. */
    private ShadowActivity.IntentForResult choose(int item) {
        // Tapping the image opens a list dialog, and the item index picks camera or gallery. The
        // shadow keeps the request the screen started, so the test can answer it with
        // receiveResult.
        mActivity.findViewById(R.id.graphic_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(mActivity).getNextStartedActivityForResult();
    }

    /** Saves and opens the entry screen it starts. */
    private HKShowGraphicActivity save() {
        mActivity.findViewById(R.id.graphic_save).performClick();
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        // The target is checked before it is built, so a save that starts some other screen fails
        // here with a clear message.
        assertEquals(HKShowGraphicActivity.class.getName(), next.getComponent().getClassName());
        // The display screen is built from the exact intent the save started, so it gets the same
        // extras, including graphic_index.
        return Robolectric.buildActivity(HKShowGraphicActivity.class, next).setup().get();
    }

    private static void assertRedPhoto(ImageView v) {
        // The cast fails if the view holds any drawable other than a bitmap. The 64x48 size shows
        // that the written image was decoded at full size. The pixel at (32,24) is its centre, and
        // the red>200, green<60 bounds allow for JPEG loss.
        Bitmap shown = ((BitmapDrawable) v.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        assertTrue(Color.red(shown.getPixel(32, 24)) > 200 && Color.green(shown.getPixel(32, 24)) < 60);
    }

    @Test
    public void pickedImageAndTextAreStoredBackedUpAndShown() throws Exception {
        // With activation, a phone number and backup allowed off Wi-Fi, saving starts a backup at
        // once. The started-service check further down depends on this.
        HKConfig.setActivation(true);
        HKConfig.setPhoneNum("13800000000");
        HKConfig.setAutoBackupMode(true);
        HKConfig.setNoWifiBackupMode(true);
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
        picked.getParentFile().mkdirs();
        writeImage(picked, Color.RED);
        // The one Gallery row will point at the file just written.
        Gallery.sPath = picked.getPath();

        ShadowActivity.IntentForResult pick = choose(1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(HKGraphicActivity.ACTIVITY_REQ_CODE_PICK_PHOTO, pick.requestCode);
        // The data uri uses the "media" authority, so the screen resolves it through Gallery and
        // receives the file path.
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ((EditText) mActivity.findViewById(R.id.graphic_content)).setText("First kick felt today");
        HKShowGraphicActivity show = save();

        // If graphic_index were missing, id would be 0. The _id=0 query would then find no row and
        // moveToFirst would fail.
        int id = show.getIntent().getIntExtra("graphic_index", 0);
        Cursor g = mActivity.getContentResolver().query(HKGraphic.CONTENT_URI, null, "_id=" + id, null, null);
        assertTrue(g.moveToFirst());
        String path = g.getString(g.getColumnIndex("image_path"));
        assertEquals("First kick felt today", g.getString(g.getColumnIndex("content")));
        g.close();
        // The stored path lies under the app's graphic folder, not under DCIM, so the picked image
        // was copied there, and the copy is not empty.
        assertTrue(path.startsWith(HKCommonUtils.getGraphicPath()) && new File(path).length() > 0);
        // A graphic is also listed in the base table as a type=128 row. Its remote_id points at
        // the graphic row, its title holds the text and its summary holds the image path.
        Cursor b = mActivity.getContentResolver().query(HKBase.CONTENT_URI, null, "type=128", null, null);
        assertTrue(b.moveToFirst());
        assertEquals(id, b.getInt(b.getColumnIndex("remote_id")));
        assertEquals("First kick felt today", b.getString(b.getColumnIndex("title")));
        assertEquals(path, b.getString(b.getColumnIndex("summary")));
        b.close();
        // The last service started carries the new row id as remoteId, which ties the backup
        // request to this entry.
        List<Intent> started = shadowOf((Application) RuntimeEnvironment.getApplication()).getAllStartedServices();
        assertEquals(id, started.get(started.size() - 1).getIntExtra("remoteId", 0));

        assertRedPhoto((ImageView) show.findViewById(R.id.graphic_show_img));
        assertEquals("First kick felt today", ((TextView) show.findViewById(R.id.graphic_show_content)).getText().toString());
        // The no-picture view is hidden when a photo exists.
        assertEquals(View.GONE, show.findViewById(R.id.graphic_show_no_pic).getVisibility());
    }

    @Test
    public void cameraPhotoIsSavedAndShownWithoutText() throws Exception {
        // The capture intent carries an EXTRA_OUTPUT file uri. The test writes the photo at that
        // path, as a camera would, and returns a null data intent, so the screen must rely on the
        // path it chose itself.
        ShadowActivity.IntentForResult take = choose(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        Uri out = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(out.getPath()), Color.RED);
        shadowOf(mActivity).receiveResult(take.intent, Activity.RESULT_OK, null);

        HKShowGraphicActivity show = save();
        assertRedPhoto((ImageView) show.findViewById(R.id.graphic_show_img));
        // With no text entered, the content view is hidden entirely.
        assertEquals(View.GONE, show.findViewById(R.id.graphic_show_content).getVisibility());
    }

    @Test
    public void cameraPhotoSurvivesTheScreenBeingRecreatedMeanwhile() throws Exception {
        ShadowActivity.IntentForResult take = choose(0);
        Uri out = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(out.getPath()), Color.RED);
        // recreate() replaces the activity instance while the capture is still pending. The new
        // instance can only learn the output path from state it saved, since the result carries no
        // data. callOnActivityResult delivers the result straight to the new instance with the
        // original request code.
        mActivity = mController.recreate().get();
        shadowOf(mActivity).callOnActivityResult(take.requestCode, Activity.RESULT_OK, null);

        assertRedPhoto((ImageView) save().findViewById(R.id.graphic_show_img));
    }

    @Test
    public void emptyEntryAndUnreadablePickAreRefused() {
        // With a null path, Gallery returns a row whose DATA is null, and the screen answers with
        // the errcode_unsupport toast.
        Gallery.sPath = null;
        ShadowActivity.IntentForResult pick = choose(1);
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/8")));
        assertEquals(mActivity.getString(R.string.errcode_unsupport), ShadowToast.getTextOfLatestToast());
        Robolectric.buildContentProvider(Documents.class).create("documents");
        pick = choose(1);
        shadowOf(mActivity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents/document/9")));
        assertEquals(2, ShadowToast.shownToastCount());

        mActivity.findViewById(R.id.graphic_save).performClick();
        // The dialog shows only after the main looper runs the work that save queued. The final
        // query confirms that a refused save leaves the graphic table empty.
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.graphic_no_content),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(!mActivity.getContentResolver().query(HKGraphic.CONTENT_URI, null, null, null, null).moveToFirst());
    }
}
