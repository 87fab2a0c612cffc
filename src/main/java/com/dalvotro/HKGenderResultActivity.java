/*
 * Shows a stored gender-prediction result and lets the user share it as an image. onCreate reads
 * one gender row by the id in the "gender_index" extra, counts baby recordings and all movement
 * rows, then initView fills a circular gauge, a percentage label, a summary and a tip from those
 * fields. Sharing first calls makeBitmap, which draws the result over a drawable and saves it
 * through saveBitmap as sex_result.jpg under the audio path. The app targets copy that file to
 * sex_result_share.jpg and pass the copy to HKShareActivity, while the email target attaches
 * sex_result.jpg itself. Analytics and the HKARAbnormalUtil instance are started in onResume and
 * stopped in onPause.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.provider.HKGender;
import com.dalvotro.provider.HKMovement;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.view.HKCircleView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HKGenderResultActivity extends Activity {

    private static String TAG = "HKSexResultActivity";

    // context of the activity
    private Context mContext;

    private int screenW;

    // gender
    private int genderType;

    // probability of the result
    private float probability;

    // fetal count
    private int fetalCount;

    // move count
    private int moveCount;

    // result text views
    private TextView mProbabilityView, mProbabilitySummary, mTipsText;

    // tips view
    private LinearLayout mTipsView;

    // circle view
    private HKCircleView mCircleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set the orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // set the content layout
        setContentView(R.layout.gender_result_layout);

        // trace
        HKLog.trace(TAG, "Enter the gender result detail page");

        // initial context
        mContext = this;

        // get screen width
        screenW = getWindowManager().getDefaultDisplay().getWidth();

        // get the result id
        int id = this.getIntent().getIntExtra("gender_index", 0);

        // resolver
        ContentResolver resolver = this.getContentResolver();

        Cursor cur;

        // A missing extra gives id 0, so the query is skipped and genderType and probability keep
        // their field default of 0; the page then shows 0%.
        if ( id != 0 ) {
            // get the gender result
            cur = resolver.query(HKGender.CONTENT_URI,
                    null,
                    "_id=" + id,
                    null,
                    null
            );

            // When no row has this id, the same defaults are kept.
            if ( cur.moveToFirst() ) {
                genderType = cur.getInt(cur.getColumnIndex("gender_type"));

                probability = cur.getFloat(cur.getColumnIndex("probability"));
            }

            cur.close();
        }

        // get the record
        cur = resolver.query(
                HKRecording.CONTENT_URI,
                null,
                "type=" + HKRecording.TYPE_BABY,
                null,
                null
        );

        // get the movements
        Cursor curMove = resolver.query(
                HKMovement.CONTENT_URI,
                null,
                null,
                null,
                null
        );

        // fetalCount is the number of recording rows of the baby type; an empty cursor leaves it
        // 0. moveCount counts every movement row, because that query has no selection.
        if ( cur.moveToFirst() ) {
            fetalCount = cur.getCount();
        }

        if ( curMove.moveToFirst() ) {
            moveCount = curMove.getCount();
        }

        // Both cursors are closed only after their counts have been copied into fields, since
        // initView reads the fields and not the cursors.
        cur.close();
        curMove.close();

        // find control
        Button btnBack = (Button)this.findViewById(R.id.btn_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // trace
                HKLog.trace(TAG, "Click the back button");

                // Back always opens the history screen explicitly and finishes this one, instead
                // of returning to whatever started this page.
                Intent intent = new Intent(mContext, HKHistoryActivity.class);
                startActivity(intent);

                finish();
            }
        });

        // find the share button
        ImageButton shareBtn = (ImageButton)this.findViewById(R.id.gender_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is sent when the button is tapped, before the user picks a
                // target or cancels the dialog.
                MobclickAgent.onEvent(mContext, "share", "share");
                // show the share dialog
                showSharedialog();
            }
        });

        // find probability view
        mProbabilityView = (TextView)findViewById(R.id.tv_probability);

        // find the probability
        mProbabilitySummary = (TextView)findViewById(R.id.tv_probability_summary);

        // find tips view
        mTipsView = (LinearLayout)findViewById(R.id.gender_tips);

        // find tips summary
        mTipsText = (TextView)findViewById(R.id.gender_tip_summary);

        // find circle view
        mCircleView = (HKCircleView)findViewById(R.id.top_circle);

        initView();

    }

    /**
     * init view
     */
    private void initView() {
        // screen metrics
        DisplayMetrics dm = new DisplayMetrics();
        // The circle is a square half the screen width on each side and is centred in its
        // FrameLayout. For example, a 1080 px wide display gives a 540 x 540 view.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // screen width
        int screenWidth = dm.widthPixels;

        // set the circle view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                screenWidth / 2, screenWidth / 2
        );
        params.gravity = Gravity.CENTER;
        mCircleView.setLayoutParams(params);
        mCircleView.setViewWidth(screenWidth / 2);
        mCircleView.setViewHeight(screenWidth / 2);
        mCircleView.setCircleColor(0xffffd8e6);
        mCircleView.setArcColor(0xffff669c);
        // probability is treated as a fraction, and the int cast truncates: 0.876 becomes 87, not
        // 88. The gauge, the label, the summary and the shared image all use this same truncation,
        // so they always agree.
        mCircleView.setPercent((int)(probability * 100));
        mCircleView.invalidate();

        // show the probability
        mProbabilityView.setText(String.format("%d%%", (int)(probability * 100)));

        // probability info
        String type = this.getString(R.string.gender_body);
        // Any genderType other than GENDER_TYPE_GIRL falls back to the gender_body string.
        if ( genderType == HKGender.GENDER_TYPE_GIRL ) {
            type = this.getString(R.string.gender_girl);
        }

        // show the summary
        mProbabilitySummary.setText(
                String.format(
                        this.getString(R.string.gender_format),
                        (int) (probability * 100),
                        type
                )
        );

        // Tips are checked in this order: no baby recordings, then fewer than five, then no
        // movements. For example, fetalCount 3 shows gender_no_fetal1 whatever moveCount is. The
        // tips panel is hidden only when there are at least five recordings and at least one
        // movement.
        if ( fetalCount == 0 ) {
            mTipsText.setText(this.getString(R.string.gender_no_fetal));

        }
        else if ( fetalCount < 5 ) {
            mTipsText.setText(this.getString(R.string.gender_no_fetal1));

        }
        else if ( moveCount == 0 ) {
            mTipsText.setText(this.getString(R.string.gender_no_move));

        }
        else {
            mTipsView.setVisibility(View.GONE);
        }
    }

    /**
     * show share dialog
     */
    private void showSharedialog() {

        // The item position in share_item_name picks the target: 0 Weixin, 1 Weixin Quan, 2 QQ, 3
        // QQ Zone, 4 Sina and 5 email. Cancelling does nothing.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.play_share_dialog_title)
                .setItems(R.array.share_item_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The image is rebuilt on every selection, before the switch, because each
                        // share method only reads the file that makeBitmap writes.
                        makeBitmap();
                        switch ( which ) {
                            case 0:
                                shareToWeixin();
                                break;

                            case 1:
                                shareToWeixinQuan();
                                break;

                            case 2:
                                shareToQQ();
                                break;

                            case 3:
                                shareToQQZone();
                                break;

                            case 4:
                                shareToSina();
                                break;

                            case 5:
                                shareToEmail();

                            default:
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                })
                .create().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Starting here and stopping in onPause keeps this utility running only while the page is
        // in the foreground.
        HKARAbnormalUtil.getInstance().start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

        HKARAbnormalUtil.getInstance().stop();
    }

    private void shareToSina() {
        MobclickAgent.onEvent(mContext, "share_sina_weibo", "play");
        // trace
        HKLog.trace(TAG, "share image to sina, uri: " + this.getIntent().getData());

        // Each app share copies the freshly rendered sex_result.jpg to sex_result_share.jpg and
        // passes only the copy's path on.
        String path = HKCommonUtils.getAudioPath() + "/sex_result.jpg"; // audio
        String path_share = HKCommonUtils.getAudioPath() + "/sex_result_share.jpg";
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        // key_action selects the target: Sina, Weixin, Weixin Quan, QQ or QQ Zone. key_type is
        // TYPE_SHARE_GENDER in all of them, and only Sina passes no key_thumb.
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIBO);

        // content
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_GENDER);

        // image path
        intent.putExtra("key_img", path_share);

        // start activity
        this.startActivity(intent);
    }

    /**
     * share to wx quan
     */
    private void shareToWeixinQuan() {
        // trace
        HKLog.trace(TAG, "share image to wxquan, uri: " + this.getIntent().getData());

        // The same copy step as for Sina; here the copy's path is also sent as the thumbnail.
        String path = HKCommonUtils.getAudioPath() + "/sex_result.jpg"; // audio
        String path_share = HKCommonUtils.getAudioPath() + "/sex_result_share.jpg";
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIXINQUAN);

        // content
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_GENDER);

        // image path
        intent.putExtra("key_img", path_share);

        // thumb
        intent.putExtra("key_thumb", path_share);

        // start activity
        this.startActivity(intent);
    }

    /**
     * share to wx
     */
    private void shareToWeixin() {
        // trace
        HKLog.trace(TAG, "share image to wx, uri: " + this.getIntent().getData());

        // The same copy-then-share step, with the same file used as both the image and the
        // thumbnail.
        String path = HKCommonUtils.getAudioPath() + "/sex_result.jpg"; // audio
        String path_share = HKCommonUtils.getAudioPath() + "/sex_result_share.jpg";
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIXIN);

        // content
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_GENDER);

        // image path
        intent.putExtra("key_img", path_share);

        // thumb
        intent.putExtra("key_thumb", path_share);

        // start activity
        this.startActivity(intent);
    }

    /**
     * share to qq
     */
    private void shareToQQ() {
        // trace
        HKLog.trace(TAG, "share image to wxquan, uri: " + this.getIntent().getData());

        // The same steps as the Weixin shares, with only the action constant changed to QQ.
        String path = HKCommonUtils.getAudioPath() + "/sex_result.jpg"; // audio
        String path_share = HKCommonUtils.getAudioPath() + "/sex_result_share.jpg";
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_QQ);

        // content
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_GENDER);

        // image path
        intent.putExtra("key_img", path_share);

        // thumb
        intent.putExtra("key_thumb", path_share);

        // start activity
        this.startActivity(intent);
    }

    /**
     * share to qq zone
     */
    private void shareToQQZone() {
        // trace
        HKLog.trace(TAG, "share image to wxquan, uri: " + this.getIntent().getData());

        // The same steps again, with the action constant set to QQ Zone.
        String path = HKCommonUtils.getAudioPath() + "/sex_result.jpg"; // audio
        String path_share = HKCommonUtils.getAudioPath() + "/sex_result_share.jpg";
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_QQZONE);

        // content
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_GENDER);

        // image path
        intent.putExtra("key_img", path_share);

        // thumb
        intent.putExtra("key_thumb", path_share);

        // start activity
        this.startActivity(intent);
    }


    /**
     * share the picture to other apps
     */
    private void shareToEmail() {
        // result image path
        String path = HKCommonUtils.getAudioPath() + "/sex_result.jpg"; // audio
        // create the file
        File f = new File(path);

        // share intent
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        // subject
        intent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                this.getString(R.string.pleasure_sharesex_title)
        );

        // add the uri
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(f));
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        // mime relate to the email clients
        intent.setType("message/rfc822");

        // start chooser
        this.startActivityForResult(
                Intent.createChooser(intent, this.getString(R.string.play_share_email_title)),
                0
        );
        MobclickAgent.onEvent(mContext, "share_email", "play");
    }

    /**
     * Decodes the boy drawable only for GENDER_TYPE_BOY and the girl drawable for every other
     * type. It then copies the image onto a new ARGB_8888 bitmap of the same size, because a
     * Canvas needs a mutable bitmap to draw on.
     */
    public void makeBitmap() {
        Bitmap src;
        if ( genderType == HKGender.GENDER_TYPE_BOY ) {
            src = BitmapFactory.decodeResource(getResources(), R.drawable.gender_boy);
        } else {
            src = BitmapFactory.decodeResource(getResources(), R.drawable.gender_girl);
        }

        int w = src.getWidth();
        int h = src.getHeight();

        Bitmap newb = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );
        Canvas cv = new Canvas( newb );
        cv.drawBitmap( src, 0, 0, null );
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint.setTextSize(26);
        String lineone = this.getString(R.string.gender_share_title);
        String linetwo = this.getString(R.string.gender_share_title1);
        // Both title lines are centred horizontally with x = (w - textWidth) / 2. For example, w
        // 640 and a text width of 300 give x 170. Their baselines sit at y 50 and y 80.
        float onef = paint.measureText(lineone);
        float twof = paint.measureText(linetwo);
        cv.drawText(lineone, (w - onef ) / 2, 50, paint);
        cv.drawText(linetwo, (w - twof) / 2, 80, paint);

        String genderText ;
        genderText = this.getString(R.string.gender_body);
        if ( genderType == HKGender.GENDER_TYPE_GIRL ) {
            genderText = this.getString(R.string.gender_girl);
        }
        // The number is drawn at size 100 with x 260, and the gender label and the % sign at x
        // 380. These are fixed pixel positions that do not depend on w or h.
        String percentText = String.format("%d", (int)(probability * 100));
        paint.setTextSize(36);
        cv.drawText(genderText, 380, 220, paint);
        paint.setTextSize(30);
        cv.drawText("%", 380, 260, paint);
        paint.setTextSize(100);
        cv.drawText(percentText, 260, 260, paint);

        cv.save( Canvas.ALL_SAVE_FLAG );
        cv.restore();
        saveBitmap( newb );
    }

    /**
     * Writes the bitmap as JPEG at quality 90 to the fixed result path. Failures are only printed,
     * so the share step that follows still runs with whatever file is left on disk.
     */
    public void saveBitmap(Bitmap src) {
        String path = HKCommonUtils.getAudioPath() + "/sex_result.jpg"; // audio
        // create the file
        File f = new File(path);
        // The old result is removed before writing, so an earlier image is not left in place.
        if ( f.exists() ) {
            f.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            src.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch ( FileNotFoundException e1 ) {
            e1.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so it is released both after a successful write and
            // after a failed one.
            if ( out != null ) {
                try {
                    out.close();
                } catch ( IOException e ) {
                    e.printStackTrace();
                }
            }
        }
    }
}
