/*
 * Runs the home screen and the heartbeat-recording screen in one activity, switching between two
 * panels according to a recording state. A headset broadcast, relayed through the main-thread
 * handler, creates or destroys an HKRecordingProcess. That process reports beats, waveforms and a
 * full card through listener callbacks, which become handler messages so that doRevBpmEvent and
 * the other do* methods run on the main thread. doRevBpmEvent moves the state from searching, to
 * found, to recording, and starts file writing on the first stable beat after the record button is
 * pressed. Stopping converts the PCM file to WAV, stores rows through the content resolver and
 * opens the play screen, while onPause stores an unfinished recording and posts a notification
 * instead.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.Utils.HKRunAsyncWithDialog;
import com.dalvotro.Utils.HKTimer;
import com.dalvotro.Utils.HKUmengUpdateAgent;
import com.dalvotro.analysis.HKAudioConverter;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpParameters;
import com.dalvotro.net.HKHttpRequestListener;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKNewsApi;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.recorder.HKRecordingProcess;
import com.dalvotro.updown.HKDataInfo;
import com.dalvotro.updown.HKUserInfo;
import com.dalvotro.view.HKRecordWaveView;
import com.dalvotro.view.HKTagView;
import com.dalvotro.view.ResideMenu;
import com.dalvotro.view.ResideMenuItem;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HKMainActivity extends Activity implements HKHttpRequestListener,
        HKRecordingProcess.OnRecordingProcessListener {
    private static String TAG = "HKMainActivity";

    private Context mContext;

    /**
     * Set by the first back press and cleared 2000 ms later by mExitRunnable; a second back press
     * while it is still true finishes the activity.
     */
    private boolean mIsExit = false;
    private Runnable mExitRunnable = new Runnable() {
        @Override
        public void run() {
            mIsExit = false;
        }
    };

    /**
     * Recording states kept in mRecCurrentState; updateUI maps each of them to one case* method.
     * The field starts at 0, so a fresh activity begins in STATE_NO_DEVICE until a headset with a
     * microphone is reported.
     */
    public static final int STATE_NO_DEVICE = 0;
    public static final int STATE_RREPARE = 1;
    public static final int STATE_NOT_FOUND_FQ_PRE = 2;
    public static final int STATE_NOT_FOUND_FQ = 3;
    public static final int STATE_FOUND_FQ = 4;
    public static final int STATE_RECORDING = 5;
    public static final int STATE_STOP = 6;

    /**
     * Message codes for mHandler; the listener callbacks and the headset receiver send these so
     * the matching do* method runs on the thread that owns mHandler. HANDLE_JUMP is accepted but
     * does nothing.
     */
    public static final int HANDLE_BPM = 0;
    public static final int HANDLE_JUMP = 1;
    public static final int HANDLE_WAVE = 2;
    public static final int HANDLE_SDCARD_FULL = 3;
    public static final int HANDLE_HEADSET_PLUG_OUT = 4;
    public static final int HANDLE_HEADSET_PLUG_IN = 5;

    /**
     * Bundle keys that carry one beat reading or one waveform frame from a listener callback to
     * the handler.
     */
    public static final String KEY_BPM_DATA = "bpm_data";
    public static final String KEY_BPM_STABLE = "bpm_stable";
    public static final String KEY_BPM_TIME = "bpm_time";
    public static final String KEY_WAVE_DATA = "wave_data";
    public static final String KEY_TAG_DATA = "tag_data";

    /**
     * Limits counted in beat events, not in time: COUNT_FIND_BEAT misses outside recording force
     * the not-found view, COUNT_NO_SIGNAL misses in a row stop a recording, and
     * COUNT_MAX_RECORDING events written to file stop it too.
     */
    public static final int COUNT_AUDIO_TIP = 30;
    public static final int COUNT_FIND_BEAT = 10;
    public static final int COUNT_NO_SIGNAL = 360;
    public static final int COUNT_MAX_RECORDING = 3600;

    private LinearLayout mMainLinearLayout;
    private RelativeLayout mMainActiveNumRL;
    private TextView mMainActiveNumTV;
    private Button mMainNewsTagBtn;

    /**
     * Created in onCreate as a bright-screen lock, acquired in every onResume and released in
     * onPause, so the screen stays lit while this activity is in front.
     */
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;

    private HkHeadsetStateBroadcastReceiver mHeadsetStateReceiver;
    /**
     * The headset plug action is a sticky broadcast, so each registration in onResume delivers the
     * current headset state at once, which rebuilds the recording process.
     */
    private final String INTENT_HANDSET_PLUGIN = "android.intent.action.HEADSET_PLUG";

    /**
     * Speakerphone state read in onCreate; setAudioNormal restores it when no wired headset is on.
     */
    private boolean mIsDefaultSpeakerOn;

    private LinearLayout mRecLinearLayout;
    private TextView mRecTitleTV;
    private Button mRecMoreBtn;
    private TextView mRecTipTV;
    private RelativeLayout mRecTopRL;
    private Button mRecFindBtn;
    private LinearLayout mRecTopLL;
    private TextView mRecFQNumTV;
    private TextView mRecAudioTimeTV;
    private TextView mRecTimeTV;
    private HKRecordWaveView mRecWaveView;
    private ImageView mRecTopTipIV;
    private Button mRecTagBtn;
    private HKTagView mRecTagView;
    private Button mRecBtn;

    /**
     * True after a stable beat was seen outside recording; while it stays true, misses below
     * COUNT_FIND_BEAT show STATE_NOT_FOUND_FQ_PRE instead of STATE_NOT_FOUND_FQ.
     */
    private boolean mRecIsdelayChange;

    /**
     * Mirrors whether the reside menu is open, kept in step by its menu listener;
     * dispatchTouchEvent, exit and some buttons read it.
     */
    private boolean mRecIsOpen;
    private ResideMenu mRecResideMenu;
    private ResideMenuItem mRecAppsItem;
    private ResideMenuItem mRecHistoryItem;
    private ResideMenuItem mRecNewsItem;
    private ResideMenuItem mRecSettingsItem;
    private ResideMenuItem mRecBuyItem;

    /**
     * Null while no headset with a microphone is attached; created in doHeadsetPlugIn, and
     * destroyed and nulled in doHeadsetPlugOut and onPause.
     */
    private HKRecordingProcess mRecProcess;
    private Uri mRecUri;
    /**
     * True only from a successful startWriteFile until a stop path stores the file. That path
     * clears it before saving, so a second stop returns 0 and nothing is stored twice.
     */
    private boolean mRecIsNeedStore;
    private int mRecNoSignalCount;
    private int mRecCount;
    private int mRecFindBeatCount;
    private int mRecCurrentState;
    /**
     * Parallel lists filled in doRevBpmEvent while the file is written: one beat value (0 for an
     * unstable reading) and one offset in seconds per event. Tag offsets in seconds are kept
     * separately, and startRecording clears all three.
     */
    private ArrayList<Long> mRecFrequenceList = new ArrayList<Long>();
    private ArrayList<Float> mRecFreqTimeList = new ArrayList<Float>();
    private ArrayList<Float> mRecTagTimeList = new ArrayList<Float>();

    // screen sliding
    int startX, startY, endX, endY;

    /**
     * Created with no looper argument while the activity is constructed on the main thread, so
     * every message is handled there; this is what lets the recording callbacks update views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLE_BPM:
                    doRevBpmEvent(msg.getData());
                    break;
                case HANDLE_JUMP:
                    break;
                case HANDLE_WAVE:
                    doRevWaveFormDataEvent(msg.getData());
                    break;
                case HANDLE_SDCARD_FULL:
                    doSDCardFullEvent();
                    break;
                case HANDLE_HEADSET_PLUG_OUT:
                    doHeadsetPlugOut();
                    break;
                case HANDLE_HEADSET_PLUG_IN:
                    doHeadsetPlugIn();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Shows the elapsed write time as minutes and seconds and re-posts itself every 1000 ms until
     * caseNoDevice or caseStop removes it. For 125,900 ms elapsed, the integer division gives 125
     * s, formatted as "02" and "05".
     */
    private Runnable mRecUpdateAudioTime = new Runnable() {
        DecimalFormat df = new DecimalFormat("00");

        @Override
        public void run() {
            if (mRecProcess == null) {
                HKLog.error(TAG, "mUpdateAudioTime | mRecordingProcess is null!");
                return;
            }

            long time = Math.round((System.currentTimeMillis() - mRecProcess
                    .getWriteFileStartTime()) / 1000);
            String s = String.format(getString(R.string.global_audio_time_format), df.format(time
                    / 60), df.format(time % 60));
            mRecAudioTimeTV.setText(s);

            mHandler.postDelayed(mRecUpdateAudioTime, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.main_v5_layout);
        HKLog.trace(TAG, "Enter the main activity page");
        mContext = this;

        initMainUI();
        initRecUi();

        checkUpdate();

        // Timer 0 is cancelled while this activity exists and is set again in onDestroy with the
        // configured remind time.
        HKApplication.clearRemindNotify();
        HKTimer.killTimer(0);

        // Captured before any audio mode change, so setAudioNormal can put the speaker setting
        // back.
        AudioManager am = (AudioManager) mContext.getSystemService(Service.AUDIO_SERVICE);
        mIsDefaultSpeakerOn = am.isSpeakerphoneOn();

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // ON_AFTER_RELEASE keeps the screen on for a short time after the lock is released.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE, TAG);

        HKUserInfo.getInstance().upload(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // analytics session
        MobclickAgent.onResume(this);

        // Unregistering first keeps at most one receiver registered; registration then delivers
        // the sticky headset state, which posts a plug-in or plug-out message.
        unregisterBroadcastReceiver();
        registerBroadcastReceiver();

        mWakeLock.acquire();

        // Each return to the screen gives the beat search a fresh COUNT_FIND_BEAT budget.
        mRecFindBeatCount = 0;

        if (HKConfig.getAdultMode()) {
            mRecTitleTV.setText(R.string.record_title_adult);
        } else {
            mRecTitleTV.setText(R.string.record_title);
        }
        mRecAudioTimeTV.setText("00:00");
        updateRecFQNum(0);

        // Without activation the home panel is drawn, whatever the stored state is.
        if (HKConfig.getActivation()) {
            updateUI(getRecCurrentState());
        } else {
            updateUI(STATE_NO_DEVICE);
        }

        // The badge stays hidden until the unread-news response reports a positive number.
        mMainNewsTagBtn.setVisibility(View.GONE);
        getInfoStatistics();
        getUnreadNewsCount();

        // The sample is created once; the flag is cleared right after, so later resumes skip it.
        if (HKConfig.getNeedCreateSample()) {
            HKLog.trace(TAG, "need create sample");
            HKCommonUtils.addSample(mContext);
            HKConfig.setNeedCreateSample(false);
        }

        HKCommonUtils.copyRawMusic(mContext);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // analytics session
        MobclickAgent.onPause(this);

        unregisterBroadcastReceiver();

        if (mWakeLock != null) {
            mWakeLock.release();
        }

        // Leaving the screen restores normal audio routing before the recorder is stopped.
        setAudioNormal();

        if (mRecProcess != null) {
            // A recording whose file is being written is stored here rather than through
            // stopRecording: conversion and database insert run synchronously, and a notification
            // replaces opening the play screen.
            if (mRecIsNeedStore) {
                MobclickAgent.onEvent(mContext, "rec_recording_home");
                mRecIsNeedStore = false;

                // The state is set first, so the home panel returns and the time updater is
                // removed before the file is closed.
                setRecCurrentState(STATE_NO_DEVICE);

                mRecProcess.stopWriteFile();

                // Converted to WAV here as well, as the normal stop path does, so only the WAV is
                // stored and kept; a failed conversion keeps the PCM, which the play screen converts.
                File pcmFile = mRecProcess.getWriteFile();
                // String.replace changes every ".pcm" in the path, so "/rec/a.pcm" becomes
                // "/rec/a.wav".
                File wavFile = new File(pcmFile.getAbsolutePath().replace(".pcm", ".wav"));
                boolean converted = HKAudioConverter.pcmToWav(pcmFile, wavFile, HKRecordingProcess.SAMPLERATE_IN_HZ, 1, 16);
                if (converted) {
                    pcmFile.delete();
                }
                mRecUri = addToMediaDB(converted ? wavFile : pcmFile,
                        mRecProcess.getWriteFileTimeLen());
                showStoreNotification(mRecUri);
            } else {
                // No file was being written, so only audio reading is stopped.
                mRecProcess.stopAudioRecord();
            }

            // stop read audio data
            mRecProcess.destoryAudioRecord();
            // Nulling makes doRevBpmEvent ignore beat messages still in the queue; the sticky
            // broadcast on the next resume creates a new process.
            mRecProcess = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        HKTimer.setTimer(0, HKConfig.getRemindTime());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the reside menu is open, a touch that starts and ends inside the same menu item
        // and moves under 10 pixels is delivered as a click on that item. Every other touch goes
        // to both the menu's interceptor and normal dispatch. For example, down at (100,200) and
        // up at (104,203) give a distance of 5, so the item's click runs.
        boolean handled = true;

        // screen sliding
        int action = ev.getAction();
        // Coordinates are stored on every down and up, whether or not the menu is open;
        // getClickView reads these fields.
        if (action == MotionEvent.ACTION_DOWN) {
            startX = (int) ev.getX();
            startY = (int) ev.getY();
        }
        if (action == MotionEvent.ACTION_UP) {
            endX = (int) ev.getX();
            endY = (int) ev.getY();
        }

        if (mRecIsOpen == false) {
            handled = super.dispatchTouchEvent(ev);
        } else {
            View view = getClickView(ev);
            if (view != null) {
                double distance = Math.sqrt((startX - endX) * (startX - endX) + (startY - endY)
                        * (startY - endY));
                if (action == MotionEvent.ACTION_UP && distance < 10) {
                    handled = view.performClick();
                } else {
                    handled = mRecResideMenu.onInterceptTouchEvent(ev);
                    handled |= super.dispatchTouchEvent(ev);
                }
            } else {
                handled = mRecResideMenu.onInterceptTouchEvent(ev);
                handled |= super.dispatchTouchEvent(ev);
            }
        }

        return handled;
    }

    /**
     * Checks the five menu items in order and returns the first whose visible screen rectangle
     * holds both the last down point and the last up point. During a down or move event, the end
     * point still comes from the previous gesture.
     */
    private View getClickView(MotionEvent ev) {
        Rect rect = new Rect();
        mRecAppsItem.getGlobalVisibleRect(rect);
        if (rect.contains(startX, startY) == true && rect.contains(endX, endY) == true) {
            return mRecAppsItem;
        }

        mRecHistoryItem.getGlobalVisibleRect(rect);
        if (rect.contains(startX, startY) == true && rect.contains(endX, endY) == true) {
            return mRecHistoryItem;
        }

        mRecNewsItem.getGlobalVisibleRect(rect);
        if (rect.contains(startX, startY) == true && rect.contains(endX, endY) == true) {
            return mRecNewsItem;
        }

        mRecSettingsItem.getGlobalVisibleRect(rect);
        if (rect.contains(startX, startY) == true && rect.contains(endX, endY) == true) {
            return mRecSettingsItem;
        }

        mRecBuyItem.getGlobalVisibleRect(rect);
        if (rect.contains(startX, startY) == true && rect.contains(endX, endY) == true) {
            return mRecBuyItem;
        }

        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to exit, and other keys keep their default handling.
        boolean ret = true;
        // back key pressed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            ret = false;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Closes the menu if open, otherwise exits on a second back press.
     */
    public void exit() {
        if (mRecIsOpen == true) {
            mRecResideMenu.closeMenu();
        } else {
            if (!mIsExit) {
                mIsExit = true;
                Toast.makeText(getApplicationContext(), R.string.record_exit_notice,
                        Toast.LENGTH_SHORT).show();
                // mExitRunnable clears the flag after 2000 ms, so the second press must come
                // within that window to finish.
                mHandler.postDelayed(mExitRunnable, 2000);
            } else {
                // exit
                finish();
            }
        }
    }

    /**
     * Only the download result is shown to the user: type 0 means failure and any other value
     * success. Timeout, no Wi-Fi and no update are only logged.
     */
    private void checkUpdate() {
        HKUmengUpdateAgent agent = new HKUmengUpdateAgent(mContext, 0);
        agent.setUpdateAgentListener(new HKUmengUpdateAgent.OnUpdateAgentListener() {
            @Override
            public void onUpdateAgentTimeOut() {
                HKLog.warn(TAG, "onUpdateAgentTimeOut");
            }

            @Override
            public void onUpdateAgentNoWifi() {
                HKLog.warn(TAG, "onUpdateAgentNoWifi");
            }

            @Override
            public void onUpdateAgentNoUpdate() {
                HKLog.warn(TAG, "onUpdateAgentNoUpdate");
            }

            @Override
            public void onUpdateAgentDownload(int type) {
                int toastId = R.string.update_successful;
                if (type == 0) {
                    toastId = R.string.update_failed;
                }
                Toast.makeText(mContext, toastId, Toast.LENGTH_SHORT).show();
            }
        });
        agent.checkUpdate();
    }

    /**
     * Wires the home panel buttons to their screens and places the active-user count by screen
     * width: on a screen 1080 pixels wide, the padding is 90 left and 180 top. The count first
     * shows the value saved by the last statistics response.
     */
    private void initMainUI() {
        mMainLinearLayout = (LinearLayout) findViewById(R.id.main_ll);
        mMainLinearLayout.setVisibility(View.VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mMainActiveNumRL = (RelativeLayout) findViewById(R.id.main_mama_rl);
        mMainActiveNumRL.setLayoutParams(layoutParams);
        mMainActiveNumRL.setPadding(w / 12, w / 6, 0, 0);
        mMainActiveNumRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, HKInfoStatisticsActivity.class);
                startActivity(intent);
            }
        });
        mMainActiveNumTV = (TextView) findViewById(R.id.main_mama_num);
        mMainActiveNumTV.setText("" + HKConfig.getActiveNum());

        ImageButton mainShowMoreIB = (ImageButton) findViewById(R.id.main_show_more);
        mainShowMoreIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The settings screen opens only while the reside menu is closed.
                if (mRecIsOpen == false) {
                    HKLog.trace(TAG, "click more button");
                    Intent intent = new Intent();
                    intent.setClass(mContext, HKSettingActivity.class);
                    startActivity(intent);
                }
            }
        });

        ImageButton mainOpenAppIB = (ImageButton) findViewById(R.id.main_open_app);
        mainOpenAppIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HKLog.trace(TAG, "click app button");
                Intent intent = new Intent();
                intent.setClass(mContext, HKAppsActivity.class);
                startActivity(intent);
            }
        });

        ImageButton mainOpenHisIB = (ImageButton) findViewById(R.id.main_open_his);
        mainOpenHisIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HKLog.trace(TAG, "click his button");
                Intent intent = new Intent();
                intent.setClass(mContext, HKHistoryActivity.class);
                startActivity(intent);
            }
        });

        ImageButton mainOpenFindIB = (ImageButton) findViewById(R.id.main_open_find);
        mainOpenFindIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HKLog.trace(TAG, "click find button");
                Intent intent = new Intent();
                intent.setClass(mContext, HKNewsActivity.class);
                startActivity(intent);
            }
        });

        ImageButton mainBuyDevIB = (ImageButton) findViewById(R.id.main_buy_device);
        mainBuyDevIB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HKLog.trace(TAG, "click buy button");
                Intent intent = new Intent();
                intent.setClass(mContext, HKAlipayActivity.class);
                intent.putExtra("url", "http://www.maker.example/client2.html");
                startActivity(intent);
            }
        });

        mMainNewsTagBtn = (Button) findViewById(R.id.main_news_tag);
        mMainNewsTagBtn.setVisibility(View.GONE);
        mMainNewsTagBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HKLog.trace(TAG, "click find button");
                Intent intent = new Intent();
                intent.setClass(mContext, HKNewsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Handles the unread-news response. When errCode is 0, it shows num on the badge, capped at 99
     * (150 shows "99"), and hides the badge for 0 or less. Returns num, or -1 on a nonzero errCode
     * or malformed JSON.
     */
    private int caseUnreadInfo(JSONObject jsonObj) {
        try {
            int errCode = jsonObj.getInt("errCode");
            if (errCode == 0) {
                final int num = jsonObj.getInt("num");

                // View changes go through runOnUiThread, so this works whichever thread delivers
                // the response.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        int tmpNum = num;
                        if (tmpNum > 0) {
                            if (tmpNum > 99) {
                                tmpNum = 99;
                            }
                            mMainNewsTagBtn.setText("" + tmpNum);
                            mMainNewsTagBtn.setVisibility(View.VISIBLE);
                        } else {
                            mMainNewsTagBtn.setVisibility(View.GONE);
                        }
                    }
                });

                return num;
            } else {
                return -1;
            }
        } catch (JSONException e) {
            HKLog.printExceptionStackTrace(e);
            return -1;
        }
    }

    /**
     * When errCode is 0, reads statistics.activeCount, then shows it and saves it to HKConfig on
     * the UI thread so initMainUI shows it on the next start. Returns the count, or -1 on an error
     * code or bad JSON.
     */
    private int caseInfoStatistics(JSONObject jsonObj) {
        try {
            int errCode = jsonObj.getInt("errCode");
            if (errCode == 0) {
                final JSONObject statistics = jsonObj.getJSONObject("statistics");
                final int activeCount = statistics.getInt("activeCount");

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mMainActiveNumTV.setText("" + activeCount);
                        HKConfig.setActiveNum(activeCount);
                    }
                });

                return activeCount;
            } else {
                return -1;
            }
        } catch (JSONException e) {
            HKLog.printExceptionStackTrace(e);
            return -1;
        }
    }

    /**
     * The request is tagged msgId 6; onComplete routes the reply by the msgId it carries.
     */
    private void getInfoStatistics() {
        HKHttpParameters params = new HKHttpParameters();
        params.add("msgId", 6);
        HKAsyncHttpRunner.request("http://www.maker.example/api/userGetStatistics.php", params, this);
    }

    /**
     * The request is tagged msgId 4 and carries the device serial, the week value from
     * HKCommonUtils minus one, and a message timestamp from HKNewsApi. An empty serial is replaced
     * by a fixed placeholder.
     */
    private void getUnreadNewsCount() {
        String serialNum = HKConfig.getSerialNum();
        if (TextUtils.isEmpty(serialNum)) {
            serialNum = "000000000000000";
        }
        long timestamp = System.currentTimeMillis();
        int week = HKCommonUtils.getWeekNum(timestamp) - 1;
        HKHttpParameters params = new HKHttpParameters();
        params.add("msgId", 4);
        params.add("serianNum", serialNum);
        params.add("week", week);
        params.add("timestamp", HKNewsApi.getMsgTimestamp(mContext, 99, true));

        HKAsyncHttpRunner.request("http://www.maker.example/api/userGetUnreadNum.php", params, this);
    }

    /**
     * Dispatches by the msgId in the response body: 6 for statistics, 4 for unread news. Other ids
     * are dropped, and malformed JSON is only logged.
     */
    @Override
    public void onComplete(String response) {
        try {
            JSONObject jsonObj = new JSONObject(response);
            int msgId = jsonObj.getInt("msgId");

            switch (msgId) {
                case 6:
                    caseInfoStatistics(jsonObj);
                    break;

                case 4:
                    caseUnreadInfo(jsonObj);
                    break;

                default:
                    break;
            }
        } catch (JSONException e) {
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * Network and HTTP failures are only logged, so the count and the badge keep what they showed
     * before.
     */
    @Override
    public void onIOException(IOException e) {
        HKLog.printExceptionStackTrace(e);
    }

    @Override
    public void onError(HKHttpException e) {
        HKLog.printExceptionStackTrace(e);
    }

    /**
     * Builds the recording panel, hidden at first, with a left reside menu of five items, the
     * record and tag buttons, and the wave and tag views that the handler feeds.
     */
    private void initRecUi() {
        mRecLinearLayout = (LinearLayout) findViewById(R.id.rec_ll);
        mRecLinearLayout.setVisibility(View.GONE);

        mRecTitleTV = (TextView) findViewById(R.id.rec_title);

        mRecResideMenu = new ResideMenu(this);
        mRecResideMenu.attachToActivity(this);
        // The listener keeps mRecIsOpen in step with the menu, which dispatchTouchEvent relies on
        // to decide how touches are routed.
        mRecResideMenu.setMenuListener(new ResideMenu.OnMenuListener() {
            @Override
            public void openMenu() {
                mRecIsOpen = true;
            }

            @Override
            public void closeMenu() {
                mRecIsOpen = false;
            }
        });

        mRecAppsItem = new ResideMenuItem(this, R.drawable.apps_menu_icon,
                getString(R.string.apps_title));
        mRecAppsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAppsActivity();
                mRecResideMenu.closeMenu();
            }
        });
        mRecHistoryItem = new ResideMenuItem(this, R.drawable.history_menu_icon,
                getString(R.string.history_title));
        mRecHistoryItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startHistoryActivity();
                mRecResideMenu.closeMenu();
            }
        });
        mRecNewsItem = new ResideMenuItem(this, R.drawable.news_menu_icon,
                getString(R.string.news_title));
        mRecNewsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startNewsActivity();
                mRecResideMenu.closeMenu();
            }
        });
        mRecSettingsItem = new ResideMenuItem(this, R.drawable.setting_menu_icon,
                getString(R.string.setting_title_text));
        mRecSettingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMoreActivity();
                mRecResideMenu.closeMenu();
            }
        });
        mRecBuyItem = new ResideMenuItem(this, R.drawable.buy_menu_icon,
                getString(R.string.record_menu_buy));
        mRecBuyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPayActivity();
                mRecResideMenu.closeMenu();
            }
        });

        mRecResideMenu.addMenuItem(mRecAppsItem, ResideMenu.DIRECTION_LEFT);
        mRecResideMenu.addMenuItem(mRecHistoryItem, ResideMenu.DIRECTION_LEFT);
        mRecResideMenu.addMenuItem(mRecNewsItem, ResideMenu.DIRECTION_LEFT);
        mRecResideMenu.addMenuItem(mRecSettingsItem, ResideMenu.DIRECTION_LEFT);
        mRecResideMenu.addMenuItem(mRecBuyItem, ResideMenu.DIRECTION_LEFT);
        // Only the left menu can be used; the right swipe direction is disabled.
        mRecResideMenu.setDirectionDisable(ResideMenu.DIRECTION_RIGHT);

        mRecMoreBtn = (Button) findViewById(R.id.rec_more);
        mRecMoreBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mRecResideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
            }
        });

        mRecTipTV = (TextView) findViewById(R.id.rec_tip);
        mRecTipTV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startSampleActivity();
            }
        });

        mRecTopRL = (RelativeLayout) findViewById(R.id.rec_topRL);

        mRecFindBtn = (Button) findViewById(R.id.rec_find_b);
        mRecFindBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The beat-finding help opens only outside adult mode and while the menu is
                // closed.
                if (HKConfig.getAdultMode() == false && mRecIsOpen == false) {
                    startFaqActivity();
                }
            }
        });

        mRecTopLL = (LinearLayout) findViewById(R.id.rec_topLL);
        mRecFQNumTV = (TextView) findViewById(R.id.rec_fq_num);
        mRecAudioTimeTV = (TextView) findViewById(R.id.rec_audio_time);
        mRecTimeTV = (TextView) findViewById(R.id.rec_rec_time);
        mRecWaveView = (HKRecordWaveView) findViewById(R.id.rec_wave);
        mRecTopTipIV = (ImageView) findViewById(R.id.rec_find_iv);

        mRecTagView = (HKTagView) findViewById(R.id.rec_tag_view);

        // Screen width in pixels, used as the right limit for dragging the tag button.
        int layoutW = getResources().getDisplayMetrics().widthPixels;

        mRecTagBtn = (Button) findViewById(R.id.rec_tag);

        // the tag button can be dragged within the wave view; a short tap adds a tag
        mRecTagBtn.setOnTouchListener(new View.OnTouchListener() {
            // lastX/lastY hold the previous move point for the deltas, and startX/startY keep the
            // down point to tell a tap from a drag. These shadow the activity's fields of the same
            // names.
            private int lastX, lastY;
            private int startX, startY;

            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        lastX = startX = (int) event.getRawX();
                        lastY = startY = (int) event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        // Raw screen coordinates are used, so the distance is not affected by the
                        // button moving. A release under 10 pixels from the down point counts as a
                        // tap: down (300,900) with up (306,908) gives 10, which is not a tap,
                        // while up (303,904) gives 5 and adds a tag.
                        float distance = (float) Math.sqrt((startX - x) * (startX - x) + (startY - y)
                                * (startY - y));
                        if (distance < 10)
                            addTagEvent();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int dx = (int) event.getRawX() - lastX;
                        int dy = (int) event.getRawY() - lastY;

                        // Shifts the button by the finger's movement, then clamps it horizontally
                        // to the screen width and vertically to the wave view, keeping its size.
                        // With width 80 and layoutW 1080, a left of 1020 gives right 1100, so
                        // right becomes 1080 and left becomes 1000.
                        int left = view.getLeft() + dx;
                        int top = view.getTop() + dy;
                        int right = view.getRight() + dx;
                        int bottom = view.getBottom() + dy;

                        if (left < 0) {
                            left = 0;
                            right = left + view.getWidth();
                        }

                        if (right > layoutW) {
                            right = layoutW;
                            left = right - view.getWidth();
                        }

                        if (top < mRecWaveView.getTop()) {
                            top = mRecWaveView.getTop();
                            bottom = top + view.getHeight();
                        }

                        if (bottom > mRecWaveView.getBottom()) {
                            bottom = mRecWaveView.getBottom();
                            top = bottom - view.getHeight();
                        }

                        view.layout(left, top, right, bottom);

                        // Saved after the layout, so the next move adds only the new delta.
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    }
                }

                // Returning false lets the button's own touch handling run as well.
                return false;
            }
        });

        mRecBtn = (Button) findViewById(R.id.rec_rec);
        mRecBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Pressing record from a searching or found state only enters STATE_RECORDING; the
                // file starts on the next stable beat in doRevBpmEvent. Pressing it while
                // recording stops and stores the recording, and other states do nothing.
                switch (getRecCurrentState()) {
                    case STATE_FOUND_FQ:
                    case STATE_NOT_FOUND_FQ:
                    case STATE_NOT_FOUND_FQ_PRE: {
                        preStartRecording();
                    }
                        break;

                    case STATE_RECORDING: {
                        stopRecording();
                    }
                        break;

                    default:
                        break;
                }
            }
        });

    }

    private void registerBroadcastReceiver() {
        mHeadsetStateReceiver = new HkHeadsetStateBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_HANDSET_PLUGIN);
        registerReceiver(mHeadsetStateReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        if (mHeadsetStateReceiver != null) {
            unregisterReceiver(mHeadsetStateReceiver);
            mHeadsetStateReceiver = null;
        }
    }

    private int getRecCurrentState() {
        return mRecCurrentState;
    }

    /**
     * Stores the state and redraws only when it changes, so repeated beat events do not reset the
     * views each time. Without activation, the state is still stored but the home panel is drawn.
     */
    private void setRecCurrentState(int state) {
        if (mRecCurrentState != state) {
            mRecCurrentState = state;
            if (HKConfig.getActivation()) {
                updateUI(mRecCurrentState);
            } else {
                updateUI(STATE_NO_DEVICE);
            }
        }
    }

    /**
     * Pads to three digits: 7 shows "007", 72 shows "072" and 130 shows "130".
     */
    private void updateRecFQNum(int bpm) {
        if (bpm < 10) {
            mRecFQNumTV.setText("00" + bpm);
        } else if (bpm >= 10 && bpm < 100) {
            mRecFQNumTV.setText("0" + bpm);
        } else {
            mRecFQNumTV.setText("" + bpm);
        }
    }

    /**
     * Returns to the home panel and resets the recording panel: the time updater is removed, the
     * counters show zero, the wave and tag views are cleared, and the delay flag is reset.
     */
    private void caseNoDevice() {
        mRecIsdelayChange = false;

        // stop updating the recording time
        mHandler.removeCallbacks(mRecUpdateAudioTime);

        mRecTipTV.setEnabled(true);
        mRecMoreBtn.setEnabled(true);
        mRecTopLL.setVisibility(View.GONE);
        mRecAudioTimeTV.setText("00:00");
        updateRecFQNum(0);
        mRecTopRL.setVisibility(View.VISIBLE);
        mRecFindBtn.setVisibility(View.GONE);
        mRecBtn.setVisibility(View.GONE);
        mRecWaveView.setVisibility(View.GONE);
        mRecWaveView.updateVisualizer(null);
        mRecTagBtn.setVisibility(View.GONE);
        mRecTagView.updateTag(null);

        mMainLinearLayout.setVisibility(View.VISIBLE);
        mRecLinearLayout.setVisibility(View.GONE);
    }

    /**
     * Keeps the found-beat layout but shows the number as zero and clears the tag marks; used
     * while misses follow an earlier stable beat.
     */
    private void caseNotFoundFqPre() {
        mRecTipTV.setEnabled(true);
        mRecMoreBtn.setEnabled(true);
        mRecTopLL.setVisibility(View.VISIBLE);
        mRecTimeTV.setVisibility(View.GONE);
        updateRecFQNum(0);
        mRecTopRL.setVisibility(View.GONE);
        mRecBtn.setVisibility(View.VISIBLE);
        mRecBtn.setEnabled(true);
        mRecBtn.setBackgroundResource(R.drawable.record_selector);
        mRecBtn.setText(R.string.record_rec);
        mRecWaveView.setVisibility(View.VISIBLE);
        mRecTopTipIV.setVisibility(View.GONE);
        if (HKConfig.getAdultMode()) {
            mRecTagBtn.setVisibility(View.GONE);
        } else {
            mRecTagBtn.setVisibility(View.VISIBLE);
        }
        mRecTagView.updateTag(null);

        mMainLinearLayout.setVisibility(View.GONE);
        mRecLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the find-beat prompt, with a different text in adult mode, and hides the tag button;
     * the record button stays enabled.
     */
    private void caseNotFoundFq() {
        mRecIsdelayChange = false;
        mRecTipTV.setEnabled(true);
        mRecMoreBtn.setEnabled(true);
        mRecTopLL.setVisibility(View.GONE);
        mRecTopRL.setVisibility(View.VISIBLE);
        mRecFindBtn.setVisibility(View.VISIBLE);
        if (HKConfig.getAdultMode()) {
            mRecFindBtn.setText(R.string.record_find_beat_3);
        } else {
            mRecFindBtn.setText(R.string.record_find_beat_2);
        }
        mRecBtn.setVisibility(View.VISIBLE);
        mRecBtn.setEnabled(true);
        mRecBtn.setBackgroundResource(R.drawable.record_selector);
        mRecBtn.setText(R.string.record_rec);
        mRecWaveView.setVisibility(View.VISIBLE);
        mRecTopTipIV.setVisibility(View.VISIBLE);
        mRecTopTipIV.setImageResource(R.drawable.rec_find);
        mRecTagBtn.setVisibility(View.GONE);
        mRecTagView.updateTag(null);

        mMainLinearLayout.setVisibility(View.GONE);
        mRecLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the live number area; unlike the pre state, it leaves the displayed number and tag
     * marks as they are.
     */
    private void caseFoundFq() {
        mRecTipTV.setEnabled(true);
        mRecMoreBtn.setEnabled(true);
        mRecTopLL.setVisibility(View.VISIBLE);
        mRecTimeTV.setVisibility(View.GONE);
        mRecTopRL.setVisibility(View.GONE);
        mRecBtn.setVisibility(View.VISIBLE);
        mRecBtn.setEnabled(true);
        mRecBtn.setBackgroundResource(R.drawable.record_selector);
        mRecBtn.setText(R.string.record_rec);
        mRecWaveView.setVisibility(View.VISIBLE);
        mRecTopTipIV.setVisibility(View.GONE);
        if (HKConfig.getAdultMode()) {
            mRecTagBtn.setVisibility(View.GONE);
        } else {
            mRecTagBtn.setVisibility(View.VISIBLE);
        }

        mMainLinearLayout.setVisibility(View.GONE);
        mRecLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Disables the tip and menu buttons while recording, shows the current date and time as MM-dd
     * HH:mm, and turns the record button into a stop button.
     */
    private void caseRecording() {
        mRecTipTV.setEnabled(false);
        mRecMoreBtn.setEnabled(false);
        mRecTopLL.setVisibility(View.VISIBLE);
        mRecTimeTV.setVisibility(View.VISIBLE);
        mRecTimeTV.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
        mRecTopRL.setVisibility(View.GONE);
        mRecBtn.setVisibility(View.VISIBLE);
        mRecBtn.setEnabled(true);
        mRecBtn.setBackgroundResource(R.drawable.stop_selector);
        mRecBtn.setText(R.string.record_stop);
        mRecWaveView.setVisibility(View.VISIBLE);
        mRecTopTipIV.setVisibility(View.GONE);
        if (HKConfig.getAdultMode()) {
            mRecTagBtn.setVisibility(View.GONE);
        } else {
            mRecTagBtn.setVisibility(View.VISIBLE);
        }

        mMainLinearLayout.setVisibility(View.GONE);
        mRecLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only stops the time updater, disables the record button and hides the tag button; other
     * views keep their recording look while the save dialog runs.
     */
    private void caseStop() {
        // stop updating the recording time
        mHandler.removeCallbacks(mRecUpdateAudioTime);

        mRecBtn.setEnabled(false);
        mRecTagBtn.setVisibility(View.GONE);

        mMainLinearLayout.setVisibility(View.GONE);
        mRecLinearLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Unknown states change nothing, and STATE_RREPARE has no case here.
     */
    private void updateUI(int state) {
        HKLog.trace(TAG, "current state is: " + state);
        switch (state) {
            case STATE_NO_DEVICE: {
                caseNoDevice();
            }
                break;

            case STATE_NOT_FOUND_FQ_PRE: {
                caseNotFoundFqPre();
            }
                break;

            case STATE_NOT_FOUND_FQ: {
                caseNotFoundFq();
            }
                break;

            case STATE_FOUND_FQ: {
                caseFoundFq();
            }
                break;

            case STATE_RECORDING: {
                caseRecording();
            }
                break;

            case STATE_STOP: {
                caseStop();
            }
                break;

            default: {
            }
                break;
        }
    }

    /**
     * Averages only the nonzero beats, using integer division: [0,120,130,0,140] gives 390/3 =
     * 130, and [120,125] gives 122. An empty list or a list of zeros gives 0.
     */
    public int getAverageFrequence() {
        if (mRecFrequenceList.size() == 0) {
            return 0;
        } else {
            int sum = 0;
            int count = 0;
            for (long bpm : mRecFrequenceList) {
                if (bpm != 0) {
                    sum += bpm;
                    count++;
                }
            }

            if (count == 0) {
                return 0;
            }

            sum = sum / count;
            return sum;
        }
    }

    /**
     * Comma-joins the values with no spaces: [120,0,130] gives "120,0,130", and a null or empty
     * list gives an empty string.
     */
    private String longArrayToString(ArrayList<Long> array) {
        String result = "";

        if (array == null) {
            return result;
        }

        Iterator<Long> iterator = array.iterator();
        while (iterator.hasNext()) {
            long value = iterator.next();
            if (TextUtils.isEmpty(result)) {
                result = String.valueOf(value);
            } else {
                result += ("," + String.valueOf(value));
            }
        }

        return result;
    }

    /**
     * Joins floats the same way using their string form, so [1.5,3.0] gives "1.5,3.0".
     */
    private String floatArrayToString(ArrayList<Float> array) {
        String result = "";

        if (array == null) {
            return result;
        }

        Iterator<Float> iterator = array.iterator();
        while (iterator.hasNext()) {
            float value = iterator.next();
            if (TextUtils.isEmpty(result)) {
                result = String.valueOf(value);
            } else {
                result += ("," + String.valueOf(value));
            }
        }

        return result;
    }

    public String getFrequence() {
        return longArrayToString(mRecFrequenceList);
    }

    /**
     * Overwrites the last beat offset with the full file length in seconds before joining, so the
     * series ends at the end of the file: a last entry of 59.8 with inFileTimeLen 60000 becomes
     * 60.0. This changes the list itself.
     */
    public String getBeatTimeArray(long inFileTimeLen) {
        if (mRecFreqTimeList != null && mRecFreqTimeList.size() > 0) {
            mRecFreqTimeList.set(mRecFreqTimeList.size() - 1, 1.0f * inFileTimeLen / 1000);
        }

        return floatArrayToString(mRecFreqTimeList);
    }

    public String getTagTimeArray() {
        return floatArrayToString(mRecTagTimeList);
    }

    /**
     * Posts an auto-cancelling notification with id 1, so a newer one replaces an older one.
     * Tapping it opens the play screen on the stored row through a one-shot pending intent. The
     * legacy fields set first are carried into the builder by recoverBuilder.
     */
    private void showStoreNotification(Uri uri) {
        String msg = getString(R.string.record_notification_summary);
        String title = HKCommonUtils.getTimeString(System.currentTimeMillis(),
                "yyyy-MM-dd HH:mm:ss");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = R.drawable.default_logo;
        notification.tickerText = msg;
        notification.defaults = Notification.DEFAULT_SOUND;
        notification.audioStreamType = AudioManager.STREAM_VOICE_CALL;
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(this, HKPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setData(uri);
        intent.putExtra("key_audio_remind", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(title).setContentText(msg).setContentIntent(pendingIntent).build();
        mNotificationManager.notify(1, notification);
    }

    /**
     * Inserts a recording row and, if that succeeds, a base row that points to it through
     * remote_id, then starts an upload. A null, missing or empty file returns null and stores
     * nothing. Type is 4 in adult mode and 2 otherwise, and both rows share one record_time.
     */
    private Uri addToMediaDB(File aFile, long aTimeLen) {
        Uri uri = null;
        final long mCurrentTime;

        if (aFile == null || !aFile.exists() || aFile.length() == 0) {
            HKLog.error(TAG, "save to db failed, reason: file is not exist or empty");
            return null;
        }

        // 保存至录音记录表
        ContentValues cvFile = new ContentValues();
        if (HKConfig.getAdultMode()) {
            cvFile.put("type", Integer.valueOf(4));
        } else {
            cvFile.put("type", Integer.valueOf(2));
        }
        mCurrentTime = System.currentTimeMillis();
        cvFile.put("record_time", mCurrentTime);
        // The beat lists must still hold this recording's data here; startRecording clears them
        // only when the next recording starts.
        cvFile.put("avg_heart_rate", getAverageFrequence());
        cvFile.put("duration_time", aTimeLen);
        cvFile.put("beat_value", getFrequence());
        cvFile.put("beat_time", getBeatTimeArray(aTimeLen));
        cvFile.put("tag_time", getTagTimeArray());
        cvFile.put("path1", aFile.getAbsolutePath());

        ContentResolver cr = getContentResolver();
        uri = cr.insert(HKRecording.CONTENT_URI, cvFile);

        if (uri != null) {
            // The new row id, parsed from the returned URI, links the base row to the recording.
            int recodeId = (int) ContentUris.parseId(uri);

            ContentValues cvBase = new ContentValues();
            if (HKConfig.getAdultMode()) {
                cvBase.put("type", Integer.valueOf(4));
            } else {
                cvBase.put("type", Integer.valueOf(2));
            }
            cvBase.put("record_time", mCurrentTime);
            cvBase.put("remote_id", recodeId);
            cvBase.put("title", String.valueOf(getAverageFrequence()));
            cr.insert(HKBase.CONTENT_URI, cvBase);

            HKDataInfo.getInstance().upload();
        }

        // umeng statistics
        HashMap<String, String> eventMap = new HashMap<String, String>();
        // The analytics event is sent whenever the file was valid, even if the insert returned
        // null.
        eventMap.put("rec_avg_heartrate", Integer.toString(getAverageFrequence()));
        eventMap.put("rec_duration", Long.toString(aTimeLen));
        MobclickAgent.onEvent(mContext, "recording", eventMap);

        return uri;
    }

    /**
     * Reads mRecUri, which the save runnable sets, so it must run after that runnable.
     */
    private void startPlayActivity() {
        HKLog.trace(TAG, "finish record, start play");
        Intent intent = new Intent();
        intent.setData(mRecUri);
        intent.putExtra("key_audio_remind", true);
        intent.setClass(mContext, HKPlayActivity.class);
        startActivity(intent);
    }

    private void startActivationActivity() {
        MobclickAgent.onEvent(mContext, "rec_activation");
        Intent intent = new Intent();
        intent.setClass(mContext, HKActivationActivity.class);
        startActivity(intent);
    }

    private void startSampleActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, HKWaveSampleActivity.class);
        mContext.startActivity(intent);
    }

    private void startMoreActivity() {
        Intent intent = new Intent();
        intent.setClass(mContext, HKSettingActivity.class);
        startActivity(intent);
    }

    private void startFaqActivity() {
        MobclickAgent.onEvent(mContext, "rec_find_beat");
        Intent intent = new Intent(this, HKFindHeartActivity.class);
        startActivity(intent);
    }

    private void startPayActivity() {
        MobclickAgent.onEvent(mContext, "rec_purchase");
        Intent intent = new Intent(mContext, HKAlipayActivity.class);
        intent.putExtra("url", "http://www.maker.example/client3.html");
        mContext.startActivity(intent);
    }

    private void startAppsActivity() {
        Intent intent = new Intent(mContext, HKAppsActivity.class);
        mContext.startActivity(intent);
    }

    private void startHistoryActivity() {
        Intent intent = new Intent(mContext, HKHistoryActivity.class);
        mContext.startActivity(intent);
    }

    private void startNewsActivity() {
        Intent intent = new Intent(mContext, HKNewsActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * Informational only: the OK button does nothing, and back cannot dismiss the dialog.
     */
    private void showLoseSDcardDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.global_warn).setMessage(R.string.record_lose_sdcard_msg)
                .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Checks storage, resets the no-signal count and switches to STATE_RECORDING without opening a
     * file; doRevBpmEvent calls startRecording once a stable nonzero beat arrives.
     */
    private void preStartRecording() {
        HKLog.trace(TAG, "preStartRecording");

        boolean canSave = (HKCommonUtils.isExternalStorageWriteable()
                && HKCommonUtils.getSDcardAvailaleSize() != 0);
        if (canSave == false) {
            HKLog.warn(TAG, "sdcard is not exist or can't read");
            showLoseSDcardDialog();
            return;
        }

        mRecNoSignalCount = 0;
        setRecCurrentState(STATE_RECORDING);

    }

    /**
     * Checks storage again, clears the counters and lists of the last recording, and asks the
     * process to open its file. On success, mRecIsNeedStore is set and the elapsed-time display
     * starts. A failed open shows the storage dialog and falls back to STATE_FOUND_FQ.
     */
    private void startRecording() {
        HKLog.trace(TAG, "startRecording");

        boolean canSave = (HKCommonUtils.isExternalStorageWriteable()
                && HKCommonUtils.getSDcardAvailaleSize() != 0);
        if (canSave == false) {
            HKLog.warn(TAG, "sdcard is not exist or can't read");
            showLoseSDcardDialog();
            // Leaves recording, so the next stable beat does not open the dialog again.
            setRecCurrentState(STATE_FOUND_FQ);
            return;
        }

        mRecCount = 0;
        // Cleared before the process check, so the previous recording's data is gone even if the
        // start fails.
        mRecFrequenceList.clear();
        mRecFreqTimeList.clear();
        mRecTagTimeList.clear();

        if (mRecProcess == null) {
            HKLog.error(TAG, "startRecording | mRecordingProcess is null!");
            return;
        }

        if (!mRecProcess.startWriteFile()) {
            showLoseSDcardDialog();
            setRecCurrentState(STATE_FOUND_FQ);
        } else {
            mRecIsNeedStore = true;
            mHandler.post(mRecUpdateAudioTime);
        }

    }

    /**
     * Returns -2 with no process. Returns -1 if no file was ever written, after showing a no-data
     * dialog and moving to STATE_NOT_FOUND_FQ. Returns 0 if the file was already stored, and 1
     * after closing the file and starting the save. Callers show the stored toast only on 1.
     */
    private int stopRecording() {
        if (mRecProcess == null) {
            HKLog.error(TAG, "stopRecording | mRecordingProcess is null!");
            return -2;
        }

        if (!mRecProcess.getWriteFileFlag()) {
            setRecCurrentState(STATE_NOT_FOUND_FQ);

            MobclickAgent.onEvent(mContext, "rec_recording_invalid_data");
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(R.string.record_no_valid_data)
                    .setNegativeButton(R.string.global_cancel, null)
                    .setPositiveButton(R.string.record_find_beat, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startFaqActivity();
                        }
                    }).show();
            return -1;
        }

        if (!mRecIsNeedStore) {
            HKLog.warn(TAG, "mIsNeedStore is false, ignore.");
            return 0;
        }

        // Cleared before saving, so a later stop, a full card or a plug-out does not store the
        // same file twice.
        mRecIsNeedStore = false;

        mRecProcess.stopWriteFile();

        setRecCurrentState(STATE_STOP);

        // The file and its length are read now, so the save does not touch mRecProcess, which
        // doHeadsetPlugOut may destroy and null right after this returns.
        final File pcmFile = mRecProcess.getWriteFile();
        final long fileTimeLen = mRecProcess.getWriteFileTimeLen();

        // Runs the conversion and insert with a progress dialog, then opens the play screen on
        // mRecUri when done.
        new HKRunAsyncWithDialog(mContext, R.string.record_save_process, new Runnable() {
            @Override
            public void run() {
                if (pcmFile == null) {
                    HKLog.error(TAG, "pcmFile is null");
                } else {
                    File wavFile = new File(pcmFile.getAbsolutePath().replace(".pcm", ".wav"));
                    // Written as 8000 Hz, 1 channel, 16-bit samples. The PCM file is deleted
                    // afterwards, so only the WAV is kept; a failed conversion keeps the PCM, which
                    // the play screen converts.
                    boolean converted = HKAudioConverter.pcmToWav(pcmFile, wavFile, HKRecordingProcess.SAMPLERATE_IN_HZ, 1, 16);
                    if (converted) {
                        pcmFile.delete();
                    }
                    mRecUri = addToMediaDB(converted ? wavFile : pcmFile, fileTimeLen);
                }
            }
        }, new HKRunAsyncWithDialog.OnRunAsyncWithDialogListener() {

            @Override
            public void onRunAsyncWithDialogDone() {
                startPlayActivity();
            }
        }).run();

        return 1;
    }

    /**
     * A tap records its offset in seconds since the file start only in STATE_RECORDING; setTag is
     * passed to the process in every state, as long as a process exists.
     */
    private void addTagEvent() {
        if (mRecProcess == null) {
            HKLog.error(TAG, "addTagEvent | mRecordingProcess is null!");
            return;
        }

        MobclickAgent.onEvent(mContext, "rec_tag");
        if (getRecCurrentState() == STATE_RECORDING) {
            long time = System.currentTimeMillis();
            long tagTime = time - mRecProcess.getWriteFileStartTime();
            mRecTagTimeList.add(1.0f * (tagTime) / 1000);
            HKLog.trace(TAG, "add a tag");
        } else {
            HKLog.trace(TAG, "add a tag, but it has not started record");
        }

        mRecProcess.setTag();
    }

    /**
     * Runs the beat state machine for each reading. In STATE_RECORDING, it logs value and offset
     * while writing, starts writing on the first stable nonzero beat, and stops after
     * COUNT_NO_SIGNAL misses in a row or COUNT_MAX_RECORDING written events. Otherwise, a stable
     * beat gives STATE_FOUND_FQ, and misses give the pre or not-found state. Events in the
     * no-device or prepare state, or with no process, are ignored.
     */
    private void doRevBpmEvent(Bundle bundle) {
        int bpm = bundle.getInt(KEY_BPM_DATA);
        boolean stable = bundle.getBoolean(KEY_BPM_STABLE);
        long time = bundle.getLong(KEY_BPM_TIME);

        if (getRecCurrentState() == STATE_NO_DEVICE) {
            HKLog.warn(TAG, "current state is no device, ingore.");
            return;
        }

        if (getRecCurrentState() == STATE_RREPARE) {
            HKLog.warn(TAG, "current state is prepare, ingore.");
            return;
        }

        if (mRecProcess == null) {
            return;
        }

        // Value and time are appended together and only while writing, so the two lists keep equal
        // length.
        if (getRecCurrentState() == STATE_RECORDING) {
            if (!stable) {
                updateRecFQNum(0);

                if (mRecProcess.getWriteFileFlag()) {
                    mRecFrequenceList.add(Long.valueOf(0));
                }
            } else {
                updateRecFQNum(bpm);

                if (mRecProcess.getWriteFileFlag()) {
                    mRecFrequenceList.add(Long.valueOf(bpm));
                }
            }

            if (mRecProcess.getWriteFileFlag()) {
                mRecFreqTimeList.add(1.0f
                        * (time - mRecProcess.getWriteFileStartTime())
                        / 1000);
            }

            // A zero beat marked stable also counts as a miss.
            if (bpm != 0 && stable) {
                mRecNoSignalCount = 0;

                if (mRecProcess.getWriteFileFlag() == false) {
                    startRecording();
                }
            } else {
                // Misses count up whether or not the file is being written; after 360 in a row,
                // the recording stops and the count restarts.
                mRecNoSignalCount++;

                // too long without a signal
                if (mRecNoSignalCount >= COUNT_NO_SIGNAL) {
                    mRecNoSignalCount = 0;
                    if (stopRecording() == 1) {
                        Toast.makeText(mContext, R.string.record_notification_summary, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Counts only the events received while writing; 3600 of them stop the recording, and
            // any event with no file open resets the count.
            if (mRecProcess.getWriteFileFlag()) {
                mRecCount += 1;

                // maximum recording length
                if (mRecCount >= COUNT_MAX_RECORDING) {
                    mRecCount = 0;
                    if (stopRecording() == 1) {
                        Toast.makeText(mContext, R.string.record_notification_summary, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                mRecCount = 0;
            }
        } else {
            // Outside recording, including STATE_STOP while the save runs, a stable nonzero beat
            // switches to STATE_FOUND_FQ and sets the delay flag.
            if (bpm != 0 && stable) {
                mRecFindBeatCount = 0;

                updateRecFQNum(bpm);
                setRecCurrentState(STATE_FOUND_FQ);

                mRecIsdelayChange = true;
            } else {
                mRecFindBeatCount++;

                // Ten misses in a row force not-found: after a stable beat, misses 1 to 9 show the
                // pre state, and the tenth shows not-found and clears the delay flag.
                if (mRecFindBeatCount >= COUNT_FIND_BEAT) {
                    setRecCurrentState(STATE_NOT_FOUND_FQ);

                    mRecIsdelayChange = false;
                } else {
                    if (mRecIsdelayChange) {
                        setRecCurrentState(STATE_NOT_FOUND_FQ_PRE);
                    } else {
                        setRecCurrentState(STATE_NOT_FOUND_FQ);
                    }
                }
            }
        }
    }

    /**
     * Frames are dropped in STATE_NO_DEVICE; otherwise the wave and tag views are redrawn with the
     * arrays as sent.
     */
    private void doRevWaveFormDataEvent(Bundle bundle) {
        if (getRecCurrentState() == STATE_NO_DEVICE) {
            HKLog.warn(TAG, "curr state is STATE_NO_DEVICE, ignore update waveWiew.");
            return;
        }
        float[] waveFormData = bundle.getFloatArray(KEY_WAVE_DATA);
        mRecWaveView.updateVisualizer(waveFormData);
        boolean[] tagData = bundle.getBooleanArray(KEY_TAG_DATA);
        mRecTagView.updateTag(tagData);
    }

    /**
     * Stops and stores through stopRecording; its result is ignored, so no stored toast appears on
     * this path.
     */
    private void doSDCardFullEvent() {
        Toast.makeText(mContext, getString(R.string.record_sdcard_full), Toast.LENGTH_LONG).show();
        stopRecording();
    }

    /**
     * Tears down the recording process. A running recording is stored first; otherwise audio
     * reading is stopped. Then the process is destroyed and the state set to no device.
     * stopRecording must run before the process is nulled, because it reads the process.
     */
    private void doHeadsetPlugOut() {
        if (mRecProcess == null) {
            setRecCurrentState(STATE_NO_DEVICE);
            HKLog.trace(TAG, "Audio device does not start, ignore.");
            return;
        }

        setAudioNormal();

        if (getRecCurrentState() == STATE_RECORDING) {
            MobclickAgent.onEvent(mContext, "rec_recording_plug_out");
            if (stopRecording() == 1) {
                Toast.makeText(mContext, R.string.record_notification_summary, Toast.LENGTH_SHORT).show();
            }
        } else {
            mRecProcess.stopAudioRecord();
        }

        // stop read audio data
        mRecProcess.destoryAudioRecord();
        mRecProcess = null;

        setRecCurrentState(STATE_NO_DEVICE);
    }

    /**
     * Discards any leftover process, then creates a new one sized by the screen width, registers
     * this activity as its listener and starts reading audio. Activated devices begin the search
     * in STATE_NOT_FOUND_FQ with a fresh miss count; otherwise a dialog leads to activation and
     * the state is left unchanged.
     */
    private void doHeadsetPlugIn() {
        if (mRecProcess != null) {
            HKLog.error(TAG, "mRecordingProcess is not null, destoryAudioRecord!");
            mRecProcess.destoryAudioRecord();
            mRecProcess = null;
        }

        setAudioNormal();

        mRecProcess = new HKRecordingProcess(mContext, getWindowManager().getDefaultDisplay()
                .getWidth());
        mRecProcess.setOnRecordingProcessListener(this);

        // start read audio data
        mRecProcess.startAudioRecord(false);

        if (HKConfig.getActivation()) {
            mRecFindBeatCount = 0;
            setRecCurrentState(STATE_NOT_FOUND_FQ);
        } else {
            new AlertDialog.Builder(mContext).setTitle(R.string.record_activation)
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivationActivity();
                        }
                    }).create().show();

        }
    }

    /**
     * Only broadcasts with a state extra are handled. A headset counts as plugged in only with
     * state 1 and microphone 1, so headphones without a microphone take the plug-out path. The
     * work is passed to mHandler rather than done here.
     */
    private class HkHeadsetStateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                HKLog.trace(
                        TAG,
                        "headsetReceiver state=" + intent.getIntExtra("state", 0) + ", mic="
                                + intent.getIntExtra("microphone", 0) + ", name="
                                + intent.getStringExtra("name"));
                if (intent.getIntExtra("state", 0) == 1 && intent.getIntExtra("microphone", 0) == 1) {
                    mHandler.sendEmptyMessage(HANDLE_HEADSET_PLUG_IN);
                } else {
                    mHandler.sendEmptyMessage(HANDLE_HEADSET_PLUG_OUT);
                }
            }
        }

    }

    /**
     * Packs the reading, with the time it arrived, into a message for doRevBpmEvent; nothing is
     * sent unless activated. The arrival time, not the handling time, becomes the beat offset.
     */
    @Override
    public void onRevBpmEvent(boolean stable, int beat) {
        if (HKConfig.getActivation()) {
            {
                Message msg = Message.obtain();
                msg.what = HANDLE_BPM;
                Bundle bundle = new Bundle();
                bundle.putInt(KEY_BPM_DATA, beat);
                bundle.putBoolean(KEY_BPM_STABLE, stable);
                bundle.putLong(KEY_BPM_TIME, System.currentTimeMillis());
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }

    }

    /**
     * Jump events are accepted, but no message is sent.
     */
    @Override
    public void onJumpEvent() {
        if (HKConfig.getActivation()) {
        }

    }

    /**
     * Passes the waveform and tag arrays to the handler only when activated.
     */
    @Override
    public void onRevWaveFormDataEvent(float[] waveFormData, boolean[] tagData) {
        if (HKConfig.getActivation()) {
            {
                Message msg = Message.obtain();
                msg.what = HANDLE_WAVE;
                Bundle bundle = new Bundle();
                bundle.putFloatArray(KEY_WAVE_DATA, waveFormData);
                bundle.putBooleanArray(KEY_TAG_DATA, tagData);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Forwards a full-card report as HANDLE_SDCARD_FULL, only when activated.
     */
    @Override
    public void onSDCardFullEvent() {
        if (HKConfig.getActivation()) {
            mHandler.sendEmptyMessage(HANDLE_SDCARD_FULL);
        }
    }

    private void setAudioOnSpeaker() {

        AudioManager am = (AudioManager) mContext.getSystemService(Service.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_IN_CALL);
        am.setSpeakerphoneOn(true);
    }

    /**
     * Sets normal audio mode and turns the speakerphone off while a wired headset is on; otherwise
     * it restores the setting read in onCreate.
     */
    private void setAudioNormal() {

        AudioManager am = (AudioManager) mContext.getSystemService(Service.AUDIO_SERVICE);
        // 设置为正常模式
        am.setMode(AudioManager.MODE_NORMAL);

        if (am.isWiredHeadsetOn()) {
            am.setSpeakerphoneOn(false);
        } else {
            am.setSpeakerphoneOn(mIsDefaultSpeakerOn);
        }

    }

}
