/*
 * Runs a timed session in which each tap of the record button or press of a volume key counts as a
 * movement. A tap is also kept as a valid point in HKMovementView only if it comes at least five
 * minutes after the view's last data point. A one-second self-repeating task on mHandler advances
 * mDuration and the on-screen clock. Counts, duration and the view's max, min and time string are
 * shared by the display code and by saveInDb. saveInDb writes one HKMovement row, then one HKBase
 * row that points to it, and only then uploads, opens the result page and finishes.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKMovement;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.service.HKVolumeKeyService;
import com.dalvotro.updown.HKDataInfo;
import com.dalvotro.view.HKMovementView;
import com.umeng.analytics.MobclickAgent;

public class HKMovementActivity extends Activity {
    private static String TAG = "HKMovementActivity";
    /**
     * What the handler matches for a delayed volume-key count. It is posted by onKeyDown, and the
     * key service gets this same handler when it binds.
     */
    public static final int VOLUME_CHANGE = 1;

    private int clickCount; // 点击次数
    private int validCount; // 有效计数
    private int mDuration;  // 持续时长

    private long mStartTime;    // 开始记录时间
    private TextView mDurationView; // 总时长

    private HKMovementView mMovementView;   // 图形显示
    private HorizontalScrollView mScrollView;

    private ImageButton mRecordBtn; // 记录按钮
    private Button mEndBtn; // 结束按钮
    private TextView mTipView;  // 提示文案

    private TextView mStartTimeView, mStartDataView;
    private TextView mMaxTimeView, mMinTimeView;
    private TextView mClickCountView, mValidCountView;

    /**
     * Runs on the main thread, so addCount and the timer never race each other over the counters
     * or the views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VOLUME_CHANGE:
                    addCount();
                    break;
                default:
                    HKLog.trace(TAG, "catch invalid msg: " + msg.what);
                    break;
            }
        }
    };

    /**
     * Each run schedules the next one, so mDuration counts ticks of about one second. Nothing in
     * onPause or onStop removes it, so the clock keeps running in the background until onDestroy
     * clears the handler.
     */
    private Runnable updateTime = new Runnable() {
        @Override
        public void run() {
            mDuration++;
            updateDuration();
            mHandler.postDelayed(updateTime, 1000);
        }
    };

    private Runnable hideTips = new Runnable() {
        @Override
        public void run() {
            mTipView.setVisibility(View.GONE);
        }
    };

    private Context mContext;
    private HKVolumeKeyService.VolumeListenBinder binder;
    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.movement_layout);
        HKLog.trace(TAG, "Enter the movement detail page");

        mContext = this;
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        // onResume can run again without onStop in between, so one release in onStop must free it.
        mWakeLock.setReferenceCounted(false);

        Button btnBack = (Button)findViewById(R.id.setting_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HKLog.trace(TAG, "Click the back button");
                confirmAbort();
            }
        });

        Button tipButton = (Button)findViewById(R.id.movement_tips);
        tipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoTipsView();
            }
        });

        mTipView = (TextView)findViewById(R.id.move_tips);
        mScrollView = (HorizontalScrollView)findViewById(R.id.move_container);
        mMovementView = (HKMovementView)findViewById(R.id.move_view);

        mStartDataView = (TextView)findViewById(R.id.move_start_data);
        mStartTimeView = (TextView)findViewById(R.id.move_start_time);
        mMaxTimeView = (TextView)findViewById(R.id.move_max);
        mMinTimeView = (TextView)findViewById(R.id.move_min);
        mClickCountView = (TextView)findViewById(R.id.move_count);
        mDurationView = (TextView)findViewById(R.id.move_duration);
        mValidCountView = (TextView)findViewById(R.id.move_valid_count);

        mRecordBtn = (ImageButton)findViewById(R.id.move_click);
        mEndBtn = (Button)findViewById(R.id.move_complete);

        mRecordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addCount();
            }
        });

        mEndBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSave();
            }
        });

        initView();

        // Binding happens only once, here, and is undone only in onDestroy.
        bindKeyService();
    }

    private void bindKeyService() {
        Intent intent = new Intent(mContext, HKVolumeKeyService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 声音键连接
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            HKLog.trace(TAG, "service disconnected " + componentName);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Giving the service mHandler means its VOLUME_CHANGE messages reach handleMessage and
            // call addCount, just like key presses in the foreground.
            binder = (HKVolumeKeyService.VolumeListenBinder)iBinder;
            binder.setHandler(mHandler);
            // Runs on every connection, but the dialog itself appears only while the remind
            // setting is still true.
            showKeyDialog();
        }
    };

    private void showKeyDialog() {
        // Only the "no remind" button stores false. OK just closes the dialog, so the tip shows
        // again on the next visit.
        if (HKConfig.getRemindKey()) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.movement_dialog_key_tip)
                    .setNegativeButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .setPositiveButton(R.string.global_no_remind, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            HKConfig.setRemindKey(false);
                            dialogInterface.cancel();
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * 显示当前UI
     */
    private void initView() {
        mTipView.setVisibility(View.GONE);
        // On a new activity the field is still zero, so the session start is stamped here once.
        // saveInDb stores the same value as both record_time and start_date.
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
        }

        mStartDataView.setText(HKCommonUtils.getTimeString(mStartTime, "yyyy-MM-dd"));
        mStartTimeView.setText(HKCommonUtils.getTimeString(mStartTime, "HH:mm"));

        mValidCountView.setText(String.format("%02d", validCount));
        mClickCountView.setText(String.valueOf(clickCount));

        updateDuration();
        updateCount();

        // The first tick comes one second after the page opens, so the clock shows 00:00 until
        // then.
        mHandler.postDelayed(updateTime, 1000);
    }

    private void updateDuration() {
        String duration;
        // For example, 3725 s shows as 01:02:05, 3600 s as 01:00:00 and 125 s as 02:05.
        if (mDuration >= 3600) { // 如果满一小时
            duration = String.format("%02d:%02d:%02d", mDuration / 60 / 60 % 60,
                    (mDuration / 60) % 60, mDuration % 60);
        } else {
            duration = String.format("%02d:%02d", (mDuration / 60) % 60, mDuration % 60);
        }
        mDurationView.setText(duration);
    }

    private void updateCount() {
        mValidCountView.setText(String.format("%02d", validCount));

        // The view's values are in milliseconds and are shown as whole seconds. For example,
        // 125000 ms becomes 125 and shows as 02:05.
        long max = mMovementView.getMaxTime() / 1000;
        long min = mMovementView.getMinTime() / 1000;

        if (max >= 3600) {
            mMaxTimeView.setText(String.format("%02d:%02d:%02d", max / 60 / 60 % 60,
                    (max / 60) % 60, max % 60));
        } else {
            mMaxTimeView.setText(String.format("%02d:%02d", (max / 60) % 60, max % 60));
        }

        if (min >= 3600) {
            mMinTimeView.setText(String.format("%02d:%02d:%02d", min / 60 / 60 % 60,
                    (min / 60) % 60, min % 60));
        } else {
            mMinTimeView.setText(String.format("%02d:%02d", (min / 60) % 60, min % 60));
        }
    }

    /**
     * 记录胎动并更新UI
     */
    private void addCount() {
        // Every tap raises clickCount, whether or not it turns out valid.
        clickCount++;
        // For example, with the last point at 10:00, a tap at 10:03 only shows the tip for 1.5 s,
        // while a tap at 10:05 is added as a point and raises validCount.
        long now = System.currentTimeMillis();
        if (now - mMovementView.getLastData() < 5 * 60 * 1000) {    // 没有超过5分钟，不记录
            mTipView.setVisibility(View.VISIBLE);
            mHandler.postDelayed(hideTips, 1500);
        } else {    // 数据有效
            mMovementView.addData(now);
            // The scroll waits 100 ms and then reads the view's width at that moment, moving the
            // strip to its right end so the newest point is in sight.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScrollView.scrollTo(mMovementView.getWidth(), 0);
                }
            }, 100);
            validCount++;
        }

        mClickCountView.setText(String.valueOf(clickCount));
        // Refreshes the valid count and the max and min labels, which can change only when addData
        // ran.
        updateCount();
    }

    /**
     * 确认放弃结果
     */
    private void confirmAbort() {
        new AlertDialog.Builder(mContext)
                .setMessage(R.string.movement_abort_alert)
                .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Ends the page without writing anything, so the whole session's data is
                        // dropped.
                        finish();
                    }
                })
                .create()
                .show();
    }

    private void confirmSave() {
        // The check uses clickCount, not validCount, so a session can still be saved when every
        // tap fell inside the five-minute window.
        if (clickCount == 0) {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.movement_save_no_alert)
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.movement_save_alert)
                    .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            saveInDb();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private void saveInDb() {
        // HKMovement 和 HKBase 各插入一条纪录
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        // Times go in as milliseconds since the epoch, total_time as ticked seconds, and max_time
        // and min_time as whole seconds.
        values.put("type", HKRecording.TYPE_MOVE);
        values.put("record_time", mStartTime);
        values.put("click_num", clickCount);
        values.put("start_date", mStartTime);
        values.put("total_time", mDuration);
        values.put("max_time", mMovementView.getMaxTime() / 1000);
        values.put("min_time", mMovementView.getMinTime() / 1000);
        values.put("move_array", mMovementView.getTimeStr());

        int averageCount;   // 总时间小于15分钟时一律为零，否则为每小时平均值
        // Minutes are found by integer division, so 899 s gives 14 and an average of 0, while 900
        // s gives 15 and the average is computed.
        if ((mDuration / 60) < 15) {
            averageCount = 0;
        } else {    // 大于等于15分钟
            // The float divisor gives the session length in hours. For example, 3 valid taps in
            // 1800 s give floor(3 / 0.5) = 6 per hour, and 2 taps in 2700 s give floor(2 / 0.75) =
            // 2.
            averageCount = (int)Math.floor(validCount / (mDuration / 3600F));
        }
        values.put("average_count", averageCount);
        values.put("number", validCount); //有效的点击次数

        Uri uri = resolver.insert(HKMovement.CONTENT_URI, values);
        if (uri != null) {
            // The new row's id is read from the returned URI. It links the base row to this row
            // and is passed to the result page.
            int id = (int)ContentUris.parseId(uri); // 为新的行标记

            // 插入基本信息
            ContentValues cv = new ContentValues();
            cv.put("type", HKRecording.TYPE_MOVE);
            cv.put("record_time", mStartTime);
            cv.put("remote_id", id);
            // The base row's title holds the hourly average as text, for example "6".
            cv.put("title", String.valueOf(averageCount));
            Uri baseUri = resolver.insert(HKBase.CONTENT_URI, cv);
            // If either insert returns null, nothing is uploaded and the page stays open with its
            // counts intact.
            if (baseUri != null) {
                // 上传数据
                HKDataInfo.getInstance().upload();
                // 进入结果页
                gotoMovementResult(id);
                // Finishing after starting the result page means going back from the results does
                // not return to this recording page.
                finish();
            }
        }
    }

    /**
     * 进入结果页，返回时本页面应该已退出
     * @param id the remoteId
     */
    private void gotoMovementResult(int id) {
        Intent intent = new Intent(this, HKMovementResultActivity.class);
        // The key "movement_index" carries the HKMovement row id taken from the insert.
        intent.putExtra("movement_index", id);
        startActivity(intent);
    }

    private void gotoTipsView() {
        Intent intent = new Intent(mContext, HKFAQActivity.class);
        intent.putExtra("title", getString(R.string.movement_tips_title));
        // The FAQ page gets both its title text and the name of the HTML file it should show.
        intent.putExtra("fileName", "movement_tips.html");
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back asks for confirmation instead of closing straight away. This method then
                // returns false for that key.
                confirmAbort();
                isHandle = false;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // 音量键按下后延迟计数，连续按键只计一次
                mHandler.removeMessages(VOLUME_CHANGE);
                mHandler.sendEmptyMessageDelayed(VOLUME_CHANGE, 500);
                // isHandle stays true, so volume presses are reported as handled by this activity.
                break;
            default:
                isHandle = super.onKeyDown(keyCode, event);
                break;
        }

        return isHandle;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        HKARAbnormalUtil.getInstance().start();

        // The wake lock is held from resume to stop, keeping the screen bright while the page is
        // visible.
        mWakeLock.acquire();
        if (binder != null) {
            // In the foreground, onKeyDown handles volume keys, so the service's own listening is
            // turned off here. onPause turns it back on.
            binder.stopListen();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();

        if (binder != null) {
            binder.startListen();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        // A null token clears every pending runnable and message on this handler: the timer, the
        // tip hiding, the delayed scroll and any debounced volume count. None of them can touch
        // views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        if (binder != null) {
            binder.stopListen();
        }
        // Matches the single bindService in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }
}
