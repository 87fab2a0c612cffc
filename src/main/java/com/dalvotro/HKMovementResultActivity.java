/*
 * Shows the stored result of one movement session and lets the user share it. onCreate reads a row
 * id from the launching intent, loads that row from the HKMovement provider into fields, binds the
 * views, then formats the fields into them, and the graph view gets the raw move_array text.
 * Sharing first renders a summary image from a bundled drawable and the average count into
 * movement_result.jpg under HKCommonUtils.getAudioPath(). Each share method then either copies
 * that file for HKShareActivity or attaches it to an email chooser. Both the back button and the
 * back key open the history screen and finish this one.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.provider.HKMovement;
import com.dalvotro.view.HKMovementView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HKMovementResultActivity extends Activity {
    private static String TAG = "HKMovementActivity";

    private Context mContext;
    private HKMovementView mMovementView;
    private TextView mStartTimeView;
    private TextView mStartDataView;
    private TextView mMaxTimeView;
    private TextView mMinTimeView;
    private TextView mClickCountView;
    private TextView mDurationView;
    private TextView mValidCountView;
    private TextView mAverageView;
    private TextView mTooShortView;
    private ImageButton mShareBtn;

    /**
     * These session values are filled by initData from one provider row; they keep their zero or
     * null defaults when no id is passed or no row matches, and initView then shows 00:00 and a
     * count of 0.
     */
    private long mStartTime;
    /**
     * Treated as seconds by initView, the same way as mDuration.
     */
    private long mMaxSpace;
    private long mMinSpace;
    /**
     * Session length in seconds, from the total_time column.
     */
    private int mDuration;
    private int validCount;
    private int clickCount;
    private int mAverageCount;
    /**
     * Raw move_array column text, handed unparsed to HKMovementView.setDataArray.
     */
    private String mDataStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.movement_result_layout);
        
        HKLog.trace(TAG, "Enter the movement detail page");
        mContext = this;
        
        // 0 is also the default when the extra is absent, and it skips loading entirely.
        int movementId = getIntent().getIntExtra("movement_index", 0);
        if (movementId != 0) {
            initData(movementId);
        }
        
        
        Button btnBack = (Button) findViewById(R.id.setting_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HKLog.trace(TAG, "Click the back button");
                // Starts the history screen explicitly instead of relying on the back stack, then
                // closes this page.
                Intent i = new Intent(mContext, HKHistoryActivity.class);
                startActivity(i);
                finish();
            }
        });
        
        Button tipButton = (Button) findViewById(R.id.movement_tips);
        tipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTipsView();
            }
        });
        
        
        mMovementView = (HKMovementView)findViewById(R.id.move_view);
        mStartDataView = (TextView)findViewById(R.id.move_start_data);
        mStartTimeView = (TextView)findViewById(R.id.move_start_time);
        mMaxTimeView = (TextView)findViewById(R.id.move_max);
        mMinTimeView = (TextView)findViewById(R.id.move_min);
        mClickCountView = (TextView)findViewById(R.id.move_count);
        mDurationView = (TextView)findViewById(R.id.move_duration);
        mValidCountView = (TextView)findViewById(R.id.move_valid_count);
        mAverageView = (TextView)findViewById(R.id.move_average_count);
        mTooShortView = (TextView)findViewById(R.id.move_too_short);
        
        mShareBtn = (ImageButton)findViewById(R.id.move_share);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSharedialog();
            }
        });
        
        // Must come after the findViewById calls above because it writes into every view field;
        // initData could run earlier because it only sets data fields.
        this.initView();
    }

    /**
     * Looks the session up by its _id and copies each column into the matching field, reading
     * every column by name.
     */
    private void initData(int id) {
        ContentResolver resolver = getContentResolver();
        Cursor cursor =resolver.query(HKMovement.CONTENT_URI,
                null, "_id=" + id, null, null);
        // Only the first row is read; with no matching row, every field keeps its previous value.
        if (cursor.moveToFirst()) {
            mStartTime = cursor.getLong(cursor.getColumnIndex(
                    "start_date"));
            
            mMaxSpace = cursor.getLong(cursor.getColumnIndex(
                    "max_time"));
            
            mMinSpace = cursor.getLong(cursor.getColumnIndex(
                    "min_time"));
            
            mDuration = cursor.getInt(cursor.getColumnIndex(
                    "total_time"));
            
            validCount = cursor.getInt(cursor.getColumnIndex(
                    "number"));
            
            clickCount = cursor.getInt(cursor.getColumnIndex(
                    "click_num"));
            
            mAverageCount = cursor.getInt(cursor.getColumnIndex(
                    "average_count"));
            
            mDataStr = cursor.getString(cursor.getColumnIndex(
                    "move_array"));
        }
        // Runs whether or not a row was found, so the cursor is released in both cases.
        cursor.close();
    }
    
    /**
     * Formats the loaded fields into the views and decides whether the too-short notice is shown.
     */
    private void initView() {
        mStartDataView.setText(HKCommonUtils.getTimeString(
                mStartTime, "yyyy-MM-dd"));
        mStartTimeView.setText(HKCommonUtils.getTimeString(
                mStartTime, "HH:mm"));
        
        mValidCountView.setText(String.valueOf(validCount));
        mClickCountView.setText(String.valueOf(clickCount));
        
        String duration = null;
        // Values are treated as seconds. From 3600 the format is hh:mm:ss, so 3725 gives
        // 01:02:05. Otherwise it is mm:ss, so 125 gives 02:05.
        if (mDuration >= 3600) {
            duration = String.format("%02d:%02d:%02d",
                    mDuration/60/60%60, 
                    mDuration/60%60, 
                    mDuration%60);
        } else { 
            duration = String.format("%02d:%02d", mDuration/60%60, mDuration%60);
        }
        
        mDurationView.setText(duration);
        
        // The same seconds rule as the duration, so a longest gap of 75 gives 01:15.
        if (mMaxSpace >= 3600) {
            mMaxTimeView.setText(String.format("%02d:%02d:%02d",
                    mMaxSpace/60/60%60,
                    mMaxSpace/60%60,
                    mMaxSpace%60));
        } else {
            mMaxTimeView.setText(String.format("%02d:%02d",
                    mMaxSpace/60%60,
                    mMaxSpace%60));
        }
        
        // The shortest gap uses the same rule, so 4000 gives 01:06:40.
        if (mMinSpace >= 3600) {
            mMinTimeView.setText(String.format("%02d:%02d:%02d",
                    mMinSpace/60/60%60,
                    mMinSpace/60%60,
                    mMinSpace%60));
        } else {
            mMinTimeView.setText(String.format("%02d:%02d",
                    mMinSpace/60%60,
                    mMinSpace%60));
        }
        
        // Pads to two digits, so an average of 7 shows as 07, while larger values print in full.
        mAverageView.setText(String.format("%02d", mAverageCount));
        
        // Compares whole minutes: 899 seconds gives 14 and shows the notice, while 900 gives 15
        // and hides it.
        if (mDuration/60 < 15) {
            mTooShortView.setVisibility(View.VISIBLE);
        } else {
            mTooShortView.setVisibility(View.GONE);
        }
        
        // Passes the raw session data to the graph view.
        mMovementView.setDataArray(mDataStr);
    }
    
    /**
     * Lists the share targets and dispatches the chosen index to one share method.
     */
    private void showSharedialog() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.play_share_dialog_title)
                .setItems(R.array.share_item_name,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Renders movement_result.jpg before the switch because every branch reads
                        // that file.
                        makeBitmap();
                        // Indexes follow the order of R.array.share_item_name; an index outside 0
                        // to 5 only renders the image.
                        switch (which) {
                            case 0:
                                /** wechat clicked */
                                shareToWeixin();
                                break;
                                
                            case 1:
                                /** wechat moments clicked  */
                                shareToWeixinQuan();
                                break;
                                
                            case 2:
                                /** qq clicked  */
                                shareToQQ();
                                break;
                                
                            case 3:
                                /** qq zone clicked  */
                                shareToQQZone();
                                break;
                                
                            case 4:
                                /** sina weibo clicked */
                                shareToSina();
                                break;
                                
                            case 5:
                                /** email clicked */
                                shareToEmail();
                                break;
                        }
                    }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {

                    }
                }).create();

        dialog.show();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Opens the analytics session that onPause closes.
        MobclickAgent.onResume(this);
        // The shared HKARAbnormalUtil instance runs only while this page is in the foreground and
        // is stopped again in onPause.
        HKARAbnormalUtil.getInstance().start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key the same way as the on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(mContext, HKHistoryActivity.class);
            startActivity(i);
            finish();
            // Returns without calling super for the back key, so the default back handling is
            // skipped.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    } 
    
    private void gotoTipsView() {
        // HKFAQActivity receives a title and the name of the HTML page to show.
        Intent intent = new Intent(mContext, HKFAQActivity.class);
        intent.putExtra("title", getString(R.string.movement_tips_title));
        intent.putExtra("fileName", "movement_tips.html");
        startActivity(intent);
    }
    
    /**
     * Sends the rendered image to the Weibo target through HKShareActivity and records a share
     * event.
     */
    private void shareToSina() {
        MobclickAgent.onEvent(mContext, "share_sina_weibo", "play");
        HKLog.trace(TAG, "share image to sina, uri: " + getIntent().getData());
        String path = HKCommonUtils.getAudioPath() + "/movement_result.jpg"; 
        String path_share = HKCommonUtils.getAudioPath() + 
                "/sex_result_share.jpg";
        // HKShareActivity gets the copy, not movement_result.jpg; this copy is named
        // sex_result_share.jpg, while the other HKShareActivity targets write
        // movement_result_share.jpg.
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        // key_action picks the share target and differs across the share methods. key_type is
        // TYPE_SHARE_MOVEMENT in all of them.
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIBO);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MOVEMENT);
        // No key_thumb is passed here, unlike the WeChat and QQ methods, which pass the same path
        // as both image and thumbnail.
        intent.putExtra("key_img", path_share);
        startActivity(intent);
    }
    
    /**
     * Follows the same copy-then-launch steps as the other HKShareActivity targets; only
     * key_action differs.
     */
    private void shareToWeixinQuan() {
        HKLog.trace(TAG, 
                "share image to wxquan, uri: " + getIntent().getData());
        String path = HKCommonUtils.getAudioPath() + "/movement_result.jpg"; 
        String path_share = HKCommonUtils.getAudioPath() +
                "/movement_result_share.jpg";
        // Overwrites whatever copy an earlier share left at this path.
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIXINQUAN);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MOVEMENT);
        intent.putExtra("key_img", path_share);
        // The full image doubles as the thumbnail.
        intent.putExtra("key_thumb", path_share);
        startActivity(intent);
    }
    
    private void shareToWeixin() {
        HKLog.trace(TAG, "share image to wx, uri: " + getIntent().getData());
        String path = HKCommonUtils.getAudioPath() + "/movement_result.jpg"; 
        String path_share = HKCommonUtils.getAudioPath() + 
                "/movement_result_share.jpg";
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIXIN);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MOVEMENT);
        intent.putExtra("key_img", path_share);
        intent.putExtra("key_thumb", path_share);
        startActivity(intent);
    }
    
    private void shareToQQ() {
        HKLog.trace(TAG, "share image to wx, uri: " + getIntent().getData());
        String path = HKCommonUtils.getAudioPath() + "/movement_result.jpg"; 
        String path_share = HKCommonUtils.getAudioPath() + 
                "/movement_result_share.jpg";
        // The QQ methods write the same movement_result_share.jpg copy as the WeChat ones.
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_QQ);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MOVEMENT);
        intent.putExtra("key_img", path_share);
        intent.putExtra("key_thumb", path_share);
        startActivity(intent);
    }
    
    private void shareToQQZone() {
        HKLog.trace(TAG, "share image to wx, uri: " + getIntent().getData());
        String path = HKCommonUtils.getAudioPath() + "/movement_result.jpg"; 
        String path_share = HKCommonUtils.getAudioPath() + 
                "/movement_result_share.jpg";
        HKCommonUtils.copyFile(path, path_share);

        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_QQZONE);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MOVEMENT);
        intent.putExtra("key_img", path_share);
        intent.putExtra("key_thumb", path_share);
        startActivity(intent);
    }
    
    /**
     * Attaches movement_result.jpg itself, with no copy, to a mail intent and records the share
     * event after the chooser starts.
     */
    private void shareToEmail() {
        String path = HKCommonUtils.getAudioPath() + "/movement_result.jpg"; 
        File file = new File(path);
        
        // SEND_MULTIPLE carries a one-item list here, and the message/rfc822 type set below
        // narrows the chooser to mail apps.
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, 
                getString(R.string.movement_mail_title));
        
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        // A file URI points straight at the image that makeBitmap wrote.
        imageUris.add(Uri.fromFile(file));
        
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.setType("message/rfc822");
        // Request code 0 identifies this chooser's result.
        startActivityForResult(Intent.createChooser(shareIntent, 
                getString(R.string.play_share_email_title)), 0);
        
        MobclickAgent.onEvent(mContext, "share_email", "play");
    }

    /**
     * Draws the title, a label line and the average count over the share background, then saves it
     * as JPEG through saveBitmap.
     */
    public void makeBitmap() {
        Bitmap src = BitmapFactory.decodeResource(getResources(),
                R.drawable.move_share);
        int w = src.getWidth();
        int h = src.getHeight();

        // decodeResource returns an immutable bitmap and a Canvas draws only onto a mutable one,
        // so the drawable is painted onto a blank bitmap of the same size first.
        Bitmap newb = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(newb);
        cv.drawBitmap(src, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);

        // Sizes are in pixels; both text lines are measured at 26 before the count switches to
        // 100.
        paint.setTextSize(26);
        String title = getString(R.string.movement_share_title);
        String lineone = getString(R.string.movement_share_title1);
        String linetwo = String.valueOf(mAverageCount);

        float onef = paint.measureText(title);
        float twof = paint.measureText(lineone);

        // Both lines start at the x that centres the title: for a 640 px wide image and a 200 px
        // title, x is 220. The baselines sit at y 70 and y 190.
        cv.drawText(title, (w - onef) / 2, 70, paint);
        cv.drawText(lineone, (w - onef) / 2, 190, paint);
        
        paint.setTextSize(100);
        // The count shares line one's baseline and starts 10 px after line one's width, which was
        // measured at size 26; for x 220 and a 150 px label it starts at 380.
        cv.drawText(linetwo, (w - onef) / 2 + twof + 10, 190, paint);

        cv.save(Canvas.ALL_SAVE_FLAG);
        cv.restore();

        // Writes the result to the fixed path that every share method reads.
        saveBitmap(newb);
    }

    /**
     * Replaces movement_result.jpg under the audio path with the given bitmap.
     */
    public void saveBitmap(Bitmap src) {
        String path = HKCommonUtils.getAudioPath() + "/movement_result.jpg"; 
        File f = new File(path);
        // Removes the previous image so a new stream starts from an empty file.
        if (f.exists()) {
            f.delete();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // JPEG at quality 90; errors are only printed and not returned, so the caller's share
            // step runs whatever the outcome.
            src.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream in every case, including after a failed compress, as long as it
            // was opened.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
