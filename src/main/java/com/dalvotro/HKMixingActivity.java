/*
 * Lets the user pair a background recording with a foreground song, preview each alone or both
 * mixed, and save the mix as a new record that then opens on the play page. Clicks and picker
 * results call HKMixingCenter and then updataUI, which stores the new Status and redraws every
 * control for it. mRecReady and mMusicReady gate playback and mixing. In mama mode the background
 * is recorded live: a headset broadcast builds the HKRecordingProcess through mHandler, and file
 * writing starts only once a stable non-zero heart rate arrives. Otherwise the background is
 * picked from the history list.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.Utils.HKRunAsyncWithDialog;
import com.dalvotro.analysis.HKAudioConverter;
import com.dalvotro.analysis.HKMixingCenter;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKRecordData;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.recorder.HKRecordingProcess;
import com.dalvotro.updown.HKDataInfo;
import com.dalvotro.view.HKMixMusicView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers as the recording process listener so heart-rate events reach this screen. The jump,
 * waveform and SD-card callbacks are present but have empty bodies.
 */
public class HKMixingActivity extends Activity implements HKRecordingProcess.OnRecordingProcessListener {
    /**
     * Used both as the log tag and as the wake lock tag.
     */
    public static String TAG = "HKMixingActivity";

    // 最大录音时间
    private final static int MAX_REC_TIME = 60;
    /**
     * Request codes let onActivityResult tell a history pick from a song pick.
     */
    private final static int REQ_CODE_SELECT_REC  = 1;
    private final static int REQ_CODE_SELECT_MUSIC = 2;

    // 录音达到最长时间后是否需要提示
    private boolean mNotifyRecDid;

    /**
     * Read from the launching intent, defaulting to true. It decides whether the background is
     * recorded here or chosen from history, and which mix type is saved.
     */
    private boolean mIsMaMaMode;
    private Context mContext;
    private HKMixingCenter mMixingCenter;
    /**
     * Polled by mUpdateMixTime to stop the preview progress loop. Every UI state except PRE_LISTEN
     * sets it to true.
     */
    private boolean mIsStopUpdateMixTime;
    /**
     * Polled by mUpdateAudioTime to stop the per-second recording timer.
     */
    private boolean mIsStopUpdateAudioTime;
    /**
     * Seconds shown so far in the preview. It doubles as the progress of mMixTimeBar, whose max is
     * the song length in seconds.
     */
    private int mMixTimeCount;
    private TextView mTitle;
    private Button mBack;

    /**
     * Background material, built after a live take in stopRecording or loaded from a picked
     * history row. Its heart-rate and beat fields are copied into the saved mix.
     */
    private HKRecordData mRecRecordData;
    /**
     * True only after the mixing center has accepted the background file path.
     */
    private boolean mRecReady;
    private ImageView mRecIcon;
    private TextView mRecTitle;
    private ImageButton mRecRecording;
    private TextView mRecTime;
    private ImageButton mRecPlay;
    private SeekBar mRecVolume;

    /**
     * Media title, or the file name without its extension. It is shown in the music row, stored
     * with the mix, and names the wav copy made from an mp3.
     */
    private String mSelectMusicName;
    /**
     * Song length in milliseconds from the media metadata. It sets the preview length, the
     * progress bar max and the saved mix's duration.
     */
    private long mSelectMusicDuration;
    /**
     * True when the foreground wav is a copy converted from an mp3, so a successful save deletes
     * that copy.
     */
    private boolean mIsDelMp3ToWavFile;
    /**
     * True only after the mixing center has accepted the foreground path.
     */
    private boolean mMusicReady;
    private ImageView mMusicIcon;
    private TextView mMusicTitle;
    private TextView mMusicTime;
    private ImageButton mMusicPlay;
    private SeekBar mMusicVolume;

    private ProgressBar mMixTimeBar;
    private TextView mMixTimeStart;
    private TextView mMixTimeDuration;

    /**
     * Bottom control that reports preview or save clicks and shows the idle, canPlay or playing
     * state.
     */
    private HKMixMusicView mMixMusicView;

    // 是否有耳机插入
    private boolean mDeviceReady;
    /**
     * Registered in onResume and unregistered in onStop, so plug events are only handled while the
     * screen is started.
     */
    private HkHeadsetStateBroadcastReceiver mHeadsetStateReceiver;
    /**
     * Action of the system headset plug broadcast. It is sticky, so registering delivers the
     * current plug state straight away.
     */
    private final String INTENT_HANDSET_PLUGIN = "android.intent.action.HEADSET_PLUG";

    // 混音保存等待对话框
    private ProgressDialog mWaitDialog;

    // 录音进程
    private HKRecordingProcess mRecordingProcess;
    
    // 合成的混音录音数据
    private HKRecordData mMixRecordData;

    /**
     * Screen state. updataUI maps each value except ERR to a caseXxxUI method, and the click
     * handlers compare against it to toggle playback.
     */
    public enum Status {
        ERR,
        INIT,
        REC,
        PLAY_FB,
        PLAY_MUSIC,
        PRE_LISTEN,
        SAVE
    }
    /**
     * Stays ERR until onResume calls updataUI(Status.INIT).
     */
    private Status mStatus = Status.ERR;
    
    // 保存频率的 Field
    private ArrayList<Long> mFrequenceList = new ArrayList<Long>();
    /**
     * Paired with mFrequenceList, one entry per heart-rate event while the file is being written.
     * Each entry is in seconds since writing began.
     */
    private ArrayList<Float> mFreqTimeList = new ArrayList<Float>();

    // power status
    private PowerManager mPowerManager;
    /**
     * Acquired in onResume and released in onPause, so the screen stays bright only while this
     * page is in front.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Pads minutes and seconds to two digits, e.g. 5 becomes "05".
     */
    private DecimalFormat mDF = new DecimalFormat("00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait so a rotation cannot recreate the activity while recording or mixing.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.mixing_layout);
        HKLog.trace(TAG, "Enter the mix detail page");

        mContext = this;
        // A missing extra means mama (live recording) mode.
        mIsMaMaMode = getIntent().getBooleanExtra("isMaMaMode", true);
        // Runs before mMixingCenter exists. Its setProgress(50) calls can fire the seek bar
        // listeners early, which is why those listeners check for null.
        initUiComponent();

        // Mixing callbacks may arrive off the main thread, so each one is re-posted with
        // runOnUiThread before it touches views.
        mMixingCenter = new HKMixingCenter(new HKMixingCenter.OnMixingCenterListener() {
            @Override
            public void onMixingError(final int action) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mixingError(action);
                    }
                });
            }
            @Override
            public void onMixingDone(final int action) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mixingDone(action);
                    }
                });
            }
        });

        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // The screen is kept on and bright. ON_AFTER_RELEASE makes it stay lit briefly after the
        // lock is released.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);
        // Unregistering first keeps a single receiver when onResume runs again without onStop in
        // between. Re-registering redelivers the sticky headset state, which rebuilds the
        // recording process that onPause destroyed.
        unregisterBroadcastReceiver();
        registerBroadcastReceiver();

        mWakeLock.acquire();
        // Every resume returns to INIT, so a REC or preview state from before the pause is not
        // restored.
        updataUI(Status.INIT);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        // The recorder is fully torn down on pause. It is only rebuilt by the next headset plug-in
        // message.
        if (mRecordingProcess != null) {
            mRecordingProcess.stopAudioRecord();
            mRecordingProcess.destoryAudioRecord();
            mRecordingProcess = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; audio and the preview loop are then stopped so nothing
        // keeps playing after leaving.
        super.onBackPressed();

        mMixingCenter.stopAllAudio();
        mIsStopUpdateMixTime = true;
    }

    /**
     * 初始化控件
     */
    private void initUiComponent() {
        // 数据录音条目
        LinearLayout ll_mix_rec = (LinearLayout) findViewById(R.id.ll_mix_rec);
        // The whole row only opens the picker or starts recording while no background is ready.
        // Once one is ready, only the title and buttons respond.
        ll_mix_rec.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mRecReady) {
                    onClickRecTitle();
                }
            }
        });

        // 音乐选择条目
        LinearLayout ll_mix_music = (LinearLayout) findViewById(R.id.ll_mix_music);
        ll_mix_music.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!mMusicReady) {
                    onClickMusicTitle();
                }
            }
        });

        // top bar
        this.mTitle = (TextView) findViewById(R.id.mix_title);
        this.mBack = (Button) findViewById(R.id.mix_back);

        // recording
        this.mRecIcon = (ImageView) findViewById(R.id.mix_rec_icon);
        this.mRecTitle = (TextView) findViewById(R.id.mix_rec_title);
        this.mRecRecording = (ImageButton) findViewById(R.id.mix_rec_recording);
        this.mRecTime = (TextView) findViewById(R.id.mix_rec_time);
        this.mRecPlay = (ImageButton) findViewById(R.id.mix_rec_play);
        this.mRecVolume = (SeekBar) findViewById(R.id.mix_rec_volume);

        // music
        this.mMusicIcon = (ImageView) findViewById(R.id.mix_music_icon);
        this.mMusicTitle = (TextView) findViewById(R.id.mix_music_title);
        this.mMusicTime = (TextView) findViewById(R.id.mix_music_time);
        this.mMusicPlay = (ImageButton) findViewById(R.id.mix_music_play);
        this.mMusicVolume = (SeekBar) findViewById(R.id.mix_music_volume);

        // mixing bar
        mMixTimeBar = (ProgressBar) findViewById(R.id.mix_time_pb);
        mMixTimeStart = (TextView) findViewById(R.id.mix_time_start);
        mMixTimeDuration = (TextView) findViewById(R.id.mix_time_dur);

        // bottom
        mMixMusicView = (HKMixMusicView) findViewById(R.id.mix_bottom);

        // The record button is shown only in mama mode. In the other mode the background comes
        // from the history picker.
        if (mIsMaMaMode) {
            mTitle.setText(R.string.mix_title_2);
            mRecRecording.setVisibility(View.VISIBLE);
        } else {
            mTitle.setText(R.string.mix_title_1);
            mRecRecording.setVisibility(View.GONE);
        }
        
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickBack();
            }
        });

        mRecTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRecTitle();
            }
        });
        mRecRecording.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRecRecording();
            }
        });
        mRecPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickRecPlay();
            }
        });
        mRecVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mMixingCenter != null) {
                    // Progress 0..100 becomes a volume fraction, e.g. 50 gives 0.5. The recording
                    // row's bar controls the background track.
                    mMixingCenter.setBackgroundVolume((float)progress / 100.0f);
                }
            }
        });
        // Both bars start at half volume, and these same values are later read when playing or
        // saving.
        mRecVolume.setProgress(50);

        mMusicTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMusicTitle();
            }
        });
        mMusicPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMusicPlay();
            }
        });
        mMusicVolume.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mMixingCenter != null) {
                    // The music row's bar controls the foreground track, using the same 0..1
                    // scale.
                    mMixingCenter.setForegroundVolume((float)progress / 100.0f);
                }
            }
        });
        mMusicVolume.setProgress(50);

        // The view reports HKMixMusicView.PRECLICKED for preview and MIXCLICKED for save.
        mMixMusicView.setOnMixClickListener(new HKMixMusicView.onMixClickListener() {
            @Override
            public void onChange(int click) {
                onClickMixMusicView(click);
            }
        });
    }

    /**
     * 注册耳机插拔广播
     */
    private void registerBroadcastReceiver() {
        // A new receiver object is made on each registration, and unregisterBroadcastReceiver
        // drops the reference.
        this.mHeadsetStateReceiver = new HkHeadsetStateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_HANDSET_PLUGIN);
        registerReceiver(mHeadsetStateReceiver, intentFilter);
    }
    /**
     * 取消耳机插拔广播
     */
    private void unregisterBroadcastReceiver() {
        // The null check makes a second call harmless, which onResume relies on when it
        // unregisters before registering.
        if (mHeadsetStateReceiver != null) {
            unregisterReceiver(mHeadsetStateReceiver);
            mHeadsetStateReceiver = null;
        }
    }

    /**
     * 更新时间显示
     */
    private SpannableString getAudioTimeText(long millisecond) {
        // Milliseconds are truncated to whole seconds and split into minutes and seconds. For
        // example, 75500 ms gives 75 s, which is shown as "01" and "15" through the format
        // resource. Minutes are not capped, so 6000 s gives "100".
        long second = millisecond / 1000;

        String text = String.format(getString(R.string.global_audio_time_format), 
                mDF.format(second / 60), 
                mDF.format(second % 60));
        return new SpannableString(text);
    }

    /**
     * 混音出错
     */
    private void mixingError(int action) {
        // The wait dialog is closed first because a save failure also arrives here. Every action,
        // including unknown ones, ends back in INIT.
        dismissWaitDialog();
        HKLog.error(TAG, "mixingError action=" + action);
        switch (action) {
        case HKMixingCenter.MIX_ACTION_SAVE_MIX:
            Toast.makeText(mContext, R.string.mix_mix_failed, Toast.LENGTH_SHORT).show();
            break;

        case HKMixingCenter.MIX_ACTION_PLAY_FORE:
            Toast.makeText(mContext, R.string.mix_play_failed, Toast.LENGTH_SHORT).show();
            break;

        case HKMixingCenter.MIX_ACTION_PLAY_BACK:
            Toast.makeText(mContext, R.string.mix_play_failed, Toast.LENGTH_SHORT).show();
            break;

        case HKMixingCenter.MIX_ACTION_PLAY_MIX:
            Toast.makeText(mContext, R.string.mix_play_failed, Toast.LENGTH_SHORT).show();
            break;

        default:
            break;
        }

        updataUI(Status.INIT);
    }

    /**
     * 混音完成(action为0表示保存完成，其余只刷新界面)
     */
    private void mixingDone(int action) {
        // Only a finished save has follow-up work. Any other finished action, such as playback
        // reaching its end, just returns the screen to INIT.
        HKLog.error(TAG, "mixingDone action=" + action);
        switch (action) {
        case HKMixingCenter.MIX_ACTION_SAVE_MIX: {
            dismissWaitDialog();
            // The mix record takes its type from the mode, its time and file path from the mixing
            // center, and its duration from the song. Its heart-rate, beat and tag data come from
            // the background record, which is non-null here because saving requires mRecReady.
            mMixRecordData = new HKRecordData();
            if (mIsMaMaMode) {
                mMixRecordData.setType(HKRecording.TYPE_MIX_MAMA);
            } else {
                mMixRecordData.setType(HKRecording.TYPE_MIX_BABY);
            }
            mMixRecordData.setAvgHeartRate(mRecRecordData.getAvgHeartRate()); //继承混音素材的平均心率
            mMixRecordData.setRecordTime(mMixingCenter.getMixTime());
            mMixRecordData.setDurationTime(mSelectMusicDuration);
            mMixRecordData.setBeatValue(mRecRecordData.getBeatValue());     //继承混音素材的bpm值
            mMixRecordData.setBeatTime(mRecRecordData.getBeatTime());       //继承混音素材的bpm采集时间
            mMixRecordData.setTagTime(mRecRecordData.getTagTime());         //继承混音的tagTime
            mMixRecordData.setPath1(mMixingCenter.getMixFilePath());

            // extra
            mMixRecordData.setData0(mSelectMusicName);
            
            // 插入数据库
            Uri uri = mMixRecordData.insert(mContext);
            // A failed insert stops here, so both source files and the converted copy stay on
            // disk.
            if (uri == null) {
                Toast.makeText(mContext, R.string.mix_save_failed, Toast.LENGTH_SHORT).show();
                updataUI(Status.INIT);
            } else {
                // 删除混音素材文件
                if (mIsMaMaMode) {
                    // In mama mode the background wav was recorded only for this mix and is
                    // removed once the mix row exists. A recording picked from history is kept.
                    HKCommonUtils.deleteFile(mMixingCenter.getBackgroundPath());
                }

                // 删除mp3转成的wav文件
                if (mIsDelMp3ToWavFile) {
                    HKCommonUtils.deleteFile(mMixingCenter.getForegroundPath());
                }

                // 更新时间索引表
                int recordId = (int)ContentUris.parseId(uri);
                ContentResolver resolver = getContentResolver();
                ContentValues cv = new ContentValues();
                cv.put("type", mIsMaMaMode ? HKRecording.TYPE_MIX_MAMA : HKRecording.TYPE_MIX_BABY);
                cv.put("record_time", mMixingCenter.getMixTime());
                cv.put("remote_id", recordId);
                cv.put("title", mSelectMusicName);
                Uri timeUri = resolver.insert(HKBase.CONTENT_URI, cv);
                // Sync, navigation and analytics happen only when both inserts succeed. A null
                // here leaves the mix record inserted and the page open.
                if (timeUri != null) {
                    // 请求数据同步
                    HKDataInfo.getInstance().upload();

                    // 进入播放页面
                    finish();
                    // This page finishes before the play page starts, so going back from there
                    // skips the mixer. The play page looks the record up by type and recordId.
                    Intent intent = new Intent();
                    intent.setClass(mContext, HKPlayMixingActivity.class);
                    intent.putExtra("type", mMixRecordData.getType());
                    intent.putExtra("recordId", recordId);
                    startActivity(intent);

                    // 友盟事件统计
                    HashMap<String, String> hm =new HashMap<String, String>();
                    // Analytics event tagged with the mix type, song name and song duration in
                    // milliseconds.
                    if (mIsMaMaMode) {
                        hm.put("mixing_type", "mix_mama");
                    } else {
                        hm.put("mixing_type", "mix_baby");
                    }
                    hm.put("mixing_name", mSelectMusicName);
                    hm.put("mixing_duration", Long.toString(mSelectMusicDuration));
                    MobclickAgent.onEvent(mContext, "mixing", hm);
                }
            }
        }
            break;

        default:
            updataUI(Status.INIT);
            break;
        }
    }

    /**
     * 提示请插入SDcard
     */
    private void showLoseSDcardDialog() {
        // Not cancelable, so the user must press OK. The OK button has no action.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.global_warn)
                .setMessage(R.string.record_lose_sdcard_msg)
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Show wait mix dlg
     */
    private void showWaitDialog() {
        // Indeterminate and not cancelable. It is closed only by mixingDone or mixingError.
        mWaitDialog = new ProgressDialog(mContext);
        mWaitDialog.setTitle(null);
        mWaitDialog.setIcon(null);
        mWaitDialog.setMessage(getString(R.string.record_save_process));
        mWaitDialog.setCancelable(false);
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.show();
    }

    /**
     * Dismiss wait mix dlg
     */
    private void dismissWaitDialog() {
        // Clearing the reference makes later calls no-ops, so both done and error paths can call
        // this.
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
            mWaitDialog = null;
        }
    }

    /**
     * Idle layout. Each row is enabled only if its material is ready, and the bottom control
     * offers play only when both are ready.
     */
    private void caseInitUI() {
        mBack.setEnabled(true);

        // 录音条目
        if (mRecReady) {
            if (mIsMaMaMode) {
                mRecIcon.setImageResource(R.drawable.mix_heart_p);
                mRecTitle.setText(R.string.mix_rec_recording);
            } else {
                mRecIcon.setImageResource(R.drawable.mix_taiyu_p);
                // A history recording is titled as the sample, or as "week + day" computed from
                // its record time by HKCommonUtils.
                if (mRecRecordData.getType() == HKRecording.TYPE_SAMPLE) {
                    mRecTitle.setText(R.string.mix_sample);
                } else {
                    mRecTitle.setText(HKCommonUtils.getWeekNum(mRecRecordData.getRecordTime())
                            + getString(R.string.global_week) + "+"
                            + HKCommonUtils.getWeekDay(mRecRecordData.getRecordTime())
                            + getString(R.string.global_day));
                }
            }
            mRecTime.setText(getAudioTimeText(mRecRecordData.getDurationTime()));
            mRecPlay.setImageResource(R.drawable.mix_play_selector);
            mRecPlay.setEnabled(true);
            mRecVolume.setEnabled(true);

        } else {
            if (mIsMaMaMode) {
                mRecIcon.setImageResource(R.drawable.mix_heart_n);
                mRecTitle.setText(R.string.mix_rec_recording);
            } else {
                mRecIcon.setImageResource(R.drawable.mix_taiyu_n);
                mRecTitle.setText(R.string.mix_sel_fb);
            }
            mRecTime.setText(getAudioTimeText(0));
            mRecPlay.setImageResource(R.drawable.mix_play_selector);
            mRecPlay.setEnabled(false);
            mRecVolume.setEnabled(false);
        }
        mRecTitle.setEnabled(true);
        mRecRecording.setImageResource(R.drawable.mix_rec_start_selector);
        mRecRecording.setEnabled(true);

        // 音乐条目
        if (mMusicReady) {
            mMusicIcon.setImageResource(R.drawable.mix_audio_p);
            mMusicTitle.setText(mSelectMusicName);
            mMusicTime.setText(getAudioTimeText(mSelectMusicDuration));
            mMusicPlay.setImageResource(R.drawable.mix_play_selector);
            mMusicPlay.setEnabled(true);
            mMusicVolume.setEnabled(true);

        } else {
            mMusicIcon.setImageResource(R.drawable.mix_audio_n);
            mMusicTitle.setText(getString(R.string.mix_sel_music));
            mMusicTime.setText(getAudioTimeText(0));
            mMusicPlay.setImageResource(R.drawable.mix_play_selector);
            mMusicPlay.setEnabled(false);
            mMusicVolume.setEnabled(false);
        }
        mMusicTitle.setEnabled(true);

        // 混音条目
        mMixTimeBar.setProgress(0);
        mMixTimeStart.setText("00:00");
        mMixTimeDuration.setText("00:00");
        // Any running preview loop sees this flag on its next tick and stops, resetting the count.
        mIsStopUpdateMixTime = true;

        // 底部键按钮
        if (mMusicReady && mRecReady) {
            mMixMusicView.setState(HKMixMusicView.STATE.canPlay);
        } else {
            mMixMusicView.setState(HKMixMusicView.STATE.idle);
        }
    }

    /**
     * Back is disabled so the user cannot leave mid-take. The record button turns into stop, and
     * the time text restarts at zero for mUpdateAudioTime to advance.
     */
    private void caseRecUI() {
        mBack.setEnabled(false);

        // 录音条目
        mRecIcon.setImageResource(R.drawable.mix_heart_p);
        mRecTitle.setEnabled(true);
        mRecRecording.setImageResource(R.drawable.mix_rec_stop_selector);
        mRecRecording.setEnabled(true);
        mRecTime.setText(getAudioTimeText(0));
        mRecPlay.setEnabled(false);
        mRecVolume.setEnabled(false);

        // 音乐条目
        if (mMusicReady) {
            mMusicIcon.setImageResource(R.drawable.mix_audio_p);
        } else {
            mMusicIcon.setImageResource(R.drawable.mix_audio_n);
        }
        mMusicTitle.setEnabled(false);
        mMusicPlay.setEnabled(false);
        mMusicVolume.setEnabled(false);

        // 混音条目
        mMixTimeBar.setProgress(0);
        mMixTimeStart.setText("00:00");
        mMixTimeDuration.setText("00:00");
        mIsStopUpdateMixTime = true;

        // 底部键按钮
        mMixMusicView.setState(HKMixMusicView.STATE.idle);
    }

    /**
     * Background playing. Its play button shows stop, and the music volume bar is disabled while
     * only the background sounds.
     */
    private void casePlayFbUI() {
        mBack.setEnabled(true);

        // 录音条目
        if (mIsMaMaMode) {
            mRecIcon.setImageResource(R.drawable.mix_heart_p);
        } else {
            mRecIcon.setImageResource(R.drawable.mix_taiyu_p);
        }
        mRecTitle.setEnabled(true);
        mRecRecording.setImageResource(R.drawable.mix_rec_start_selector);
        mRecRecording.setEnabled(true);
        mRecPlay.setImageResource(R.drawable.mix_stop_selector);
        mRecPlay.setEnabled(true);
        mRecVolume.setEnabled(true);

        // 音乐条目
        mMusicPlay.setImageResource(R.drawable.mix_play_selector);
        if (mMusicReady) {
            mMusicIcon.setImageResource(R.drawable.mix_audio_p);
            mMusicPlay.setEnabled(true);
        } else {
            mMusicIcon.setImageResource(R.drawable.mix_audio_n);
            mMusicPlay.setEnabled(false);
        }
        mMusicTitle.setEnabled(true);
        mMusicVolume.setEnabled(false);

        // 混音条目
        mMixTimeBar.setProgress(0);
        mMixTimeStart.setText("00:00");
        mMixTimeDuration.setText("00:00");
        mIsStopUpdateMixTime = true;

        // 底部键按钮
        if (mMusicReady && mRecReady) {
            mMixMusicView.setState(HKMixMusicView.STATE.canPlay);
        } else {
            mMixMusicView.setState(HKMixMusicView.STATE.idle);
        }
    }

    /**
     * Mirror of casePlayFbUI for the song. The music play button shows stop and the background
     * volume bar is disabled.
     */
    private void casePlayMusicUI() {
        mBack.setEnabled(true);

        // 录音条目
        mRecPlay.setImageResource(R.drawable.mix_play_selector);
        if (mRecReady) {
            if (mIsMaMaMode) {
                mRecIcon.setImageResource(R.drawable.mix_heart_p);
            } else {
                mRecIcon.setImageResource(R.drawable.mix_taiyu_p);
            }
            mRecPlay.setEnabled(true);
        } else {
            if (mIsMaMaMode) {
                mRecIcon.setImageResource(R.drawable.mix_heart_n);
            } else {
                mRecIcon.setImageResource(R.drawable.mix_taiyu_n);
            }
            mRecPlay.setEnabled(false);
        }
        mRecTitle.setEnabled(true);
        mRecRecording.setImageResource(R.drawable.mix_rec_start_selector);
        mRecRecording.setEnabled(true);
        mRecVolume.setEnabled(false);

        // 音乐条目
        mMusicIcon.setImageResource(R.drawable.mix_audio_p);
        mMusicTitle.setEnabled(true);
        mMusicPlay.setImageResource(R.drawable.mix_stop_selector);
        mMusicPlay.setEnabled(true);
        mMusicVolume.setEnabled(true);

        // 混音条目
        mMixTimeBar.setProgress(0);
        mMixTimeStart.setText("00:00");
        mMixTimeDuration.setText("00:00");
        mIsStopUpdateMixTime = true;

        // 底部键按钮
        if (mMusicReady && mRecReady) {
            mMixMusicView.setState(HKMixMusicView.STATE.canPlay);
        } else {
            mMixMusicView.setState(HKMixMusicView.STATE.idle);
        }
    }

    /**
     * Preview state. Both volume bars stay live so the balance can be heard changing during the
     * preview.
     */
    private void casePreListenUI() {
        mBack.setEnabled(true);

        // 录音条目
        mRecTitle.setEnabled(true);
        mRecRecording.setImageResource(R.drawable.mix_rec_start_selector);
        mRecRecording.setEnabled(true);
        mRecPlay.setImageResource(R.drawable.mix_play_selector);
        mRecPlay.setEnabled(true);
        mRecVolume.setEnabled(true);

        // 音乐条目
        mMusicTitle.setEnabled(true);
        mMusicPlay.setImageResource(R.drawable.mix_play_selector);
        mMusicPlay.setEnabled(true);
        mMusicVolume.setEnabled(true);

        // 混音条目
        mMixTimeStart.setText("00:00");
        mMixTimeDuration.setText(getAudioTimeText(mSelectMusicDuration));
        // The bar's max is the song length in whole seconds, e.g. 185000 ms gives 185.
        mMixTimeBar.setMax((int)(mSelectMusicDuration / 1000));
        // Must be cleared before mUpdateMixTime is posted. onClickMixMusicView calls updataUI
        // before posting it, which keeps that order.
        mIsStopUpdateMixTime = false;

        // 底部键按钮
        mMixMusicView.setState(HKMixMusicView.STATE.playing);
    }

    /**
     * Everything is disabled while the mix is written. The wait dialog covers the screen until
     * done or error.
     */
    private void caseSaveUI() {
        mBack.setEnabled(false);

        // 录音条目
        mRecTitle.setEnabled(false);
        mRecRecording.setImageResource(R.drawable.mix_rec_start_selector);
        mRecRecording.setEnabled(false);
        mRecPlay.setImageResource(R.drawable.mix_play_selector);
        mRecPlay.setEnabled(false);
        mRecVolume.setEnabled(false);

        // 音乐条目
        mMusicTitle.setEnabled(false);
        mMusicPlay.setImageResource(R.drawable.mix_play_selector);
        mMusicPlay.setEnabled(false);
        mMusicVolume.setEnabled(false);

        // 混音条目
        mMixTimeBar.setProgress(0);
        mMixTimeStart.setText("00:00");
        mMixTimeDuration.setText("00:00");
        mIsStopUpdateMixTime = true;

        // 底部键按钮
        mMixMusicView.setState(HKMixMusicView.STATE.idle);
    }

    /**
     * The only place mStatus changes. ERR falls to the default branch and leaves the views as they
     * are.
     */
    private void updataUI(Status status) {
        HKLog.trace(TAG, "updataUI status=" + status);

        mStatus = status;
        switch (mStatus) {
        case INIT:
            caseInitUI();
            break;

        case REC:
            caseRecUI();
            break;

        case PLAY_FB:
            casePlayFbUI();
            break;

        case PLAY_MUSIC:
            casePlayMusicUI();
            break;

        case PRE_LISTEN:
            casePreListenUI();
            break;

        case SAVE:
            caseSaveUI();
            break;

        default:
            break;
        }
    }

    /**
     * Opens the history list in select mode. The picked row comes back as a content URI under
     * REQ_CODE_SELECT_REC.
     */
    private void openSelectRecording() {
        Intent intent = new Intent(mContext, HKHistoryActivity.class);
        intent.putExtra("show_back", true);
        intent.putExtra("action_type", HKHistoryActivity.ACTION_SELECT);
        intent.putExtra("select_type", 3);
        startActivityForResult(intent, REQ_CODE_SELECT_REC);
    }

    /**
     * The chosen song comes back either as the ringtone-picker extra or as the data URI.
     */
    private void openSelectMusic() {
        Intent intent = new Intent(mContext, HKSongSelectActivity.class);
        startActivityForResult(intent, REQ_CODE_SELECT_MUSIC);
    }

    private void onClickBack() {
        mMixingCenter.stopAllAudio();
        mIsStopUpdateMixTime = true;
        finish();
    }

    /**
     * Stops all audio and the preview loop first. Then mama mode toggles recording, and the other
     * mode opens the history picker.
     */
    private void onClickRecTitle() {
        mMixingCenter.stopAllAudio();
        mIsStopUpdateMixTime = true;
        if (mIsMaMaMode) {
            onClickRecRecording();
        } else {
            openSelectRecording();
        }
    }

    /**
     * When not recording, this takes the preparation path; the how-to tip is shown unless the user
     * asked not to be reminded. When recording, it stops the take.
     */
    private void onClickRecRecording() {
        mMixingCenter.stopAllAudio();
        if (mStatus != Status.REC) {
            if (HKConfig.getNoNotifyHowUseFlag()) {
                prepreStartRecording(false);
            } else {
                prepreStartRecording(true);
            }
        } else {
            stopRecording();
        }
    }

    private void onClickRecPlay() {
        if (!mRecReady) {
            HKLog.warn(TAG, "onClickRecPlay but mRecReady is false.");
            return;
        }

        // Starts the background at the current slider volume. A second press while it plays stops
        // it and returns to INIT.
        if (mStatus != Status.PLAY_FB) {
            mMixingCenter.playBackgroundAudio((float)mRecVolume.getProgress() / 100.0f);
            updataUI(Status.PLAY_FB);
        } else {
            mMixingCenter.stopAllAudio();
            updataUI(Status.INIT);
        }
    }

    /**
     * Stops playback and the preview loop before leaving for the song picker.
     */
    private void onClickMusicTitle() {
        mMixingCenter.stopAllAudio();
        mIsStopUpdateMixTime = true;
        openSelectMusic();
    }

    private void onClickMusicPlay() {
        if (!mMusicReady) {
            HKLog.warn(TAG, "onClickMusicPlay but mMusicReady is false.");
            return;
        }

        // Same toggle as onClickRecPlay, but for the foreground song and the music slider.
        if (mStatus != Status.PLAY_MUSIC) {
            mMixingCenter.playForegroundAudio((float)mMusicVolume.getProgress() / 100.0f);
            updataUI(Status.PLAY_MUSIC);
        } else {
            mMixingCenter.stopAllAudio();
            updataUI(Status.INIT);
        }
    }

    // 混音 试听(0)/保存(1)
    private void onClickMixMusicView(final int action) {
        // Neither preview nor save can run unless both materials have been accepted by the mixing
        // center.
        if (!mMusicReady || !mRecReady) {
            HKLog.warn(TAG, "onClickMixMusicView but mMusicReady/mRecReady is/are false.");
            return;
        }

        // Preview toggles: starting mixes the foreground at the music volume and the background at
        // the recording volume, and pressing again stops everything.
        if (action == HKMixMusicView.PRECLICKED) {
            if (mStatus != Status.PRE_LISTEN) {
                mMixingCenter.playMixAudio(
                        (float)mMusicVolume.getProgress() / 100.0f, 
                        (float)mRecVolume.getProgress() / 100.0f);
                updataUI(Status.PRE_LISTEN);

                // Removing any pending tick before posting keeps a single progress loop running
                // when preview is restarted, and the count starts again from 0.
                mMixTimeCount = 0;
                mHandler.removeCallbacks(mUpdateMixTime);
                mHandler.post(mUpdateMixTime);
            } else {
                mMixingCenter.stopAllAudio();
                updataUI(Status.INIT);
            }
        } else if (action == HKMixMusicView.MIXCLICKED) {
            // Saving needs writable external storage with some free space. Otherwise the SD-card
            // dialog is shown and nothing is written.
            if (!HKCommonUtils.isExternalStorageWriteable() 
                    || HKCommonUtils.getSDcardAvailaleSize() == 0) {
                HKLog.warn(TAG, "sdcard is not exist or can't read");
                showLoseSDcardDialog();
                return;
            }

            // Stops the preview progress loop before the save begins.
            mIsStopUpdateMixTime = true;

            // mix filename
            String pathName = HKCommonUtils.getAudioPath() + File.separator;
            if (mIsMaMaMode) {
                pathName += getString(R.string.mix_save_name_pre2);
            } else {
                pathName += getString(R.string.mix_save_name_pre1);
            }
            // The file name is the audio directory plus a mode prefix and a time string, ending in
            // ".wav".
            pathName += HKCommonUtils.getTimeString(0, null) + ".wav";

            // A false return means the save did not start, so the screen goes back to INIT. On
            // true, the wait dialog stays up until mixingDone or mixingError.
            if (!mMixingCenter.saveMixAudio(pathName, 
                    (float)mMusicVolume.getProgress() / 100.0f, 
                    (float)mRecVolume.getProgress() / 100.0f)) {
                Toast.makeText(mContext, R.string.mix_mix_failed, Toast.LENGTH_SHORT).show();
                updataUI(Status.INIT);
            } else {
                showWaitDialog();
            }
        }
    }

    /**
     * Runs the pre-recording checks in order: activation, then headset, then the optional how-to
     * tip, then preStartRecording. The tip's buttons call back in with false, so the checks run
     * again before recording starts.
     */
    private void prepreStartRecording(boolean isnotifyUse) {
        mMixingCenter.stopAllAudio();
        // Stops playback and resets the screen before any dialog appears.
        updataUI(Status.INIT);

        if (!HKConfig.getActivation()) {
            new AlertDialog.Builder(mContext)
            .setMessage(R.string.mix_tip1)
            .setPositiveButton(R.string.global_activation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, HKActivationActivity.class);
                    startActivity(intent);
                }
            })
            .setNegativeButton(R.string.global_cancel, null)
            .show();
            return;
        }

        // mDeviceReady is only true after a headset-with-microphone plug-in broadcast.
        if (!mDeviceReady) {
            new AlertDialog.Builder(mContext)
            .setMessage(R.string.mix_tip2)
            .setNegativeButton(R.string.global_ok, null)
            .show();                
        } else {
            if (isnotifyUse) {
                new AlertDialog.Builder(mContext)
                .setMessage(R.string.mix_tip3)
                .setPositiveButton(R.string.global_no_remind, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HKConfig.setNoNotifyHowUseFlag(true);
                        prepreStartRecording(false);
                    }
                })
                .setNegativeButton(R.string.global_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prepreStartRecording(false);
                    }
                })
                .show();
                
            } else {
                preStartRecording();
            }
        }
    }
    
    /**
     * 准备录音(检查SDcard后进入录音状态)
     */
    private void preStartRecording() {
        // Writing does not start here. This only enters REC so heart-rate events are accepted, and
        // doRevBpmEvent starts the file once a stable reading arrives.
        HKLog.trace(TAG, "preStartRecording");

        if (!HKCommonUtils.isExternalStorageWriteable()
                || HKCommonUtils.getSDcardAvailaleSize() == 0) {
            HKLog.warn(TAG, "sdcard is not exist or can't read");
            showLoseSDcardDialog();
            return;
        }

        // Cleared so the 60-second notice only appears for a take that actually hit the limit.
        mNotifyRecDid = false;
        updataUI(Status.REC);
    }

    /**
     * 开始录音
     */
    private void startRecording() {
        // Called from doRevBpmEvent on the first stable non-zero heart rate. A failed start shows
        // the SD-card dialog and returns to INIT; a successful start launches the per-second
        // timer.
        HKLog.trace(TAG, "startRecording");
        boolean isErr = false;
        if (mRecordingProcess == null) {
            HKLog.error(TAG, "startRecording | mRecordingProcess is null!");
            isErr = true;
        }

        // start writefile(recording)
        if (!mRecordingProcess.startWriteFile()) {
            showLoseSDcardDialog();
            isErr = true;
        }

        // The lists are emptied so the saved heart-rate data covers only this take.
        mFrequenceList.clear();
        mFreqTimeList.clear();
        if (isErr) {
            updataUI(Status.INIT);
        } else {
            mIsStopUpdateAudioTime = false;
            mHandler.post(mUpdateAudioTime);
        }
    }
    /**
     * 结束录音
     */
    private void stopRecording() {
        // Reached from the stop button or from mUpdateAudioTime at 60 seconds.
        if (mRecordingProcess == null) {
            HKLog.error(TAG, "stopRecording | mRecordingProcess is null!");
            updataUI(Status.INIT);
            return;
        }
        // Stop was pressed before a stable heart rate started the file. There is nothing to keep,
        // so a tip is shown and the screen returns to INIT.
        if (!mRecordingProcess.getWriteFileFlag()) {
            new AlertDialog.Builder(mContext)
            .setMessage(R.string.mix_tip4)
            .setNegativeButton(R.string.global_ok, null)
            .show();
            updataUI(Status.INIT);
            return;
        }

        // The timer is cancelled first so it cannot call stopRecording a second time.
        mHandler.removeCallbacks(mUpdateAudioTime);
        mIsStopUpdateAudioTime = true;

        // 停止写录音文件(录音录到60秒后会自动结束)
        mRecordingProcess.stopWriteFile();

        // These values are read into finals now, before the recorder is restarted, because the
        // background task uses them later.
        final long recordTime = mRecordingProcess.getWriteFileStartTime();
        final int avgHeartRate = getAverageFrequence();
        final long durationTime = mRecordingProcess.getWriteFileTimeLen();
        final String beatValue = getFrequence();
        final String beatTime = getBeatTimeArray();
        final String pcmPath = mRecordingProcess.getWriteFile().getAbsolutePath();

        // The screen returns to INIT before the recorder restarts for the next take. The
        // background task's listener redraws it again with the new mRecReady.
        updataUI(Status.INIT);

        // 录音结束后，再次启动 AudioRecord
        mRecordingProcess.startAudioRecord(true);

        // 此处提示正在处理(格式转换放在后台处理)
        new HKRunAsyncWithDialog(mContext, R.string.global_tip_waitting, new Runnable() {
            @Override
            public void run() {
                // pcm to wav
                String wavPath = pcmPath.replace(".pcm", ".wav");
                // The wav path swaps ".pcm" for ".wav" in the same directory, e.g. "a.pcm" becomes
                // "a.wav". The pcm file is deleted whether or not conversion succeeded.
                boolean converted = HKAudioConverter.pcmToWav(pcmPath, wavPath);
                HKCommonUtils.deleteFile(pcmPath);

                mRecRecordData = new HKRecordData();
                // Only mama mode can reach recording, so the background record is always of the
                // mama type.
                mRecRecordData.setType(HKRecording.TYPE_MAMA);
                mRecRecordData.setAvgHeartRate(avgHeartRate);
                mRecRecordData.setRecordTime(recordTime);
                mRecRecordData.setDurationTime(durationTime);
                mRecRecordData.setBeatValue(beatValue);
                mRecRecordData.setBeatTime(beatTime);
                mRecRecordData.setPath1(wavPath);

                // 设置混音的录音素材(录音完成就可以立刻直接混音了，赞!) A failed conversion leaves no usable
                // recording.
                mRecReady = converted
                        && HKMixingActivity.this.mMixingCenter.setBackgroundPath(mRecRecordData.getPath1());
            }
        }, new HKRunAsyncWithDialog.OnRunAsyncWithDialogListener() {
            @Override
            public void onRunAsyncWithDialogDone() {
                updataUI(Status.INIT);
                // mNotifyRecDid was set by mUpdateAudioTime when the take reached the limit.
                if (mNotifyRecDid) {
                    mNotifyRecDid = false;
                    new AlertDialog.Builder(mContext)
                        .setMessage(R.string.mix_tip7)
                        .setPositiveButton(R.string.global_ok, null)
                        .show();
                }
            }
        }).run();
    }

    /**
     * Once a second, shows the time since writing began. At 60000 ms or more it clamps the display
     * to 01:00, flags the notice and stops the take, e.g. a tick at 60.2 s shows "01:00".
     */
    private Runnable mUpdateAudioTime = new Runnable() {
        public void run() {
            if (mRecordingProcess == null) {
                HKLog.error(TAG, "mUpdateAudioTime | mRecordingProcess is null!");
                return;
            }
            // Removing callbacks here drops any tick still queued after stopRecording.
            if (mIsStopUpdateAudioTime) {
                mHandler.removeCallbacks(mUpdateAudioTime);
            } else {
                boolean isStop = false;
                long timeLen = System.currentTimeMillis() - mRecordingProcess.getWriteFileStartTime();
                if (timeLen >= MAX_REC_TIME * 1000) {
                    timeLen = MAX_REC_TIME * 1000;
                    isStop = true;
                    mNotifyRecDid = true;
                }
                mRecTime.setText(getAudioTimeText(timeLen));
                if (isStop) {
                    stopRecording();
                } else {
                    mHandler.postDelayed(mUpdateAudioTime, 1000);
                }
            }
        }
    };

    // 试听时每秒刷新混音进度
    private Runnable mUpdateMixTime = new Runnable() {
        // Shows 0, 1, 2 … seconds and stops once the count passes the song length. For a 185 s
        // song it shows 0 through 185, then stops at count 186.
        public void run() {
            // The stop flag also resets the count, so a new preview starts from zero.
            if (mIsStopUpdateMixTime) {
                mMixTimeCount = 0;
                mHandler.removeCallbacks(mUpdateMixTime);
            } else if (mMixTimeCount > mSelectMusicDuration / 1000) {
                mHandler.removeCallbacks(mUpdateMixTime);
            } else {
                mMixTimeStart.setText(getAudioTimeText(mMixTimeCount * 1000));
                mMixTimeBar.setProgress(mMixTimeCount);
                mHandler.postDelayed(mUpdateMixTime, 1000);
                mMixTimeCount++;
            }
        }
    };

    /**
     * Averages only non-zero entries with integer division, since unstable readings were stored as
     * 0. For example, [0,120,130,0,125] gives 375/3 = 125; an empty or all-zero list gives 0.
     */
    private int getAverageFrequence() {
        int avg = 0;
        if (mFrequenceList.size() != 0) {
            int sum = 0;
            int count = 0;
            for (long l : mFrequenceList) {
                if (l != 0) {
                    sum += l;
                    count++;
                }
            }
            avg = count == 0 ? 0 : sum / count;
        }
        return avg;
    }

    private String getFrequence() {
        return longArrayToString(mFrequenceList);
    }

    /**
     * The last entry is overwritten with the total written length in seconds, so the final
     * interval ends at the end of the file. For example, [0.5,1.5,2.4] with 3200 ms becomes
     * [0.5,1.5,3.2]. The list is changed in place.
     */
    private String getBeatTimeArray() {
        if (mRecordingProcess == null) {
            HKLog.error(TAG, "getBeatTimeArray | mRecordingProcess is null!");
            return null;
        }

        // 修正最后一个频率的时间区间
        if (mFreqTimeList != null && mFreqTimeList.size() > 0) {
            mFreqTimeList.set(mFreqTimeList.size() - 1, 
                    (float)mRecordingProcess.getWriteFileTimeLen() / 1000.0f);
        }
        return floatArrayToString(mFreqTimeList);
    }

    /**
     * Joins values with commas, e.g. [120,0,125] gives "120,0,125". An empty or null list gives
     * "".
     */
    private String longArrayToString(ArrayList<Long> array) {
        String tmp = "";
        if (array == null) {
            return tmp;
        }
        for (long s : array) {
            if (TextUtils.isEmpty(tmp)) {
                tmp = String.valueOf(s);
            } else {
                tmp += "," + String.valueOf(s);
            }
        }
        return tmp;
    }

    /**
     * Same join for floats, e.g. [0.5,1.5] gives "0.5,1.5".
     */
    private String floatArrayToString(ArrayList<Float> array) {
        String tmp = "";
        if (array == null) {
            return tmp;
        }
        for (float s : array) {
            if (TextUtils.isEmpty(tmp)) {
                tmp = String.valueOf(s);
            } else {
                tmp += "," + String.valueOf(s);
            }
        }
        return tmp;
    }

    /**
     * May arrive off the main thread, so the reading is packed into a Message for mHandler. The
     * time is stamped on arrival, so intervals reflect when the event came, not when it was
     * handled.
     */
    @Override
    public void onRevBpmEvent(boolean stable, int bpm) {
        // 妈妈模式且耳机插入状态下录音模式才接受心率，并同步刷新界面
        if (mIsMaMaMode && mDeviceReady && mStatus == Status.REC) {
            Message msg = Message.obtain();
            msg.what = HANDLE_BPM;
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_BPM_DATA, bpm);
            bundle.putBoolean(KEY_BPM_STABLE, stable);
            bundle.putLong(KEY_BPM_TIME, System.currentTimeMillis());
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onJumpEvent() {
    }

    @Override
    public void onRevWaveFormDataEvent(float[] data, boolean[] tag) {
    }

    @Override
    public void onSDCardFullEvent() {
        // 暂不处理
        if (mIsMaMaMode && mDeviceReady && mStatus != Status.REC) {
        }
    }

    /**
     * mHandler acts on HANDLE_BPM and the two headset codes; other values fall to its default
     * branch.
     */
    public final static int HANDLE_BPM = 0;
    public final static int HANDLE_JUMP = 1;
    public final static int HANDLE_WAVE = 2;
    public final static int HANDLE_SDCARD_FULL = 3;
    public final static String KEY_BPM_DATA = "bpm_data";
    public final static String KEY_BPM_STABLE = "bpm_stable";
    public final static String KEY_BPM_TIME = "bpm_time";

    /**
     * Re-checks the conditions, since mode, headset or status may have changed while the message
     * waited. While the file is being written, each event adds a heart rate (0 if unstable) and a
     * time, e.g. an event 2350 ms after the start stores 2.35.
     */
    private void doRevBpmEvent(Bundle bundle) {
        // 妈妈模式且耳机插入状态下录音模式才接受心率，并同步刷新界面
        if (mIsMaMaMode && mDeviceReady && mStatus == Status.REC) {
            if (mRecordingProcess != null) {
                int bpmData = bundle.getInt(KEY_BPM_DATA);
                boolean bpmStable = bundle.getBoolean(KEY_BPM_STABLE);
                long bpmTime = bundle.getLong(KEY_BPM_TIME);
                if (bpmStable) {
                    // 只有稳定记录频率，未稳定的频率全当作0
                    if (mRecordingProcess.getWriteFileFlag()) {
                        mFrequenceList.add((long) bpmData);
                    }
                } else {
                    if (mRecordingProcess.getWriteFileFlag()) {
                        mFrequenceList.add(0L);
                    }
                }

                // 时间区间记录,时间从录音起始时刻开始，精确到毫秒
                if (mRecordingProcess.getWriteFileFlag()) {
                    mFreqTimeList.add((float) (bpmTime - mRecordingProcess.getWriteFileStartTime()) / 1000.0f);
                }
                // The first stable non-zero reading while not yet writing starts the take. That
                // triggering event is not stored, because the lists are cleared in startRecording.
                if (bpmData != 0 && bpmStable) {
                    // 心率稳定后开始录音
                    if (!mRecordingProcess.getWriteFileFlag()) {
                        startRecording();
                    }
                }
            }
        }
    }

    /**
     * 处理耳机拔出事件
     */
    private void doHeadsetPlugOut() {
        // The flag is cleared first so queued heart-rate messages are ignored. The partial take is
        // deleted, and mUpdateAudioTime stops on its next tick when it finds the recorder null.
        mDeviceReady = false;
        if (mRecordingProcess == null) {
            HKLog.trace(TAG, "Audio device does not start, ignore.");
            return;
        }
        
        // 删除正在录音文件
        File writeFile = mRecordingProcess.getWriteFile();
        if (writeFile != null && writeFile.exists()) {
            HKLog.warn(TAG, "dHeadsetPlugOut, del recordingfile");
            writeFile.delete();
        }
        mRecordingProcess.stopAudioRecord();
        mRecordingProcess.destoryAudioRecord();
        mRecordingProcess = null;

        // 更新UI状态显示
        if (mStatus == Status.REC) {
            updataUI(Status.INIT);
        }
    }
    /**
     * 处理耳机插入事件
     */
    private void doHeadsetPlugIn() {
        // Replaces any existing recorder with a fresh one that reports to this activity and starts
        // capturing audio. File writing still waits for startRecording.
        mDeviceReady = true;
        if (mRecordingProcess != null) {
            HKLog.error(TAG, "mRecordingProcess is not null, destoryAudioRecord!");
            mRecordingProcess.stopAudioRecord();
            mRecordingProcess.destoryAudioRecord();
            mRecordingProcess = null;
        }
        mRecordingProcess = new HKRecordingProcess(mContext, 0);
        mRecordingProcess.setOnRecordingProcessListener(this);
        mRecordingProcess.startAudioRecord(true);
    }

    public final static int HANDLE_HEADSET_PLUG_OUT = 4;
    public final static int HANDLE_HEADSET_PLUG_IN = 5;

    /**
     * Created on the main thread, so headset and heart-rate events are handled one at a time, in
     * order, alongside UI work.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case HANDLE_BPM:
                doRevBpmEvent(msg.getData());
                break;

            case HANDLE_HEADSET_PLUG_OUT:
                // 处理耳机拔出事件
                doHeadsetPlugOut();
                break;

            case HANDLE_HEADSET_PLUG_IN:
                // 处理耳机插入事件
                doHeadsetPlugIn();
                break;

            default:
                break;
            }
        }
    };

    /**
     * 耳机状态改变广播接收器
     */
    private class HkHeadsetStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                HKLog.trace(TAG, "headsetReceiver state=" + intent.getIntExtra("state", 0)
                        + ", mic=" + intent.getIntExtra("microphone", 0)
                        + ", name=" + intent.getStringExtra("name"));
                // Only state 1 with a microphone counts as plugged in. Any other state with a
                // state extra, including headphones without a microphone, is treated as unplugged.
                if (intent.getIntExtra("state", 0) == 1
                        && intent.getIntExtra("microphone", 0) == 1) {
                    // 插入
                    mHandler.sendEmptyMessage(HANDLE_HEADSET_PLUG_IN);
                } else {
                    // 拔出
                    mHandler.sendEmptyMessage(HANDLE_HEADSET_PLUG_OUT);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current selections untouched.
        if (resultCode != RESULT_OK) {
            HKLog.error(TAG, "resultCode err.");
            return;
        }

        if (data == null) {
            HKLog.error(TAG, "onActivityResult, data is null");
            Toast.makeText(mContext, R.string.mix_invalid_data, Toast.LENGTH_SHORT).show();
            return;
        }

        if (requestCode == REQ_CODE_SELECT_REC) {
            // The ready flag and the data are cleared before parsing, so a bad pick leaves the
            // recording unusable rather than stale.
            mRecReady = false;
            mRecRecordData = null;

            // Only the first row of the returned URI is read into a record.
            Uri uri = data.getData();
            Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                mRecRecordData = HKRecordData.getRecordDataViaCursor(cursor);
            }
            if (cursor!=null) {
                cursor.close();
            }
            // The recording is ready only if a row was read and the mixing center accepts its file
            // path.
            if (mRecRecordData != null) {
                // 设置混音的录音素材
                mRecReady = mMixingCenter.setBackgroundPath(mRecRecordData.getPath1());
            }
            if (!mRecReady) {
                Toast.makeText(mContext, R.string.mix_invalid_data, Toast.LENGTH_SHORT).show();
            }

            updataUI(Status.INIT);

        } else if (requestCode == REQ_CODE_SELECT_MUSIC) {
            // The previous song is dropped before parsing, so a failed pick leaves no foreground
            // selected.
            mMusicReady = false;
            mIsDelMp3ToWavFile = false;
            // The ringtone-picker extra is preferred, and the plain data URI is used when it is
            // absent.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri == null) {
                uri = data.getData();
            }
            if (uri == null) {
                HKLog.error(TAG, "choose audio failed, uri is null");
                Toast.makeText(mContext, R.string.mix_invalid_data, Toast.LENGTH_SHORT).show();
                return;
            }

            String audioPath = "";
            String audioName = "";
            String scheme = uri.getScheme();
            // A file URI gives the path directly and leaves the name empty for the fallback below.
            // Other URIs are queried for the media DATA path and TITLE.
            if (scheme.equals("file")) {
                audioPath = uri.getPath();
            } else {
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        audioPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                        audioName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    } catch (Exception e) {
                        HKLog.printExceptionStackTrace(e);
                    }
                }
                if (cursor!=null) {
                    cursor.close();
                }
            }
            // The song must resolve to an existing file on disk before any conversion or mixing.
            if (TextUtils.isEmpty(audioPath)|| !HKCommonUtils.isFileExist(audioPath)) {
                Toast.makeText(mContext, R.string.mix_invalid_data, Toast.LENGTH_SHORT).show();
                return;
            }

            // 获取音频时长
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The duration is read from the URI in milliseconds. On an exception it becomes 0, and
            // release runs in finally either way.
            try {
                retriever.setDataSource(mContext, uri);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    mSelectMusicDuration = Long.parseLong(duration);
                }
            } catch (Exception e) {
                HKLog.error(TAG, "MediaMetadataRetriever failed to get duration for " + uri.getPath());
                mSelectMusicDuration = 0;
            } finally {
                try { retriever.release(); } catch (IOException e) { HKLog.error(TAG, "release failed"); }
            }

            if (TextUtils.isEmpty(audioName)) {
                // Without a media title, the file name minus its extension is used, e.g.
                // "/sdcard/music/song.mp3" gives "song"; a name without one is used whole.
                int nameStart = audioPath.lastIndexOf(File.separator) + 1;
                int nameEnd = audioPath.lastIndexOf(".");
                // The nameEnd check also covers a dot only in a directory, e.g. "/a.b/song" gives
                // nameEnd 2 and nameStart 5, so the result is "song".
                mSelectMusicName = audioPath.substring(nameStart, nameEnd < nameStart ? audioPath.length() : nameEnd);
            } else {
                mSelectMusicName = audioName;
            }

            // A wav is handed to the mixing center as is. An mp3 is converted first, and any other
            // suffix is rejected with a format toast.
            if (HKCommonUtils.checkStringSuffix(audioPath, ".wav", true)) {
                // 设置混音的音乐素材
                mMusicReady = mMixingCenter.setForegroundPath(audioPath);
                if (!mMusicReady) {
                    Toast.makeText(mContext, R.string.mix_invalid_data, Toast.LENGTH_SHORT).show();
                }
                updataUI(Status.INIT);

            } else if (HKCommonUtils.checkStringSuffix(audioPath, ".mp3", true)) {

                // mp3 convert to wav format
                final String srcPath = audioPath;
                // The converted copy is named after the song in the audio directory, so picking
                // the same song again writes to the same path. Separators in the title become "_"
                // so the copy stays in that directory.
                final String dstPath = HKCommonUtils.getAudioPath() + File.separator
                        + mSelectMusicName.replace(File.separator, "_") + ".wav";
                // The conversion runs under a waiting dialog. The listener then registers the copy
                // and refreshes the screen.
                new HKRunAsyncWithDialog(mContext, R.string.global_tip_waitting, new Runnable() {
                    @Override
                    public void run() {
                        // A failed conversion deletes any partial output, so a later pick of the
                        // same song does not find it.
                        mMusicReady = HKAudioConverter.mp3ToWav(srcPath, dstPath);
                        if (!mMusicReady) {
                            HKCommonUtils.deleteFile(dstPath);
                        }
                    }
                }, new HKRunAsyncWithDialog.OnRunAsyncWithDialogListener() {
                    @Override
                    public void onRunAsyncWithDialogDone() {
                        if (!mMusicReady) {
                            Toast.makeText(mContext, R.string.mix_invalid_data, Toast.LENGTH_SHORT).show();
                        } else {
                            // 设置混音的音乐素材
                            mMusicReady = mMixingCenter.setForegroundPath(dstPath);
                            // If the mixing center rejects the converted copy, the copy is deleted
                            // and the song stays unselected.
                            if (!mMusicReady) {
                                HKCommonUtils.deleteFile(dstPath);
                                Toast.makeText(mContext, R.string.mix_invalid_data, Toast.LENGTH_SHORT).show();
                            } else {
                                // Marks the copy for deletion after a successful save.
                                mIsDelMp3ToWavFile = true;
                            }
                        }
                        updataUI(Status.INIT);
                    }
                }).run();

            } else {
                // 提示不支持的音频格式
                Toast.makeText(mContext, R.string.mix_invalid_format, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
