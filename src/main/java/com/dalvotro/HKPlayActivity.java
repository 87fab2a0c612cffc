/*
 * Plays one stored recording on a scrolling wave view and lets the user share it. onCreate reads
 * the record URI from the intent and starts an async query, and onQueryComplete fills the record
 * fields. For a sample record it loads the data from a resource array; for other records it shows
 * the row's data, converts a .pcm file to .wav if needed, then builds the player. Play, pause,
 * restart and stop move mCurrentState, which sets which buttons show. While playing, scrollUi
 * ticks a millisecond clock that scrolls the wave, and a drag or fling seeks the player instead.
 * Headset plug broadcasts change the audio route, and onPause puts back the route captured in
 * onCreate.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.Utils.HKRunAsyncWithDialog;
import com.dalvotro.analysis.HKAudioConverter;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.recorder.HKFloatDataCollector;
import com.dalvotro.recorder.HKRecordingProcess;
import com.dalvotro.recorder.HKWaveDataCollector;
import com.dalvotro.view.HKCreateShareImgView;
import com.dalvotro.view.HKPlayInfo;
import com.dalvotro.view.HKPlayWaveView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class HKPlayActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private final String TAG = "HKPlayActivity";
    private String mFilePath = null;
    /**
     * Comma-separated beat values, parsed into mDataCollector by modifyTime.
     */
    private String mData = null;
    /**
     * Comma-separated beat times in seconds, parsed into mTimeCollector, one per beat value.
     */
    private String mDataTime = null;
    /**
     * Comma-separated tag times in seconds, parsed into mTagCollector.
     */
    private String mTagTime = null;
    private int mAverage;
    /**
     * Length in milliseconds. It starts as the row's duration_time, or the sample's seconds times
     * 1000, and initPlayer overwrites it with the player's own duration.
     */
    private long mDuration;
    /**
     * Record type from the "type" column. It decides whether the player reads mFilePath or the raw
     * sample resource.
     */
    private int mDispType;
    /**
     * Audio mode, speaker state and wired headset state captured in onCreate. onPause restores the
     * first two, and the headset receiver clears isWired on unplug.
     */
    private int mOrigMode;
    private long mDate;
    private boolean isSpeakOn;
    private boolean isWired;
    private Uri mUri;
    /**
     * When set, initUi puts the from-record prefix in front of the title.
     */
    private boolean mIsFromRecord;
    private boolean mIsAudioRemind;
    private Button mBack;
    private Button mTips;
    private ImageButton mShare;
    private Context mContext;
    private IWXAPI api;
    /**
     * Null whenever no player exists. initPlayer creates it lazily, and stopPlayer, onCompletion
     * and onError release it and set it back to null.
     */
    private MediaPlayer mPlayer = null;
    private ImageView mPlay;
    private ImageView mReplay;
    private TextView mPlayTitle;
    private TextView mAudioTime;
    private TextView mFrequenceText;
    private HorizontalScrollView mScroll;
    private HKPlayWaveView mShowView;
    private HKPlayInfo mInfo;

    /**
     * These collectors are filled by modifyTime and handed by reference to the wave view and the
     * share image, so all three draw the same data.
     */
    private HKWaveDataCollector mDataCollector = new HKWaveDataCollector();
    private HKFloatDataCollector mTimeCollector = new HKFloatDataCollector();
    private HKFloatDataCollector mTagCollector = new HKFloatDataCollector();
    private ContentResolver mContentResolver;
    private BackgroundQueryHandler mBackgroundQueryHandler;
    /**
     * Token for the record query, so cancelOperation drops a pending query before a new one
     * starts.
     */
    private final int ACTION_QUERY = 0;

    private String mAverageText;
    private String mDurationText;
    private String mDateString;
    /**
     * Files written for sharing. deleteShareImg removes them after the Weixin result or after the
     * dialog is cancelled.
     */
    private String mSharePath = null;
    private String mThumbPath = null;
    /**
     * Chooses the Weixin scene in buildWeixinMsg and the event name in mHandler: a chat session
     * when true, the timeline when false.
     */
    private boolean mShareSession = false;

    private final static int STATE_IDLE = 0;
    private final static int STATE_PLAYING = 1;
    private final static int STATE_STOP = 2;
    private final static int STATE_PAUSE = 3;
    /**
     * Read by updateState to show or hide the play and replay buttons, and by the touch and share
     * code to decide whether to pause or seek.
     */
    private int mCurrentState = STATE_IDLE;
    /**
     * Playback clock in milliseconds. It is set on seek and start, then advanced by DURATION on
     * each scrollUi tick instead of being read from the player.
     */
    private int milliseconds = 0;

    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private final String INTENT_HANDSET_PLUGIN = "android.intent.action.HEADSET_PLUG";
    private AudioManager mAudioManager;
    private HkAudioBroadcast mAudioReceiver = null;
    /**
     * True while a finger is moving on the scroll view. It stops updateUi from scrolling to the
     * clock so the drag is not undone, and is cleared by handleStop and restart.
     */
    private boolean isMove = false;
    
    /**
     * Start time of the current listening span, or -1 when none is being timed. startPlay and
     * restart set it, and umengPlayEvent reads it and resets it.
     */
    private long mUmengPlayStartTime = -1;
    
    private static final int WX_COMPLITE = 0;
    private static final int WX_TIME_OUT = 1;
    private static final int WX_IO_ERR = 2;
    private ProgressDialog mWaitDialog;
    /**
     * Runs on the main thread. It handles the Weixin result messages and also carries the scrollUi
     * ticks. Every Weixin case deletes the share images, so no result leaves them on disk.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WX_COMPLITE:
                    String url = null;
                    // The wait dialog is dismissed before the request is sent, so it does not stay
                    // on screen while Weixin takes over.
                    mWaitDialog.dismiss();
                    Bundle data = msg.getData();
                    url = data.getString("response_url");
                    SendMessageToWX.Req req = buildWeixinMsg(url);
                    // The share event is logged only when sendReq reports success, under a name
                    // chosen by the scene.
                    boolean ret = api.sendReq(req);
                    if (ret) {
                        HKLog.error(TAG, "send to weixin successful");
                        if (mShareSession) {
                            MobclickAgent.onEvent(mContext, "share_weixin_friend", "play");
                        } else {
                            MobclickAgent.onEvent(mContext, "share_weixin_friend_circle", "play");
                        }
                    }
                    deleteShareImg();
                    break;
                case WX_TIME_OUT:
                    mWaitDialog.cancel();
                    Toast.makeText(mContext, R.string.errcode_wx_failed,
                            Toast.LENGTH_SHORT).show();
                    deleteShareImg();
                    break;
                case WX_IO_ERR:
                    mWaitDialog.cancel();
                    Toast.makeText(mContext, R.string.errcode_wx_failed,
                            Toast.LENGTH_SHORT).show();
                    deleteShareImg();
                    break;
            }
        }
    };


    /**
     * The null check lets this run when nothing is registered, and clearing the field keeps a
     * second call from unregistering twice.
     */
    private void unregisterHeadsetPlugReceiver() {
        if (mAudioReceiver != null) {
            unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
    }

    /**
     * The headset plug broadcast is sticky, so the receiver can get the current headset state
     * right after it registers.
     */
    private void registerHeadsetPlugReceiver() {
        mAudioReceiver = new HkAudioBroadcast();
        IntentFilter audioFilter = new IntentFilter();
        audioFilter.addAction(INTENT_HANDSET_PLUGIN);
        registerReceiver(mAudioReceiver, audioFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the content view must exist before initialize looks up views, the
        // audio state is captured before any routing change, and the query starts last because its
        // callback uses the views.
        super.onCreate(savedInstanceState);
        mContext = this;
        // Creates the Weixin API client and registers the app with it, which buildWeixinMsg and
        // mHandler need before sending.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", false);
        api.registerApp("YOUR_WEIXIN_APP_ID");
        setContentView(R.layout.main_play_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mContentResolver = getContentResolver();
        mBackgroundQueryHandler = new BackgroundQueryHandler(mContentResolver);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Snapshot of the routing before this screen changes it; onPause writes the mode and
        // speaker values back.
        mOrigMode = mAudioManager.getMode();
        isSpeakOn = mAudioManager.isSpeakerphoneOn();
        isWired = mAudioManager.isWiredHeadsetOn();
        
        Intent intent = getIntent();
        mIsFromRecord = intent.getBooleanExtra("from_record", false);

        mUri = intent.getData();
        mIsAudioRemind = intent.getBooleanExtra("key_audio_remind", false);

        // initialize binds the views that updateState needs. Since the state is still STATE_IDLE,
        // the play button shows and replay stays hidden until the data arrives.
        initialize();
        updateState();

        if (mUri != null) {
            // Any earlier query with the same token is cancelled, so only the newest result
            // reaches onQueryComplete.
            mBackgroundQueryHandler.cancelOperation(ACTION_QUERY);
            // A failed query start is ignored, and the screen stays without data.
            try {
                mBackgroundQueryHandler.startQuery(ACTION_QUERY, null, mUri,
                        null, null, null, null);
            } catch (SQLiteException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        // Routing rule: if a wired headset was present when the screen was created, sound goes to
        // the speaker in call mode; if one was plugged in later, to the headset; otherwise normal
        // mode.
        super.onResume();
        MobclickAgent.onResume(this);
        HKARAbnormalUtil.getInstance().start();
        
        // The receiver is unregistered before it is registered again, so at most one instance is
        // live.
        unregisterHeadsetPlugReceiver();
        registerHeadsetPlugReceiver();

        if (isWired) {
            setAudioOnSpeaker();
        } else {
            if (mAudioManager.isWiredHeadsetOn()) {
                setAudioOnHeadset();
            } else {
                setAudioNormal();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();

        unregisterHeadsetPlugReceiver();
        // Restores the mode and speaker state captured in onCreate, so the in-call routing set
        // here does not outlast the screen.
        mAudioManager.setMode(mOrigMode);
        mAudioManager.setSpeakerphoneOn(isSpeakOn);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses only while playing, because pause calls mPlayer.pause and needs a live player.
        if (mCurrentState == STATE_PLAYING) {
            pause();
        }
    }

    /**
     * The from_record flag and the record come from the new intent. The old record's player is
     * released, so the re-query builds one for the new record.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mIsFromRecord = intent.getBooleanExtra("from_record", false);
        Uri uri = intent.getData();
        if (uri != null) {
            mUri = uri;
            // The old player is released and the state set to STATE_STOP before the new query
            // starts, so no audio from the old record plays over the new one.
            stopPlayer();
            updateState();
            mBackgroundQueryHandler.cancelOperation(ACTION_QUERY);
            try {
                mBackgroundQueryHandler.startQuery(ACTION_QUERY, null, uri,
                        null, null, null, null);
            } catch (SQLiteException e) {
            }
        }
    }

    /**
     * Makes a unique transaction id: the type followed by the current millisecond count, or only
     * the count when type is null.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Binds every view and listener. It must run after setContentView, and before updateState,
     * which reads mPlay and mReplay.
     */
    private void initialize() {
        mPlayTitle = (TextView) findViewById(R.id.play_title);
        mScroll = (HorizontalScrollView) findViewById(R.id.scroll);
        mShowView = (HKPlayWaveView) findViewById(R.id.frequence_wave);
        mAudioTime = (TextView) findViewById(R.id.audio_time);
        mInfo = (HKPlayInfo) findViewById(R.id.play_info);
        mFrequenceText = (TextView) findViewById(R.id.frequence_num);
        mShare = (ImageButton) findViewById(R.id.share);
        mBack = (Button) findViewById(R.id.play_back);
        mTips = (Button) findViewById(R.id.play_tips);

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Umeng Event
                MobclickAgent.onEvent(mContext, "share", "play");
                showSharedialog();
            }
        });

        // A release is taken as a tap when the finger moved less than 10 px. For example, down at
        // (100,200) and up at (103,204) is 5 px, so playback pauses. A move of (106,208) is
        // exactly 10 px, so it is treated as a scroll and the fling poll starts. onTouch returns
        // false so the scroll view still scrolls itself.
        mScroll.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0.0f;
            float downY = 0.0f;
            private int lastScrollX = 0;
            private int touchEventId = 1;
            // Polls every 5 ms until two polls see the same scroll offset, meaning a fling has
            // settled, then calls handleStop. lastScrollX holds the last seen horizontal offset.
            // Messages whose what is not touchEventId are the delayed snap from handleStop, and
            // they pin the view to the wave end.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        if (lastScrollX == scroller.getScrollX()) {
                            handleStop(scroller);
                        } else {
                            handler.sendMessageDelayed(
                                    handler.obtainMessage(touchEventId,
                                            scroller), 5);
                            lastScrollX = scroller.getScrollX();
                        }
                    } else {
                        scroller.scrollTo(Math.round(mShowView.getWaveWidth()), 0);
                    }
                    updateUi();
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float upX = event.getRawX();
                    float upY = event.getRawY();
                    if ((Math.sqrt((downX - upX) * (downX - upX) + ((downY - upY) * (downY - upY))) < 10)
                            && (mCurrentState == STATE_PLAYING)) {
                        pause();
                    } else {
                        handler.sendMessageDelayed(
                                handler.obtainMessage(touchEventId, v),
                                5);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Marks a drag so updateUi stops pulling the view back to the clock position.
                    isMove = true;
                    updateUi();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    downY = event.getRawY();
                }
                return false;
            }

            // A stop within 1 px of the wave end sends the snap message, then seeks to the end
            // while playing or marks STATE_STOP. Elsewhere, while playing, it seeks to the nearest
            // whole second: scrollX 250 with unitX 40 gives 6.25 s, which rounds to 6, so 6000 ms.
            // When not playing it sets STATE_IDLE, so the play button shows and startPlay begins
            // from this offset.
            private void handleStop(Object view) {
                HorizontalScrollView scroller = (HorizontalScrollView) view;
                if (Math.abs(scroller.getScrollX() - mShowView.getWaveWidth()) < 1.0f) {
                    // what 0 differs from touchEventId 1, so after 100 ms the handler takes the
                    // snap branch and pins the view to the wave end.
                    handler.sendMessageDelayed(handler.obtainMessage(0, view),
                            100);
                    if (mCurrentState == STATE_PLAYING) {
                        mPlayer.seekTo(mPlayer.getDuration());
                    } else {
                        mCurrentState = STATE_STOP;
                    }
                } else {
                    if (mCurrentState == STATE_PLAYING) {
                        final float seconds = scroller.getScrollX()
                                / mShowView.getUnitX();
                        // The clock is moved with the seek so the next tick scrolls from the new
                        // spot and not from the old one.
                        milliseconds = Math.round(seconds) * 1000;
                        mPlayer.seekTo(Math.round(seconds) * 1000);
                    } else {
                        mCurrentState = STATE_IDLE;
                    }
                }
                // The drag is over, so auto-scroll resumes and the button state follows the new
                // mCurrentState.
                isMove = false;
                updateUi();
                updateState();
            }
        });

        mBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back button leaves through stop, the same as the back key.
                stop();
            }
        });

        mTips.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HKWaveSampleActivity.class);
                startActivity(intent);
            }
        });

        mPlay = (ImageView) findViewById(R.id.play);
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HKLog.trace("HKPlayActivity", "click start play");
                // From STATE_PAUSE the existing player resumes. From idle or stop, startPlay
                // builds a player if none exists and starts it.
                if (mCurrentState == STATE_PAUSE) {
                    restart();
                } else {
                    startPlay();
                }
            }
        });

        mReplay = (ImageView) findViewById(R.id.replay);
        mReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HKLog.trace("HKPlayActivity", "click replay");
                // Moves to the start and sets STATE_IDLE so the play button shows. No player is
                // made until play is pressed.
                mScroll.scrollTo(0, 0);
                mCurrentState = STATE_IDLE;
                updateState();
            }
        });
    }

    /**
     * Pauses playback, renders the share image from the current collectors, and gives up with a
     * toast if the image file is missing. The thumbnail is saved only after the image exists. The
     * dialog's item index picks the share target, and cancelling the dialog deletes both files.
     */
    private void showSharedialog() {
        // Pause play
        if (mCurrentState == STATE_PLAYING) {
            pause();
        }

        HKCreateShareImgView creater = new HKCreateShareImgView(mContext, null);
        creater.setDataList(mDataCollector, mTimeCollector, mTagCollector);
        creater.setIntroduceInfo(mDateString, mAverageText);
        // The image is saved under a name tied to the record time, and the returned path is what
        // every share target sends.
        mSharePath = creater.save(mDate);
        if (!HKCommonUtils.isFileExist(mSharePath)) {
            Toast.makeText(mContext, R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
            HKLog.error(TAG, "share path is empty");
            return;
        } else {
            mThumbPath = creater.saveThumb();
        }

        new AlertDialog.Builder(mContext).
        setTitle(R.string.play_share_dialog_title).
        setItems(R.array.share_item_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:// Weixin friend
                        shareToWeixin();
                        break;
                    case 1:// Weixin circle
                        shareToWeixinQuan();
                        break;
                    case 2:// QQ friend
                        shareToQQ();
                        break;
                    case 3:// QQ zone
                        shareToQQZone();
                        break;
                    case 4:// Weibo
                        shareToSina();
                        break;
                    case 5:// Email
                        shareToEmail();
                        break;
                    default:
                        // nothing to do
                        break;
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deleteShareImg();
            }
        }).create().show();
    }

    private boolean isWeiXinInstall() {
        return api.isWXAppInstalled();
    }

    /**
     * The share audio is written first so the path in key_audio exists when the share screen
     * opens. key_adult is true only for TYPE_MAMA records, and the week and day come from the
     * record time.
     */
    private void shareToWeixin() {
        HKLog.trace(TAG, "share image to wx, uri: " + getIntent().getData());
        createShareAudio();
        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIXIN);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_FETAL);
        intent.putExtra("key_adult", (mDispType == HKRecording.TYPE_MAMA));
        intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
        intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
        intent.putExtra("key_img", mSharePath);
        intent.putExtra("key_thumb", mThumbPath);
        intent.putExtra("key_audio", mShareAudioPath);
        startActivity(intent);
    }

    /**
     * Set by createShareAudio and read by each share method after it.
     */
    private String mShareAudioPath;
    /**
     * The copy is named from the share_pic_sub string, the record time as "yyyy-MM-dd HH-mm-ss",
     * and ".amr". A sample record instead gets sample.amr copied from the raw resource, and any
     * other record gets a copy made with copyAndCutFile from mFilePath.
     */
    private void createShareAudio() {
        mShareAudioPath = HKCommonUtils.getAudioPath() + File.separator +
                getResources().getString(R.string.share_pic_sub) +
                HKCommonUtils.getTimeString(mDate, "yyyy-MM-dd HH-mm-ss") +
                ".amr";
        if (mDispType == HKRecording.TYPE_SAMPLE) {
            mShareAudioPath = HKCommonUtils.getAudioPath() +
                    File.separator + "sample.amr";
            HKCommonUtils.copyRawSampleFile(R.raw.sample, this, mShareAudioPath);
        } else {
            HKCommonUtils.copyAndCutFile(mFilePath, mShareAudioPath);
        }
    }

    /**
     * Same extras as shareToWeixin; only the action selects the timeline target.
     */
    private void shareToWeixinQuan() {
        HKLog.trace(TAG, "share image to wxquan, uri: " + getIntent().getData());
        createShareAudio();
        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIXINQUAN);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_FETAL);
        intent.putExtra("key_adult", (mDispType == HKRecording.TYPE_MAMA));
        intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
        intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
        intent.putExtra("key_img", mSharePath);
        intent.putExtra("key_thumb", mThumbPath);
        intent.putExtra("key_audio", mShareAudioPath);
        startActivity(intent);
    }

    /**
     * Same extras as shareToWeixin with the QQ action.
     */
    private void shareToQQ() {
        HKLog.trace(TAG, "share image to wxquan, uri: " + getIntent().getData());
        createShareAudio();
        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_QQ);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_FETAL);
        intent.putExtra("key_adult", (mDispType == HKRecording.TYPE_MAMA));
        intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
        intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
        intent.putExtra("key_img", mSharePath);
        intent.putExtra("key_thumb", mThumbPath);
        intent.putExtra("key_audio", mShareAudioPath);
        startActivity(intent);
    }

    /**
     * Same extras as shareToWeixin with the QQ zone action.
     */
    private void shareToQQZone() {
        HKLog.trace(TAG, "share image to wxquan, uri: " + getIntent().getData());
        createShareAudio();
        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_QQZONE);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_FETAL);
        intent.putExtra("key_adult", (mDispType == HKRecording.TYPE_MAMA));
        intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
        intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
        intent.putExtra("key_img", mSharePath);
        intent.putExtra("key_thumb", mThumbPath);
        intent.putExtra("key_audio", mShareAudioPath);
        startActivity(intent);
    }

    /**
     * Wraps the returned URL in a webpage message. The title comes from share_pic_sub, and the
     * description is the share text with the week number. The thumbnail is decoded from mThumbPath
     * and turned into bytes. The scene follows mShareSession.
     */
    private SendMessageToWX.Req buildWeixinMsg(String url) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getString(R.string.share_pic_sub);
        msg.description = getShareContent();
        Bitmap thumbBmp = BitmapFactory.decodeFile(mThumbPath);
        msg.thumbData = HKCommonUtils.bmpToByteArray(thumbBmp, true);  // 设置缩略图

        // The bitmap is recycled once its bytes are taken, because only the byte array goes into
        // the message.
        thumbBmp.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The "webpage" prefix plus the millisecond count keeps each request's transaction id
        // distinct.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = mShareSession ? SendMessageToWX.Req.WXSceneSession
                : SendMessageToWX.Req.WXSceneTimeline;
        return req;
    }

    /**
     * Unlike the other targets, no key_thumb extra is passed for Weibo.
     */
    private void shareToSina() {
        createShareAudio();
        // Umeng Event
        MobclickAgent.onEvent(mContext, "share_sina_weibo", "play");
        HKLog.trace(TAG, "share image to sina, uri: " + getIntent().getData());
        Intent intent = new Intent(mContext, HKShareActivity.class);
        intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIBO);
        intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_FETAL);
        intent.putExtra("key_adult", (mDispType == HKRecording.TYPE_MAMA));
        intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
        intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
        intent.putExtra("key_img", mSharePath);
        intent.putExtra("key_audio", mShareAudioPath);
        startActivity(intent);
    }

    /**
     * Sends the share image and the audio copy as two attachments. The message/rfc822 type makes
     * the chooser list mail apps. Subject and body come from string resources, and the body
     * includes the week number.
     */
    private void shareToEmail() {
        mShareAudioPath = HKCommonUtils.getAudioPath() + File.separator +
                getResources().getString(R.string.share_pic_sub) +
                HKCommonUtils.getTimeString(mDate, "yyyy-MM-dd HH-mm-ss") +
                ".amr";
        File file = new File(mSharePath);
        createShareAudio();
        File fileAudio = new File(mShareAudioPath);
        Uri uri = Uri.fromFile(fileAudio);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.play_share_title));
        intent.putExtra(Intent.EXTRA_TEXT, getEmailContent());

        ArrayList<Uri> uris = new ArrayList<Uri>();
        // The image goes in first and the audio second in EXTRA_STREAM.
        uris.add(Uri.fromFile(file));
        uris.add(uri);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("message/rfc822");
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.play_share_email_title)), 0);
        MobclickAgent.onEvent(mContext, "share_email", "play");
    }

    /**
     * Formats the play_share_content string with the pregnancy week computed from the record time.
     */
    private String getShareContent() {
        final int week = HKCommonUtils.getWeekNum(mDate);
        return String.format(getString(R.string.play_share_content), week);
    }

    /**
     * Same as getShareContent, but with the email body string.
     */
    private String getEmailContent() {
        final int week = HKCommonUtils.getWeekNum(mDate);
        return String.format(getString(R.string.share_email_content), week);
    }

    /**
     * Removes both share files. mHandler calls it after each Weixin result, and the share dialog
     * calls it on cancel.
     */
    private void deleteShareImg() {
        HKLog.trace(TAG, "delete share image: " + mSharePath + ", " + mThumbPath);
        HKCommonUtils.deleteFile(mSharePath);
        HKCommonUtils.deleteFile(mThumbPath);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the history screen through stop instead of just closing.
        stop();
    }

    /**
     * Releases and drops the player, so the next startPlay builds a new player.
     */
    private void stopPlayer() {
        // The state becomes STATE_STOP even when no player exists.
        mCurrentState = STATE_STOP;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            // Logs the listening span only if one is being timed.
            umengPlayEvent();
        }
        // Removes any pending clock tick so the wave stops scrolling.
        mHandler.removeCallbacks(scrollUi);
    }

    private void checkAudio() {
        // A path that is empty, missing, or contains neither ".pcm" nor ".wav" ends in the dialog
        // that closes the screen.
        if (TextUtils.isEmpty(mFilePath) ||
                !HKCommonUtils.isFileExist(mFilePath) ||
                !(mFilePath.contains(".pcm") || mFilePath.contains(".wav"))) {
            showPlayDisableDialog();
            return;
        }

        // A .pcm file is converted in the background behind a wait dialog, and the player and UI
        // are built in the done callback. A .wav file is used right away.
        if (mFilePath.contains(".pcm")) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // Every ".pcm" in the path is replaced, so /a/rec1.pcm becomes /a/rec1.wav.
                    String wavPath = mFilePath.replace(".pcm", ".wav");
                    // The conversion uses the recorder's sample rate, 1 channel and 16 bits per
                    // sample.
                    if (HKAudioConverter.pcmToWav(mFilePath, wavPath,
                            HKRecordingProcess.SAMPLERATE_IN_HZ, 1, 16)) {
                        // On success the .pcm is deleted and the row's path1 points to the .wav,
                        // so later openings skip the conversion.
                        HKCommonUtils.deleteFile(mFilePath);
                        mFilePath = wavPath;

                        // Update database
                        ContentValues cv = new ContentValues();
                        cv.put("path1", wavPath);
                        ContentResolver resolver = mContext.getContentResolver();
                        resolver.update(mUri, cv, null, null);
                    } else {
                        HKLog.error(TAG, "checkAudio, pcmToWav err!");
                    }
                }
            };

            HKRunAsyncWithDialog dialog
                = new HKRunAsyncWithDialog(mContext, R.string.global_tip_waitting,
                    run, new HKRunAsyncWithDialog.OnRunAsyncWithDialogListener() {
                        @Override
                        public void onRunAsyncWithDialogDone() {
                            // This second initUi runs after initPlayer has replaced mDuration with
                            // the player's value, so the labels and the clamped times use the real
                            // length.
                            initPlayer();
                            initUi();
                        }
                    });
            dialog.run();
        } else {
            initPlayer();
            initUi();
        }
    }

    /**
     * Shows a spinner that cannot be dismissed and keeps it in mWaitDialog, which mHandler
     * dismisses or cancels when a Weixin result arrives.
     */
    private void showWaitConvertDialog() {
        mWaitDialog = new ProgressDialog(mContext);
        mWaitDialog.setTitle(null);
        mWaitDialog.setIcon(null);
        mWaitDialog.setMessage(getString(R.string.record_save_process));
        mWaitDialog.setCancelable(false);
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.show();
    }

    private void initUi() {
        // modifyTime runs first so the collectors hold clamped data before the view gets them.
        modifyTime();
        if (mDispType == HKRecording.TYPE_SAMPLE) {
            mPlayTitle.setText(R.string.history_sample_text);
        } else if (mDispType == HKRecording.TYPE_MAMA) {
            mPlayTitle.setText(R.string.pleasure_adult);
        }  else {
            String title = HKCommonUtils.getPlayTitle(this, mDate);
            if (mIsFromRecord) {
                title = getString(R.string.play_title_from_record) + " " + title;
            }
            mPlayTitle.setText(title);
        }
        mShowView.setDataList(mDataCollector, mTimeCollector, mTagCollector);
        mShowView.invalidate();
        mAverageText = String.valueOf(mAverage);
        // mDuration is rounded to whole seconds before it is split: 125400 ms becomes 125 s, shown
        // as minutes "02" and seconds "05".
        final int duration = Math.round((float) mDuration / 1000);
        mDurationText = String.format(getString(R.string.global_audio_time_format),
                df.format(duration / 60), df.format(duration % 60));
        // kk gives the hour as 1 to 24.
        mDateString = HKCommonUtils.getTimeString(mDate, "yyyy-MM-dd kk:mm");
        mInfo.updateInfo(mDateString, mAverageText, mDurationText);
        updateUi();
    }

    private void initPlayer() {
        // Does nothing if a player already exists, so play after pause or a repeated call keeps
        // the same player.
        if (mPlayer == null) {
            // Baby and mama records play their own file. Any other type plays the raw sample
            // through MediaPlayer.create, which returns a prepared player, so prepare is only
            // called for file playback.
            if (mDispType == HKRecording.TYPE_BABY || mDispType == HKRecording.TYPE_MAMA) {
                mPlayer = new MediaPlayer();
            } else {
                mPlayer = MediaPlayer.create(this, R.raw.sample);
            }
            try {
                if (mDispType == HKRecording.TYPE_BABY || mDispType == HKRecording.TYPE_MAMA) {
                    // A missing or empty file shows the dialog that closes the screen, and the
                    // data source is not set.
                    if (!HKCommonUtils.isFileExist(mFilePath) ||
                            HKCommonUtils.getFileSize(mFilePath) <= 0) {
                        showPlayDisableDialog();
                        return;
                    } else {
                        mPlayer.setDataSource(mFilePath);
                    }
                }
                mPlayer.setOnCompletionListener(this);
                if (mDispType == HKRecording.TYPE_BABY || mDispType == HKRecording.TYPE_MAMA) {
                    mPlayer.prepare();
                }
            } catch (IllegalArgumentException e) {
                HKLog.error(TAG, "initPlayer, " + e.getMessage());
                mPlayer.release();
                mPlayer = null;
                showPlayDisableDialog();
                return;
            } catch (IOException e) {
                HKLog.error(TAG, "initPlayer, " + e.getMessage());
                mPlayer.release();
                mPlayer = null;
                showPlayDisableDialog();
                return;
            }
            // The player's duration, in milliseconds, replaces the row or sample value.
            mDuration = mPlayer.getDuration();
        }
    }

    /**
     * Playback starts at the whole second under the current scroll position, the clock starts there
     * too, and the clock's first tick comes 50 ms later.
     */
    private void startPlay() {
        initPlayer();
        // initPlayer leaves mPlayer null when it fails, and playback stops here.
        if (mPlayer == null) {
            return;
        }
        milliseconds = 0;
        mPlayer.start();
        final int current = mScroll.getScrollX();
        int position = 0;
        // An int divided by the float unit width gives seconds. For example, scrollX 120 with
        // unitX 40 gives 3, so playback starts at 3000 ms.
        final float seconds = current / mShowView.getUnitX();
        position = Math.round(seconds) * 1000;
        mPlayer.seekTo(position);
        milliseconds = position;
        // The first tick comes 50 ms after the start; later ticks come every DURATION ms.
        mHandler.postDelayed(scrollUi, 50);
        mCurrentState = STATE_PLAYING;
        updateState();
        mUmengPlayStartTime = System.currentTimeMillis();
    }

    private void showPlayDisableDialog() {
        // The only way out is the OK button, which finishes the activity.
        new AlertDialog.Builder(mContext).setTitle(R.string.play_no_file_title)
        .setMessage(R.string.play_no_file_msg).setCancelable(false)
        .setPositiveButton(R.string.play_no_file_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();
    }

    private void updateUi() {
        // While playing and not dragged, the view scrolls to the clock: 2500 ms with unitX 40
        // gives x = 100 px.
        if (mCurrentState == STATE_PLAYING && !isMove) {
            final int x = (int) ((float) milliseconds / 1000 * mShowView.getUnitX());
            final long second = milliseconds / 1000;
            final String text = String.format(getString(R.string.global_audio_time_format),
                     df.format(second / 60), df.format(second % 60));
            mAudioTime.setText(text);
            mScroll.scrollTo(x, 0);
        }
        // In every state the time label and beat number are then set from the actual scroll
        // offset. For example, 100 px over 40 gives 2.5, which rounds to 3, so minutes "00" and
        // seconds "03".
        final int count = Math.round(mScroll.getScrollX() / mShowView.getUnitX());
        mFrequenceText.setText(String.format("%02d", getBeatValue(mScroll.getScrollX())));
        final String text = String.format(getString(R.string.global_audio_time_format),
                df.format(count / 60), df.format(count % 60));
        mAudioTime.setText(text);
    }

    /**
     * Turns the scroll offset into seconds and finds the pair of neighbouring beat times around
     * it, taking the nearer one; a tie goes to the later one. With times 0.5, 1.2 and 2.0 and an
     * offset of 1.5 s, 1.5 - 1.2 = 0.3 is less than 2.0 - 1.5 = 0.5, so index 1 is used. When no
     * pair holds the offset, index 0 is used. The result is the beat value at that index.
     */
    private int getBeatValue(int scrollX) {
        int index = 0;
        final float distance = mScroll.getScrollX()
                / mShowView.getUnitX();
        for (int i = 1; i < mTimeCollector.dataSize(); i++) {
            final float left = mTimeCollector.getCurrentData(i - 1);
            final float right = mTimeCollector.getCurrentData(i);
            if (distance >= left && distance <= right) {
                if (distance - left < right - distance) {
                    index = i - 1;
                } else {
                    index = i;
                }
            }
        }
        return mDataCollector.getCurrentData(index);
    }

    /**
     * Pads to two digits, so 5 is shown as "05".
     */
    private final DecimalFormat df = new DecimalFormat("00");
    /**
     * Clock step in milliseconds, and also the delay between scrollUi ticks.
     */
    private static final int DURATION = 100;

    private void modifyTime() {
        // A collector is cleared only when its string has content, so an empty string keeps the
        // earlier data. A token that is not a number throws NumberFormatException.
        if (!TextUtils.isEmpty(mData)) {
            final String[] datas = mData.split(",");
            mDataCollector.clearData();
            for (String data : datas) {
                mDataCollector.addData(Integer.valueOf(data));
            }
        }

        if (!TextUtils.isEmpty(mDataTime)) {
            final String[] datasTime = mDataTime.split(",");
            mTimeCollector.clearData();
            for (String dataTime : datasTime) {
                mTimeCollector.addData(Float.valueOf(dataTime));
            }
        }

        if (!TextUtils.isEmpty(mTagTime)) {
            final String[] datasTime = mTagTime.split(",");
            mTagCollector.clearData();
            for (String dataTime : datasTime) {
                mTagCollector.addData(Float.valueOf(dataTime));
            }
        }

        // Walking back from the end, each beat time past the duration is clamped to it, and the
        // walk stops at the first time that fits, saving its index. With a duration of 10000 ms
        // and times ending 9.5, 10.4, 11.0, the last two become 10.0 and the index lands on 9.5.
        int index = 0;
        for (int i = mTimeCollector.dataSize() - 1; i > 0; i--) {
            if (mTimeCollector.getCurrentData(i) * 1000 > mDuration) {
                mTimeCollector.setData(i, (float) mDuration / 1000);
            } else {
                index = i;
                break;
            }
        }
        // If the last time ends before the duration it is stretched to it. For example, 9.5 with
        // 10000 ms becomes 10.0, so the time axis reaches the end of the audio.
        if (mTimeCollector.getCurrentData(mTimeCollector.dataSize() - 1) * 1000 < mDuration) {
            mTimeCollector.setData(mTimeCollector.dataSize() - 1, (float) mDuration / 1000);
        }
        // From index onward every beat value is set to the value at index, the last time that fits,
        // so the clamped tail draws flat.
        final int data = mDataCollector.getCurrentData(index);
        for (int i = index; i < mDataCollector.dataSize(); i++) {
            mDataCollector.setData(i, data);
        }
    }

    private void updateState() {
        // Idle and pause show play, stop shows replay, and playing hides both.
        if (mCurrentState == STATE_IDLE) {
            mPlay.setVisibility(View.VISIBLE);
            mReplay.setVisibility(View.GONE);
        } else if (mCurrentState == STATE_STOP) {
            mPlay.setVisibility(View.GONE);
            mReplay.setVisibility(View.VISIBLE);
        } else if (mCurrentState == STATE_PLAYING) {
            mPlay.setVisibility(View.GONE);
            mReplay.setVisibility(View.GONE);
        } else if (mCurrentState == STATE_PAUSE) {
            mPlay.setVisibility(View.VISIBLE);
            mReplay.setVisibility(View.GONE);
        }
    }

    /**
     * Used by the back button, the back key and onBackPressed. It releases the player, opens the
     * history screen and closes this one.
     */
    private void stop() {
        stopPlayer();
        Intent intent = new Intent(mContext, HKHistoryActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Resumes from the second under the scroll, which may have moved while paused. milliseconds
     * is set to that second too, so the clock and the audio agree.
     */
    private void restart() {
        mHandler.postDelayed(scrollUi, 50);
        final int current = mScroll.getScrollX();
        int position = 0;
        final float seconds = current / mShowView.getUnitX();
        position = Math.round(seconds) * 1000;
        HKLog.trace(TAG, "restart audio, current position: " + position);
        mPlayer.seekTo(position);
        milliseconds = position;
        mPlayer.start();
        mCurrentState = STATE_PLAYING;
        // A pause may have come from a tap during a drag, so the drag flag is cleared to let the
        // clock drive the scroll again.
        isMove = false;
        updateState();
        mUmengPlayStartTime = System.currentTimeMillis();
    }

    /**
     * Freezes the clock by removing the pending tick, keeps the player for restart, and logs the
     * finished listening span. Callers only call it in STATE_PLAYING, since mPlayer must be
     * non-null.
     */
    private void pause() {
        HKLog.trace(TAG, "pause audio, current position: " + mScroll.getScrollX());
        mHandler.removeCallbacks(scrollUi);
        mPlayer.pause();
        mCurrentState = STATE_PAUSE;
        updateState();
        umengPlayEvent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key leaves through stop; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stop();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Moves the view to the wave end and shows replay. mPlayer is released and cleared so replay
     * creates a fresh player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        HKLog.trace(TAG, "play complete");
        // The completion event is logged before the state change, while the start time is still
        // set.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            umengPlayEvent();
        }
        mCurrentState = STATE_STOP;
        // ceil rounds the wave width up, so the view reaches the very end even when the width has
        // a fraction.
        mScroll.scrollTo((int) Math.ceil(mShowView.getWaveWidth()), 0);
        mHandler.removeCallbacks(scrollUi);
        // updateUi runs after the state becomes STATE_STOP, so it reads the label from the final
        // offset and does not scroll back to the clock.
        updateUi();
        updateState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        HKLog.error(TAG, "play error");
        mHandler.removeCallbacks(scrollUi);
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            umengPlayEvent();
        }
        mCurrentState = STATE_IDLE;
        updateState();
        return false;
    }

    /**
     * Each tick updates the view from the clock, adds DURATION ms and posts itself again, so the
     * loop runs until pause, stopPlayer, completion or error removes it.
     */
    private Runnable scrollUi = new Runnable() {
        @Override
        public void run() {
            updateUi();
            milliseconds += DURATION;
            mHandler.postDelayed(scrollUi, DURATION);
        }
    };

    /**
     * Only a single-row result is used; any other count is ignored. The cursor is closed in
     * every case.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        /**
         * For a sample record the resource array supplies the duration in seconds at 0, the
         * average at 1, the beat values at 2 and the beat times at 3. initPlayer runs before
         * initUi so the player's duration is used.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                // Type, file path and record time come from the row for every record type.
                mDispType = cursor.getInt(cursor.getColumnIndex("type"));
                mFilePath = cursor.getString(cursor.getColumnIndex("path1"));
                mDate = cursor.getLong(cursor.getColumnIndex("record_time"));

                if (mDispType == HKRecording.TYPE_SAMPLE) {
                    final String[] sampleValue = getResources().getStringArray(
                            R.array.sample_data);
                    mData = sampleValue[2];
                    mDuration = Integer.valueOf(sampleValue[0]) * 1000;
                    mAverage = Integer.valueOf(sampleValue[1]);
                    mDataTime = sampleValue[3];
                    initPlayer();
                    initUi();
                } else {
                    // For recordings the row supplies the beat data, duration and average. initUi
                    // shows them at once, and checkAudio then converts the file if needed, builds
                    // the player and draws again.
                    mDataTime = cursor.getString(cursor.getColumnIndex("beat_time"));
                    mTagTime = cursor.getString(cursor.getColumnIndex("tag_time"));
                    mData = cursor.getString(cursor.getColumnIndex("beat_value"));
                    mDuration = cursor.getLong(cursor.getColumnIndex("duration_time"));
                    mAverage = cursor.getInt(cursor.getColumnIndex("avg_heart_rate"));

                    initUi();
                    checkAudio();
                }
            }
            cursor.close();
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player and removes the clock tick before the activity goes away.
        stopPlayer();
        super.onDestroy();
    }
    
    private void umengPlayEvent(){
        // Sends the audio length and the time listened since the last start, both in milliseconds;
        // a pause 4200 ms after start sends "4200". Resetting to -1 means each span is logged
        // once.
        if(mUmengPlayStartTime >= 0){
            HashMap<String, String> hm = new HashMap<String, String>();
            hm.put("play_audio_duration", Long.toString(mDuration));
            hm.put("play_duration", Long.toString(System.currentTimeMillis() - mUmengPlayStartTime));
            MobclickAgent.onEvent(mContext, "play", hm);
            mUmengPlayStartTime = -1;
        }
    }

    // Audio set function
    private class HkAudioBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    HKLog.trace("HKPlayActivity", "detect headset plug out");
                    isWired = false;
                    setAudioNormal();
                } else if (intent.getIntExtra("state", 0) == 1) {
                    HKLog.trace("HKPlayActivity", "detect headset plug in");
                    if (isWired) {
                        setAudioOnSpeaker();
                    } else {
                        setAudioOnHeadset();
                    }
                }
            }
        }
    }

    /**
     * Call mode with the speakerphone on.
     */
    private void setAudioOnSpeaker() {
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        mAudioManager.setSpeakerphoneOn(true);
    }

    /**
     * Call mode with the speakerphone off, so sound goes to the headset.
     */
    private void setAudioOnHeadset() {
        mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        mAudioManager.setSpeakerphoneOn(false);
    }

    /**
     * Normal mode with the speakerphone flag on.
     */
    private void setAudioNormal() {
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(true);
    }

}
