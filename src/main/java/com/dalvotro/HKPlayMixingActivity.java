/*
 * Plays back stored mix recordings of one kind, chosen by the "type" extra, and lets the user step
 * through them, play or stop them, and share them. onCreate starts an asynchronous provider query;
 * BackgroundQueryHandler keeps the returned cursor on the requested row, and initData copies that
 * row into fields, fills the three collectors and prepares the MediaPlayer. While playing, a
 * Handler loop advances its own millisecond counter every 200 ms and redraws the progress bar,
 * time text and number display from the beat collector. Prev and next move the shared cursor
 * cyclically and reload. Sharing renders an image, converts the audio under a progress dialog,
 * then hands the file paths to HKShareActivity or an email chooser, while audio routing is saved
 * in onCreate, switched in onResume and by a headset receiver, and restored in onPause.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.Utils.HKRunAsyncWithDialog;
import com.dalvotro.analysis.HKAudioConverter;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.recorder.HKFloatDataCollector;
import com.dalvotro.recorder.HKWaveDataCollector;
import com.dalvotro.view.HKCreateShareImgView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class HKPlayMixingActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private String TAG = "HKPlayMixingActivity";

	/**
	 * Action of the system headset plug broadcast; registerHeadsetPlugReceiver filters on it.
	 */
	private final String INTENT_HANDSET_PLUGIN = "android.intent.action.HEADSET_PLUG";

	/**
	 * Token passed to cancelOperation and startQuery; onQueryComplete does not look at it.
	 */
	private final int ACTION_QUERY = 0;

	private HkAudioBroadcast mAudioReceiver = null;

	private static final int STATE_IDLE = 0;
	private static final int STATE_PLAYING = 1;
	private static final int STATE_STOP = 2;
	private static final int STATE_PAUSE = 3;
	/**
	 * Only STATE_PLAYING is ever compared: the play button, startPlayer and onStop branch on it,
	 * and every other value just means "not playing".
	 */
	private int mCurrentState = STATE_IDLE;

	/**
	 * Holds every row of this mix type once the query returns rows; its position is the current
	 * recording, moved by onQueryComplete, prePlayer and nextPlayer, and it stays null until then.
	 * Closed in onDestroy.
	 */
	private Cursor mCursor;
	private BackgroundQueryHandler mBackgroundQueryHandler;
	/**
	 * Beat values drive the number display during playback; all three collectors feed the baby
	 * share image.
	 */
	private HKWaveDataCollector mDataCollector = new HKWaveDataCollector();
	private HKFloatDataCollector mTimeCollector = new HKFloatDataCollector();
	private HKFloatDataCollector mTagCollector = new HKFloatDataCollector();
	private Context mContext;

	// UI element
	private Button mBack;
	private View mLeftView;
	private View mRightView;
	private ImageButton mPlayButton;
	private ImageButton mPrevButton;
	private ImageButton mNextButton;
	private ImageButton mShareButton;
	private TextView mFQNum;
	private TextView mTitle;
	private TextView mTimeStart;
	private TextView mTimeDur;
	private TextView mLeftTitle;
	private TextView mLeftSummary;
	private TextView mRightTitle;
	private TextView mRightSummary;
	private ProgressBar mProgressBar;

	/**
	 * Values of the current cursor row, overwritten by initData each time the cursor moves.
	 */
	private String mFilePath = null;
	private long mDate;
	private int type;
	private String mData = null;
	private String mDataTime = null;
	private String mTagTime = null;
	private String mDateString;
	/**
	 * Share outputs: the image and thumbnail paths are set in showSharedialog, the audio path in
	 * convertWAVToAMR.
	 */
	private String mAverageText;
	private String mSharePath = null;
	private String mThumbPath = null;
	private String mShareAudioPath = null;
	private MediaPlayer mPlayer = null;
	private long mDurLong;
	private int recordID;
	private String mSongName;

	/**
	 * Audio state at creation: mOrigMode and isSpeakOn are restored in onPause, and isWired is
	 * cleared by the receiver when a headset is unplugged.
	 */
	private boolean isSpeakOn;
	private boolean isWired;
	private int mOrigMode;
	private AudioManager mAudioManager;

	/**
	 * Pads to two digits, so 5 becomes "05"; used for minute and second fields.
	 */
	DecimalFormat df = new DecimalFormat("00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play_mix_layout);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mContext = this;

		mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Read before this screen changes any routing, so onPause can put the original mode back.
		mOrigMode = mAudioManager.getMode();
		isSpeakOn = mAudioManager.isSpeakerphoneOn();
		isWired = mAudioManager.isWiredHeadsetOn();

		Intent intent = getIntent();
		// Defaults to 0; onQueryComplete looks for the row whose _id equals this value.
		recordID = intent.getIntExtra("recordId", 0);
		type = intent.getIntExtra("type", 0);

		// Must run after type is read, because the titles are chosen from the type flags.
		initUI();

		// Starts empty; a data source is set only when initMusicData runs after the query returns.
		mPlayer = new MediaPlayer();

		mBackgroundQueryHandler = new BackgroundQueryHandler(getContentResolver());

		// construct data to query database
		mBackgroundQueryHandler.cancelOperation(ACTION_QUERY);
		String whereClause = "";
		// Baby is tested first, so if both flag bits are set the baby filter wins; if neither is
		// set the where clause stays empty.
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			whereClause += "type=8";
		} else if ((type & HKRecording.TYPE_MIX_MAMA) > 0) {
			whereClause += "type=16";
		}

		try {
			// Returns at once; the cursor arrives later in onQueryComplete.
			mBackgroundQueryHandler.startQuery(ACTION_QUERY, null, HKRecording.CONTENT_URI, null, whereClause, null,
					null);
		} catch (SQLiteException e) {
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		HKARAbnormalUtil.getInstance().start();

		// Unregistering first keeps a repeated onResume from registering a second receiver.
		unregisterHeadsetPlugReceiver();
		registerHeadsetPlugReceiver();

		// A headset present at creation selects in-call mode with speaker on; one plugged in since
		// selects in-call mode with speaker off; otherwise normal mode with speaker on.
		if (isWired) {
			setAudioOnSpeaker();
		} else if (mAudioManager.isWiredHeadsetOn()) {
			setAudioOnHeadset();
		} else {
			setAudioNormal();
		}

	}

	@Override
	protected void onDestroy() {
		// stopPlayer clears the timer and resets the player before release frees it; mPlayer
		// itself is not set to null.
		stopPlayer();
		if (mPlayer != null) {
			mPlayer.release();
		}
		// The activity owns the cursor once onQueryComplete assigns it.
		if (mCursor != null) {
			mCursor.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		HKARAbnormalUtil.getInstance().stop();

		// Removing the receiver first keeps plug events from changing routing while paused, before
		// the saved mode and speaker state are restored.
		unregisterHeadsetPlugReceiver();

		mAudioManager.setMode(mOrigMode);
		mAudioManager.setSpeakerphoneOn(isSpeakOn);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mCurrentState == STATE_PLAYING) {
			pausePlayer();
		}
	}

	public void onBackPressed() {
		back();
	};

	/**
	 * Resetting the player stops sound at once, before finish.
	 */
	private void back() {
		if (mPlayer != null) {
			mPlayer.reset();
		}
		finish();
	}

	private Handler mHandler = new Handler();
	/**
	 * Playback clock for the UI, counted by seekBarUi itself rather than read from the player.
	 */
	private int milliseconds = 0;
	/**
	 * Each run draws the current counter, adds 200 and reposts itself, so it keeps running until
	 * removeCallbacks in stopPlayer, prePlayer, nextPlayer or onError. Started 100 ms after play,
	 * it shows 0, then 200, 400 ms on later ticks.
	 */
	private Runnable seekBarUi = new Runnable() {

		public void run() {
			updateSeekBarUI(milliseconds);
			milliseconds += 200;

			mHandler.postDelayed(seekBarUi, 200);
		}
	};

	private void updateSeekBarUI(int timeMs) {
		// The bar's maximum is the duration in milliseconds (set in initData), so timeMs maps onto
		// it directly.
		mProgressBar.setProgress(timeMs);
		// Two samples per second of playback: 3400 ms rounds to 3 s, giving index 6. The modulo
		// wraps past the end; an empty collector gives index 0, which reads as 0.
		int pos = Math.round(timeMs / 1000.0f) * 2 % Math.max(1, mDataCollector.dataSize());
		int v = mDataCollector.getCurrentData(pos);

		updateFQNum(v);
		updateTime(timeMs);
	}

	/**
	 * Pads to three characters: 7 gives "007", 42 gives "042", 123 stays "123".
	 */
	private void updateFQNum(int beatValue) {
		if (beatValue < 10) {
			mFQNum.setText("00" + beatValue);
		} else if (beatValue >= 10 && beatValue < 100) {
			mFQNum.setText("0" + beatValue);
		} else {
			mFQNum.setText("" + beatValue);
		}
	}

	private void updateTime(int timeMs) {
		// minute : second
		int currentTime = Math.round(timeMs / 1000.0f);
		String timeStamp = String.format(mContext.getString(R.string.global_audio_time_format),
				df.format(currentTime / 60), df.format(currentTime % 60));
		mTimeStart.setText(timeStamp);
	}

	/**
	 * Looks up the views and wires the buttons; where neither type flag is set, the titles keep
	 * the layout's own text.
	 */
	private void initUI() {

		mTitle = (TextView)findViewById(R.id.play_mix_title);
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			mTitle.setText(R.string.play_mix_title1);
		} else if ((type & HKRecording.TYPE_MIX_MAMA) > 0) {
			mTitle.setText(R.string.play_mix_title2);
		}

		mBack = (Button)findViewById(R.id.play_mix_back);
		mBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				back();
			}
		});

		mFQNum = (TextView)findViewById(R.id.play_mix_fq_num);

		mLeftTitle = (TextView)findViewById(R.id.play_mix_left_title);
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			mLeftTitle.setText(R.string.play_mix_baby_heart);
		} else if ((type & HKRecording.TYPE_MIX_MAMA) > 0) {
			mLeftTitle.setText(R.string.play_mix_mama_heart);
		}

		mLeftView = findViewById(R.id.play_mix_left_view);
		mLeftSummary = (TextView)findViewById(R.id.play_mix_left_summary);
		mRightTitle = (TextView)findViewById(R.id.play_mix_right_title);
		mRightView = findViewById(R.id.play_mix_right_view);
		mRightSummary = (TextView)findViewById(R.id.play_mix_right_summary);
		mProgressBar = (ProgressBar)findViewById(R.id.play_mix_time_pb);
		mTimeStart = (TextView)findViewById(R.id.play_mix_time_start);
		mTimeDur = (TextView)findViewById(R.id.play_mix_time_dur);

		mPlayButton = (ImageButton)findViewById(R.id.play_mix_play);
		mPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The button toggles play and stop, not pause: stopping rewinds to the start
				// through stopPlayer.
				if (mCurrentState == STATE_PLAYING) {
					stopPlayer();
				} else {
					startPlayer();
				}
			}
		});
		mPrevButton = (ImageButton)findViewById(R.id.play_mix_prev);
		mPrevButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				prePlayer();
			}
		});
		mNextButton = (ImageButton)findViewById(R.id.play_mix_next);
		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				nextPlayer();
			}
		});
		mShareButton = (ImageButton)findViewById(R.id.play_mix_share);
		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showSharedialog();
			}
		});
	}

	private void showSharedialog() {
		// Playback stops first so the player is reset before the share files are built.
		if (mPlayer != null && mPlayer.isPlaying()) {
			stopPlayer();
		}

		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			// baby musical
			HKCreateShareImgView creater = new HKCreateShareImgView(mContext, null);
			// The baby image is drawn from the collected data with the date and average text; save
			// returns the image path and saveThumb the thumbnail path.
			creater.setDataList(mDataCollector, mTimeCollector, mTagCollector);
			creater.setIntroduceInfo(mDateString, mAverageText);
			mSharePath = creater.save(mDate);
			mThumbPath = creater.saveThumb();
		} else if ((type & HKRecording.TYPE_MIX_MAMA) > 0) {
			// mama sleeping
			mThumbPath = HKCommonUtils.getAudioPath() + File.separator + "sleep_music.jpg";
			mSharePath = mThumbPath;
			makeBitmap();
		}

		// A file missing here, such as a failed bitmap write, ends the flow with an error toast
		// before any dialog shows.
		if (!HKCommonUtils.isFileExist(mSharePath)) {
			Toast.makeText(mContext, R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
			HKLog.error(TAG, "share path is empty");
			return;
		}

		new AlertDialog.Builder(mContext).setTitle(R.string.play_share_dialog_title)
				.setItems(R.array.share_item_name, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// which is the chosen row of share_item_name; convertWAVToAMR maps it to a
						// share method.
						convertWAVToAMR(which);
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();

						// Cancelling the chooser removes the share image and thumbnail just
						// written.
						deleteShareImg();
					}

				}).create().show();
	}

	/**
	 * Needs the cursor on a valid row. The duration, in milliseconds, is rounded to seconds for
	 * the label: 65600 ms gives 66 s, shown as "01" and "06".
	 */
	private void initData() {
		mFilePath = mCursor.getString(mCursor.getColumnIndex("path1"));
		mDate = mCursor.getLong(mCursor.getColumnIndex("record_time"));
		mData = mCursor.getString(mCursor.getColumnIndex("beat_value"));
		mDataTime = mCursor.getString(mCursor.getColumnIndex("beat_time"));
		mTagTime = mCursor.getString(mCursor.getColumnIndex("tag_time"));
		mAverageText = String.valueOf(mCursor.getInt(mCursor.getColumnIndex("avg_heart_rate")));
		mDurLong = mCursor.getLong(mCursor.getColumnIndex("duration_time"));

		mSongName = mCursor.getString(mCursor.getColumnIndex("data0"));

		int durInt = Math.round(mDurLong / 1000.0f);
		String timeStamp = String.format(this.getString(R.string.global_audio_time_format),
				df.format(durInt / 60), df.format(durInt % 60));

		// Any type without the baby flag, not only mama, takes the plain date format.
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			//baby
			mDateString = HKCommonUtils.getPlayTitle(this, mDate);
		} else {
			//mama
			mDateString = HKCommonUtils.getTimeString(mDate, "yyyy-MM-dd");
		}

		collectData();

		mLeftSummary.setText(mDateString);
		mRightTitle.setText(mSongName);
		mRightSummary.setText(timeStamp);

		mProgressBar.setMax((int)mDurLong);
		mTimeDur.setText(timeStamp);

		// Runs last so the player is prepared with the mFilePath just read.
		initMusicData();
	}

	/**
	 * Each column is a comma-separated list, so "120,125" adds 120 and then 125; a token that does
	 * not parse throws a NumberFormatException that nothing here catches.
	 */
	private void collectData() {
		if (!TextUtils.isEmpty(mData)) {
			String[] nums = mData.split(",");
			mDataCollector.clearData();
			for (String numStr : nums) {
				mDataCollector.addData(Integer.valueOf(numStr));
			}
		}

		if (!TextUtils.isEmpty(mDataTime)) {
			String[] dataTime = mDataTime.split(",");
			mTimeCollector.clearData();
			for (String time : dataTime) {
				mTimeCollector.addData(Float.valueOf(time));
			}
		}

		if (!TextUtils.isEmpty(mTagTime)) {
			String[] tagTime = mTagTime.split(",");
			mTagCollector.clearData();
			for (String tag : tagTime) {
				mTagCollector.addData(Float.valueOf(tag));
			}
		}
	}

	/**
	 * Steps back one row and wraps: with three rows, from the first it goes to the third. The
	 * player is reset and re-prepared by initData, and the UI and timer go back to zero.
	 */
	private void prePlayer() {
		mCurrentState = STATE_IDLE;
		if (mPlayer != null) {
			mPlayer.reset();
		}

		if (mCursor.isFirst()) {
			mCursor.moveToLast();
		} else {
			mCursor.moveToPrevious();
		}
		initData();

		milliseconds = 0;
		updateSeekBarUI(0);
		updateFQNum(0);
		mPlayButton.setImageResource(R.drawable.play_mix_play);
		mHandler.removeCallbacks(seekBarUi);
	}

	/**
	 * Mirror of prePlayer: from the last row it wraps to the first.
	 */
	private void nextPlayer() {
		mCurrentState = STATE_IDLE;
		if (mPlayer != null) {
			mPlayer.reset();
		}
		if (mCursor.isLast()) {
			mCursor.moveToFirst();
		} else {
			mCursor.moveToNext();
		}
		initData();

		milliseconds = 0;
		updateSeekBarUI(0);
		updateFQNum(0);
		mPlayButton.setImageResource(R.drawable.play_mix_play);
		mHandler.removeCallbacks(seekBarUi);
	}

	/**
	 * Rewinds rather than pauses: reset followed by initMusicData prepares the same file again, so
	 * the next start plays from the beginning.
	 */
	private void stopPlayer() {
		mCurrentState = STATE_STOP;
		if (mPlayer != null) {
			milliseconds = 0;
			mPlayer.reset();
		}
		initMusicData();
		updateSeekBarUI(0);
		updateFQNum(0);
		mPlayButton.setImageResource(R.drawable.play_mix_play);
		mHandler.removeCallbacks(seekBarUi);
	}

	private void pausePlayer() {

	}

	/**
	 * The counter starts at 0 because the player was last prepared fresh, from the beginning; the
	 * first UI tick comes after 100 ms.
	 */
	private void startPlayer() {
		if (mCurrentState == STATE_PLAYING) {
			return;
		}
		mCurrentState = STATE_PLAYING;
		milliseconds = 0;
		mPlayer.start();
		mPlayButton.setImageResource(R.drawable.play_mix_pause);
		mHandler.postDelayed(seekBarUi, 100);
	}

	/**
	 * A missing or empty file only raises a toast; setDataSource or prepare then throws, the
	 * exception is logged, and the player stays unprepared.
	 */
	private void initMusicData() {
		try {
			if (!HKCommonUtils.isFileExist(mFilePath) || HKCommonUtils.getFileSize(mFilePath) <= 0) {
				Toast.makeText(mContext, R.string.play_no_file_msg, Toast.LENGTH_SHORT).show();
			}
			mPlayer.reset();
			mPlayer.setDataSource(mFilePath);
			mPlayer.prepare();

			// Replaces any earlier completion listener on mPlayer. On completion it rewinds
			// through stopPlayer, prepares once more, and ends in STATE_IDLE.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayer();
					initMusicData();
					mCurrentState = STATE_IDLE;
				}
			});

		} catch (Exception e) {
			HKLog.printExceptionStackTrace(e);
		}
	}

	private void setAudioOnSpeaker() {
		// In-call mode with the speaker forced on.
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		mAudioManager.setSpeakerphoneOn(true);
	}

	private void setAudioOnHeadset() {
		// In-call mode with the speaker off, so sound goes to the headset.
		mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		mAudioManager.setSpeakerphoneOn(false);
	}

	private void setAudioNormal() {
		// Normal mode with the speaker on.
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		mAudioManager.setSpeakerphoneOn(true);
	}

	private void unregisterHeadsetPlugReceiver() {
		// Null check lets this run when nothing is registered; clearing the field makes a second
		// call do nothing.
		if (null != mAudioReceiver) {
			unregisterReceiver(mAudioReceiver);
			mAudioReceiver = null;
		}
	}

	private void registerHeadsetPlugReceiver() {
		mAudioReceiver = new HkAudioBroadcast();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_HANDSET_PLUGIN);

		registerReceiver(mAudioReceiver, intentFilter);
	}

	/**
	 * Reads the "state" extra of the plug broadcast: 0 is unplug and 1 is plug; other values and
	 * intents without the extra are ignored. On plug, isWired is still true only if a headset was
	 * present at creation and has not been unplugged since.
	 */
	private class HkAudioBroadcast extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					HKLog.trace(TAG, "detect headset plug out");
					isWired = false;
					setAudioNormal();
				} else if (intent.getIntExtra("state", 0) == 1) {
					HKLog.trace(TAG, "detect headset plug in");
					if (isWired) {
						setAudioOnSpeaker();
					} else {
						setAudioOnHeadset();
					}
				}
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		HKLog.error(TAG, "play error");
		mHandler.removeCallbacks(seekBarUi);
		if (mPlayer != null) {
			mPlayer.stop();
		}
		mCurrentState = STATE_IDLE;
		return false;
	}

	private final class BackgroundQueryHandler extends AsyncQueryHandler {
		public BackgroundQueryHandler(ContentResolver contentResolver) {
			super(contentResolver);
		}

		/**
		 * Runs only when rows came back. With none, the cursor is closed, mCursor stays null and
		 * nothing is shown.
		 * Otherwise the cursor is walked to the row whose _id matches the recordId extra before
		 * that row is loaded.
		 */
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (cursor.getCount() > 0) {
				mCursor = cursor;
				mCursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					int _recordId = cursor.getInt(cursor.getColumnIndex("_id"));
					if (_recordId == recordID) {
						break;
					}
					mCursor.moveToNext();
				}
				initData();
			} else {
				cursor.close();
			}
		}

		/**
		 * Left empty; this screen starts no deletes.
		 */
		protected void onDeleteComplete(int token, Object cookie, int result) {
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		HKLog.trace(TAG, "play complete");
		if (mPlayer != null) {
			mPlayer.stop();
		}
		stopPlayer();
	}

	/**
	 * Gives HKRunAsyncWithDialog a conversion runnable and a done listener; the share method runs
	 * from the done callback, after the conversion runnable has returned. Indices 0 to 5 pick a
	 * target and any other does nothing.
	 */
	private void convertWAVToAMR(final int which) {
		new HKRunAsyncWithDialog(mContext, R.string.record_save_process, new Runnable() {
			@Override
			public void run() {
				// The name comes from the title text, which initUI sets from the mix type, so
				// every recording of one type converts to the same path.
				mShareAudioPath = HKCommonUtils.getAudioPath() + File.separator + mTitle.getText() + ".amr";
				HKAudioConverter.wavToAmr(mFilePath, mShareAudioPath);
			}
		} , new HKRunAsyncWithDialog.OnRunAsyncWithDialogListener() {

			@Override
			public void onRunAsyncWithDialogDone() {
				switch (which) {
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
						break;

					default:
						break;
				}
			}
		}).run();
	}

	/**
	 * Passes the action, baby or mama kind, week and day derived from mDate, and the image,
	 * thumbnail and audio paths to HKShareActivity.
	 */
	private void shareToWeixin() {
		HKLog.trace(TAG, "share image to wx, uri: " + getIntent().getData());
		Intent intent = new Intent(mContext, HKShareActivity.class);
		intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIXIN);
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			// baby
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_BABY);
		} else {
			// mom
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MAMA);
		}

		intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
		intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
		intent.putExtra("key_img", mSharePath);
		intent.putExtra("key_thumb", mThumbPath);
		intent.putExtra("key_audio", mShareAudioPath);
		startActivity(intent);
	}

	/**
	 * Same extras as shareToWeixin, with the WEIXINQUAN action.
	 */
	private void shareToWeixinQuan() {
		HKLog.trace(TAG, "share image to wxquan, uri: " + getIntent().getData());
		Intent intent = new Intent(mContext, HKShareActivity.class);
		intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIXINQUAN);
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			// baby
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_BABY);
		} else {
			// mom
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MAMA);
		}
		intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
		intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
		intent.putExtra("key_img", mSharePath);
		intent.putExtra("key_thumb", mThumbPath);
		intent.putExtra("key_audio", mShareAudioPath);
		startActivity(intent);
	}

	/**
	 * Same extras as shareToWeixin, with the QQ action.
	 */
	private void shareToQQ() {
		HKLog.trace(TAG, "share image to wxquan, uri: " + getIntent().getData());

		Intent intent = new Intent(mContext, HKShareActivity.class);
		intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_QQ);
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			// baby
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_BABY);
		} else {
			// mom
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MAMA);
		}

		intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
		intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
		intent.putExtra("key_img", mSharePath);
		intent.putExtra("key_thumb", mThumbPath);
		intent.putExtra("key_audio", mShareAudioPath);
		startActivity(intent);
	}

	/**
	 * Same extras as shareToWeixin, with the QQZONE action.
	 */
	private void shareToQQZone() {
		HKLog.trace(TAG, "share image to wxquan, uri: " + getIntent().getData());

		Intent intent = new Intent(mContext, HKShareActivity.class);
		intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_QQZONE);
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			// baby
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_BABY);
		} else {
			// mom
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MAMA);
		}

		intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
		intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
		intent.putExtra("key_img", mSharePath);
		intent.putExtra("key_thumb", mThumbPath);
		intent.putExtra("key_audio", mShareAudioPath);
		startActivity(intent);
	}

	/**
	 * Records an analytics event first; unlike the other share methods it sends no thumbnail
	 * extra.
	 */
	private void shareToSina() {
		MobclickAgent.onEvent(mContext, "share_sina_weibo", "play");
		HKLog.trace(TAG, "share image to sina, uri: " + getIntent().getData());
		Intent intent = new Intent(mContext, HKShareActivity.class);
		intent.putExtra("key_action", HKShareActivity.ACTION_SHARE_TO_WEIBO);
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			// baby
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_BABY);
		} else {
			// mom
			intent.putExtra("key_type", HKShareActivity.TYPE_SHARE_MAMA);
		}

		intent.putExtra("key_week", HKCommonUtils.getWeekNum(mDate));
		intent.putExtra("key_day", HKCommonUtils.getWeekDay(mDate));
		intent.putExtra("key_img", mSharePath);
		intent.putExtra("key_audio", mShareAudioPath);

		startActivity(intent);
	}

	/**
	 * Attaches files by file URIs: the baby kind sends image then audio, the other kind sends
	 * audio only. The message/rfc822 type makes the chooser list mail apps.
	 */
	private void shareToEmail() {
		File file = new File(mSharePath);
		File shareFile = new File(mShareAudioPath);

		Uri audioUri = Uri.fromFile(shareFile);
		ArrayList<Uri> imageUris = new ArrayList<Uri>();

		Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getString(R.string.main_musical));
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.share_baby_content));

			imageUris.add(Uri.fromFile(file));
		} else {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getString(R.string.main_sleeping));
			intent.putExtra(android.content.Intent.EXTRA_TEXT,
					getString(R.string.share_mami_content));
		}

		imageUris.add(audioUri);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

		intent.setType("message/rfc822");
		startActivityForResult(
				Intent.createChooser(intent,
						getString(R.string.play_share_email_title)), 0);
		MobclickAgent.onEvent(mContext, "share_email", "playMusic");
	}

	/**
	 * Picks the share text by kind, the same strings shareToEmail puts in EXTRA_TEXT.
	 */
	private String getShareContent() {
		String content = "";
		if ((type & HKRecording.TYPE_MIX_BABY) > 0) {
			// baby
			content = getString(R.string.share_baby_content);
		} else {
			// mom
			content = getString(R.string.share_mami_content);
		}
		return content;
	}

	private void deleteShareImg() {
		// Both paths can be the same file in the mama case.
		HKLog.trace(TAG, "delete share image: " + mSharePath + ", " + mThumbPath);
		HKCommonUtils.deleteFile(mSharePath);
		HKCommonUtils.deleteFile(mThumbPath);
	}

	/**
	 * Draws on a copy of the sleep_music drawable: two 26 px lines at (30,70) and (30,100), the
	 * song name at 36 px at y 180, the clock icon at (30,210), and the duration at y 240. Its x is
	 * clock width times 1.5 plus 30, so a 40 px clock puts it at 90.
	 */
	public void makeBitmap() {
		Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_music);
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap newb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		Bitmap clock = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_clock);
		Canvas cv = new Canvas(newb);
		cv.drawBitmap(src, 0, 0, null);

		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(3);
		paint.setAntiAlias(true);
		paint.setTextSize(26);

		String lineone = getString(R.string.mix_share_lineone);
		String linetwo = getString(R.string.mix_share_linetwo);

		cv.drawText(lineone, 30, 70, paint);
		cv.drawText(linetwo, 30, 100, paint);
		paint.setTextSize(36);
		cv.drawText(mSongName, 30, 180, paint);
		cv.drawBitmap(clock, 30, 210, null);

		// Same rounding as initData, so the image shows the same duration label as the screen.
		int durInt = Math.round(mDurLong / 1000.0f);
		String timeStamp = String.format(this.getString(R.string.global_audio_time_format),
				df.format(durInt / 60), df.format(durInt % 60));
		paint.setTextSize(26);

		cv.drawText(timeStamp, clock.getWidth() * 3 / 2 + 30, 240, paint);

		cv.save(Canvas.ALL_SAVE_FLAG);
		// 存储新合成的图片
		cv.restore();
		saveBitmap(newb);
	}

	/**
	 * Deletes any old file, then writes a JPEG at quality 90 to the fixed path showSharedialog
	 * checks. Write errors are printed and swallowed, so that existence check is what catches a
	 * failure.
	 */
	public void saveBitmap(Bitmap src) {
		String path = HKCommonUtils.getAudioPath() + "/sleep_music.jpg";
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}

		try {
			FileOutputStream out = new FileOutputStream(f);
			src.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
