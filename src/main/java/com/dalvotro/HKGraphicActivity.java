package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.imgwork.ImageResizer;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKGraphic;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.updown.HKDataInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class HKGraphicActivity extends Activity {

    private final String TAG = "HKGraphicActivity";

    // context of the activity
    private Context mContext;

    // request codes for taking and picking a photo
    public static final int ACTIVITY_REQ_CODE_TAKE_PHOTO = 100;
    public static final int ACTIVITY_REQ_CODE_PICK_PHOTO = 101;

    // image content
    private EditText mContentView;
    private ImageButton mImageButton;
    private Button mSaveButton;

    // the temporary image path
    private String mImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init view
        this.setContentView(R.layout.graphic_layout);

        // initialize the context
        this.mContext = this;

        // the image path
        mImagePath = HKCommonUtils.getExternalStoragePath() + File.separator + "_temp~.png";
        // The temp image is cleared on each fresh creation so a photo from an earlier visit is not
        // taken as chosen; a recreated screen keeps it, as the camera may have just written it.
        // Whether this file exists is the only sign saveToDB uses that a photo was picked. Its
        // name ends in .png, but the bytes written to it are JPEG.
        if ( savedInstanceState == null ) {
            HKCommonUtils.deleteFile(mImagePath);
        }

        // initialize
        initialize();
    }

    /**
     * initialize the control
     */
    private void initialize() {
        Button btnBack = (Button)this.findViewById(R.id.setting_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // trace
                HKLog.trace(TAG, "Click the back button");

                finish();
            }
        });

        // find view
        mContentView = (EditText)this.findViewById(R.id.graphic_content);

        // image button
        mImageButton = (ImageButton)this.findViewById(R.id.graphic_image);
        mImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show photo select
                selectImage();
            }
        });

        // find save button
        mSaveButton = (Button)this.findViewById(R.id.graphic_save);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save into the db
                saveToDB();
            }
        });

    }

    /**
     * save the image into db, include content and image file path
     */
    private void saveToDB() {

        // check the content
        String content = mContentView.getText().toString();
        // Saving is refused only when the text is empty and there is also no temp image; either
        // one alone is enough to save.
        if ( content.isEmpty() &&
            !HKCommonUtils.isFileExist(mImagePath) ) {
            // no content
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.graphic_no_content)
                    .setNegativeButton(R.string.global_ok, null)
                    .create().show();
        }
        else {
            // image path
            String imagePath = "";
            if ( HKCommonUtils.isFileExist(mImagePath) ) {
                // The saved image goes under the graphic directory with a time-based name. When no
                // photo was chosen, imagePath stays empty, and that value is stored as both
                // image_path and summary.
                imagePath = HKCommonUtils.getGraphicPath() +
                        File.separator + File.separator +
                        HKCommonUtils.getTimeString(0L, null) + ".jpg";


                // decode bitmap from file
                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(mImagePath, 0, 0);

                // rotate the bitmap
                bitmap = HKCommonUtils.rotateBitmap(bitmap, HKCommonUtils.getExifOrientation(mImagePath));

                // convert bitmap to byte array
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The stored copy uses quality 80. The temp copies are written at 100, so a picked
                // photo is compressed once more here.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                byte[] b = baos.toByteArray();

                // close byte array output stream
                if ( baos != null ) {
                    try {
                        baos.close();
                    }
                    catch ( IOException ioex ) {
                        ioex.printStackTrace();
                    }
                }

                // save into file
                HKCommonUtils.saveStream2File(b, imagePath);
            }

            // content resolver
            ContentResolver resolver = this.getContentResolver();

            // create content values
            ContentValues values = new ContentValues();

            // type of graphic
            values.put("type", HKRecording.TYPE_GRAPHIC);

            // record time
            long curTime = System.currentTimeMillis();
            values.put("record_time", curTime);

            // content
            values.put("content", content);

            // image path
            values.put("image_path", imagePath);

            // The graphic row is inserted first because its id becomes remote_id in the base row.
            // If this insert returns null, nothing else happens and the page stays open.
            Uri uri = resolver.insert(
                    HKGraphic.CONTENT_URI,
                    values
            );

            if ( uri != null ) {
                // get the id
                int id = (int)ContentUris.parseId(uri);

                // insert into the base info table
                // create content values
                ContentValues cv = new ContentValues();

                // type of graphic
                cv.put("type", HKRecording.TYPE_GRAPHIC);

                // record time
                cv.put("record_time", curTime);

                // remote id
                cv.put("remote_id", id);

                // title
                cv.put("title", content);

                // summary
                cv.put("summary", imagePath);

                // The base row repeats type and record_time from the graphic row. Its title holds
                // the text and its summary holds the image path.
                Uri baseUri = resolver.insert(
                        HKBase.CONTENT_URI,
                        cv
                );

                // Upload, finish and navigation happen only when both inserts succeed. If the base
                // insert fails, the graphic row stays in place without a matching base row.
                if ( baseUri != null ) {
                    // upload info
                    HKDataInfo.getInstance().upload();

                    // finish
                    this.finish();

                    // goto show graphic page
                    gotoShowGraphic(id);
                }
            }
        }
    }

    /**
     * goto the show graphic page
     *
     * @param graphicId id of the saved graphic
     */
    private void gotoShowGraphic(int graphicId) {
        Intent intent = new Intent(this, HKShowGraphicActivity.class);
        intent.putExtra("graphic_index", graphicId);

        // start
        this.startActivity(intent);
    }

    /**
     * select an image
     */
    private void selectImage() {
        new AlertDialog.Builder(mContext)
                .setItems(R.array.share_item_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch ( which ) {
                            case 0:
                                // take photo
                                takePhoto();
                                break;

                            case 1:
                                // select photo
                                pickPhoto();
                                break;

                            default:
                                break;
                        }
                    }
                }).create().show();
    }

    /**
     * take a photo into the temporary file
     */
    private void takePhoto() {

        try {
            // take a photo
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera is asked to write the full image straight into mImagePath;
            // onActivityResult then reads it from there.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
                    mImagePath)));

            this.startActivityForResult(intent, ACTIVITY_REQ_CODE_TAKE_PHOTO);
        }
        catch ( Exception e ) {
            // Catches any exception from starting the camera, not only a missing activity, and
            // shows the same toast.
            Toast.makeText(mContext, R.string.global_no_such_activity, Toast.LENGTH_SHORT).show();
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * pick a photo from the gallery
     */
    private void pickPhoto() {
        try {
            // create intent
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // start activity
            this.startActivityForResult(
                    intent,
                    ACTIVITY_REQ_CODE_PICK_PHOTO
            );
        }
        catch ( ActivityNotFoundException e ) {
            Toast.makeText(mContext, R.string.global_no_such_activity, Toast.LENGTH_SHORT).show();
            HKLog.printExceptionStackTrace(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ( resultCode == Activity.RESULT_OK ) {
            Uri imgUri = null;
            // When the camera honours EXTRA_OUTPUT it often returns no Intent. The photo is then
            // already in mImagePath, so it is only shown here and not rewritten.
            if ( data == null && requestCode == ACTIVITY_REQ_CODE_TAKE_PHOTO ) {

                // read bitmap from temp file
                if ( HKCommonUtils.isFileExist(mImagePath) ) {
                    // decode bitmap from file
                    Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(mImagePath, 0, 0);

                    // rotate the bitmap
                    bitmap = HKCommonUtils.rotateBitmap(bitmap, HKCommonUtils.getExifOrientation(mImagePath));

                    mImageButton.setImageBitmap(bitmap);
                }
            }
            else if ( requestCode == ACTIVITY_REQ_CODE_TAKE_PHOTO || requestCode == ACTIVITY_REQ_CODE_PICK_PHOTO ) {
                String filePath = null;
                // In this branch data is expected to be non-null. The file path is read from the
                // MediaStore DATA column of the returned URI.
                imgUri = data.getData();
                if ( imgUri != null ) {
                    Cursor cursor = getContentResolver().query(imgUri, null,
                            null, null, null);

                    // A provider without the file path column leaves filePath empty.
                    if ( cursor != null && cursor.moveToFirst()
                            && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 ) {
                        filePath = cursor.getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                    }

                    if ( cursor != null ) {
                        cursor.close();
                    }

                    // When there is no row or the path is empty, a toast is shown and the current
                    // temp image is left unchanged.
                    if ( TextUtils.isEmpty(filePath) ) {
                        // picture is invalid
                        Toast.makeText(mContext, getString(R.string.errcode_unsupport), Toast.LENGTH_SHORT)
                                .show();
                    }
                    else {
                        // decode bitmap from file
                        Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(filePath, 0, 0);

                        // rotate the bitmap
                        bitmap = HKCommonUtils.rotateBitmap(bitmap, HKCommonUtils.getExifOrientation(filePath));

                        // convert bitmap to byte array
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The picked image is rotated and re-encoded into mImagePath, so saveToDB
                        // later reads this temp copy rather than the gallery file.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        byte[] b = baos.toByteArray();

                        // close byte array output stream
                        if ( baos != null ) {
                            try {
                                baos.close();
                            }
                            catch ( IOException ioex ) {
                                ioex.printStackTrace();
                            }
                        }

                        // delete first
                        HKCommonUtils.deleteFile(mImagePath);

                        // save into file
                        HKCommonUtils.saveStream2File(b, mImagePath);

                        mImageButton.setImageBitmap(bitmap);
                    }
                }
                else {
                    // With no URI, the image comes from the "data" extra, which the camera intent
                    // uses for a small bitmap. That bitmap becomes the temp image without
                    // rotation.
                    Bundle bundle = data.getExtras();
                    if ( bundle != null ) {
                        Bitmap camerabmp = (Bitmap)bundle.get("data");

                        if ( camerabmp != null ) {
                            // convert bitmap to byte array
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            camerabmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                            byte[] b = baos.toByteArray();

                            // close byte array output stream
                            if ( baos != null ) {
                                try {
                                    baos.close();
                                }
                                catch ( IOException ioex ) {
                                    ioex.printStackTrace();
                                }
                            }

                            // delete first
                            HKCommonUtils.deleteFile(mImagePath);

                            // save into file
                            HKCommonUtils.saveStream2File(b, mImagePath);

                            mImageButton.setImageBitmap(camerabmp);
                        }
                    }
                }
            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
