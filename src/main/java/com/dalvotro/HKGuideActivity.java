/*
 * Runs a portrait guide of paged screens, where a page change from the scroll view checks the
 * matching radio indicator and entering page 1 plays a bundled sample audio. A wave view scrolls
 * in step with that audio. onCreate reads sample data from a string array resource. initPlayer
 * then replaces the duration with the player's real length, and initUi parses the data through
 * modifyTime, draws the wave and shows the starting state. While audio plays, the Handler reruns
 * scrollUi every 100 ms, and updateUi maps the player position to a scroll offset, a time label
 * and the nearest beat value. initialize must run before initPlayer and initUi, and initPlayer
 * before initUi, because both use the views and updateUi reads mPlayer.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.recorder.HKFloatDataCollector;
import com.dalvotro.recorder.HKWaveDataCollector;
import com.dalvotro.view.HKPlayInfo;
import com.dalvotro.view.HKPlayWaveView;
import com.dalvotro.view.HKScrollView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HKGuideActivity extends Activity {
	private static String TAG = "HKGuideActivity";
	private LinearLayout mScroll;
	private HKPlayWaveView mShowView;
	private TextView mAudioTime, mFrequenceText;
	private HKPlayInfo mInfo;
	private LinearLayout mGuideBuy;
	private ImageButton mMuteBtn;

	private String mData = null, mAverageText, mDurationText, mDateString,
			mDataTime = null, mTagTime = null;

	private long mDuration;
	private int mAverage;
	private long mDate;

	/**
	 * Last page index reported by the scroll view; it starts at 0, so the first arrival on page 1
	 * always starts playback.
	 */
	private int mPrevId;

	private MediaPlayer mPlayer = null;
	/**
	 * Mirrors the mute state set on the music stream; onDestroy unmutes it whatever this holds.
	 */
	private boolean isMute = false;
	private AudioManager mAudioManager;

	private HKScrollView hkScroll;
	private ArrayList<RadioButton> array;

	private HKWaveDataCollector mDataCollector;
	private HKFloatDataCollector mTimeCollector;
	private HKFloatDataCollector mTagCollector;

	private ImageView ivEnter; // 点击跳转到首页
	/**
	 * Only value 0 makes the enter button open the main page; any other value just closes the
	 * guide.
	 */
	private int flag; // 标志页面跳转的方向，0=Launcher--->MainActivity

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HKLog.trace(TAG, "Enter the guide page");
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置竖屏模式

		setContentView(R.layout.guide_layout);
		mContext = this;

		mDataCollector = new HKWaveDataCollector();
		mTimeCollector = new HKFloatDataCollector();
		mTagCollector = new HKFloatDataCollector();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// 根据分辨率的不同，修改字体大小
		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		flag = getIntent().getIntExtra("flag_page", 0);
		
		TextView tvGuide5Top = (TextView) findViewById(R.id.guide_text5_top);
		TextView tvGuide5Bottom = (TextView) findViewById(R.id.guide_text5_bottom);
		// Either dimension at or below the limit is enough, so a 480x854 screen also gets the
		// smaller 16/14 sizes.
		if ((width <= 480) || (height <= 800)) {
		  tvGuide5Top.setTextSize(16);
		  tvGuide5Bottom.setTextSize(14);
		}
		
		RadioButton rb0 = (RadioButton) findViewById(R.id.rb_zero);
		RadioButton rb1 = (RadioButton) findViewById(R.id.rb_first);
		RadioButton rb2 = (RadioButton) findViewById(R.id.rb_second);
		RadioButton rb3 = (RadioButton) findViewById(R.id.rb_third);
		array = new ArrayList<RadioButton>();
		array.add(rb0);
		array.add(rb1);
		array.add(rb2);
		array.add(rb3);

		ivEnter = (ImageView) findViewById(R.id.iv_enter);
		ivEnter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			  HKLog.trace(TAG, "Click the enter button");
				openMainPage(); // 打开首页
				finish();
			}
		});
		hkScroll = (HKScrollView) findViewById(R.id.scrollLayout);
		hkScroll.setOnViewChangeListener(new HKScrollView.OnViewChangeListener() {

			@Override
			public void OnViewChange(int view) {
			  HKLog.trace(TAG, "Scroll the guide page, the current page:" + view);
				// The page index doubles as the list position, so pages 0 to 3 map to the four
				// indicators in the order they were added.
				RadioButton rb = array.get(view);
				rb.setChecked(true);
				if (view == 1) {
					// Repeated callbacks for page 1 do not restart the audio from the beginning.
					if (mPrevId != 1) {
						startPlay();
					}
				} else {
					// Every page other than 1 stops and releases the player and cancels the scroll
					// updates.
					stopPlayer();
				}
				mPrevId = view;
			}
		});
		initialize();

		mDate = System.currentTimeMillis();
		String[] dataaArray = getResources().getStringArray(R.array.sample_data);
		mData = dataaArray[2];
		// Seconds are converted to milliseconds, but initPlayer then overwrites this with the
		// player's own duration.
		mDuration = Integer.valueOf(dataaArray[0]) * 1000;
		mAverage = Integer.valueOf(dataaArray[1]);
		mDataTime = dataaArray[3];

		initPlayer();
		initUi();
	}

	private void initialize() {
		mMuteBtn = (ImageButton) findViewById(R.id.guide_mute);
		mMuteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click flips the music stream mute and swaps the icon to match the new
				// state.
				if (isMute) {
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
					mMuteBtn.setImageResource(R.drawable.guide_sound_open);
				} else {
					mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
					mMuteBtn.setImageResource(R.drawable.guide_sound_close);
				}
				isMute = !isMute;
			}
		});
		mScroll = (LinearLayout) findViewById(R.id.scroll);
		mShowView = (HKPlayWaveView) findViewById(R.id.frequence_wave);
		mAudioTime = (TextView) findViewById(R.id.audio_time);
		mInfo = (HKPlayInfo) findViewById(R.id.play_info);
		mFrequenceText = (TextView) findViewById(R.id.frequence_num);
		// 跳转至购买页面
		mGuideBuy = (LinearLayout) findViewById(R.id.guide_buy);
		mGuideBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoBuyView();
			}
		});
	}

	/**
	 * 跳转至购买页面
	 */
	private void gotoBuyView() {
		Intent intent = new Intent(this, HKAlipayActivity.class);
		intent.putExtra("url", "http://www.vendor.example/client1.html");
		startActivity(intent);
	}

	/**
	 * 初始化MedieaPlayer
	 */

	private void initPlayer() {
		if (mPlayer == null) {
			// A new player is built only when the field is null, which is why stopPlayer and
			// onCompletion null it after release.
			mPlayer = MediaPlayer.create(this, R.raw.sample);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {

					// Puts the wave at its full width, so the view ends at the last sample.
					mScroll.scrollTo((int) Math.ceil(mShowView.getWaveWidth()), 0);

					mHandler.removeCallbacks(scrollUi);
					// updateUi reads mPlayer, so it must run before the player is released and
					// nulled below.
					updateUi();
					if (mPlayer != null) {
						mPlayer.stop();
						mPlayer.release();
						mPlayer = null;
					}
				}
			});
			// Duration in milliseconds from the real audio, used by modifyTime to clamp the time
			// points.
			mDuration = mPlayer.getDuration();
		}
	}

	/**
	 * 初始化UI显示效果，包括频率，时间等
	 */

	private void initUi() {

		modifyTime();
		mShowView.setDataList(mDataCollector, mTimeCollector, mTagCollector);
		mShowView.invalidate();
		mAverageText = String.valueOf(mAverage);
		// Milliseconds are rounded to whole seconds, so 65400 ms becomes 65 and shows as minutes
		// 01 and seconds 05.
		int audioTime = Math.round(mDuration / 1000.0f);
		mDurationText = String.format(getString(R.string.global_audio_time_format),
				df.format(audioTime / 60), df.format(audioTime % 60));
		mDateString = HKCommonUtils.getTimeString(mDate, "yyyy-MM-dd kk:mm");

		mInfo.updateInfo(mDateString, mAverageText, mDurationText);
		updateUi();
	}

	/**
	 * 更新UI上面的音频播放时间及滚动位置。
	 */

	private void updateUi() {
		int position = mPlayer.getCurrentPosition();
		// Seconds of playback times the wave's pixels per second give the scroll offset; 12500 ms
		// at 20 px per second gives 250.
		int scroll = (int) ((position / 1000f) * mShowView.getUnitX());
		long t = position / 1000;
		String text = String.format(getString(R.string.global_audio_time_format),
				df.format(t / 60), df.format(t % 60));
		mAudioTime.setText(text);
		mScroll.scrollTo(scroll, 0);

		// The time is recomputed from the scroll offset and rounded, so 250 / 20 = 12.5 gives 13,
		// and text2 replaces the first label.
		int time = Math.round(mScroll.getScrollX() / mShowView.getUnitX());
		mFrequenceText.setText(getBeatValue(mScroll.getScrollX()));

		String text2 = String.format(getString(R.string.global_audio_time_format),
				df.format(time / 60), df.format(time % 60));
		mAudioTime.setText(text2);
	}

	/**
	 * 开始播放音频文件
	 */
	private void startPlay() {
		showAnimation();
		// initPlayer only creates a player when mPlayer is null, so the old one is stopped and
		// released first.
		stopPlayer();
		initPlayer();
		mPlayer.start();
		// The player restarts from 0 and the scroll loop starts 50 ms later, then continues every
		// 100 ms.
		mPlayer.seekTo(0);

		mHandler.postDelayed(scrollUi, 50);
	}

	/**
	 * 在静音按钮上显示动画
	 */
	private void showAnimation() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale);
		mMuteBtn.startAnimation(anim);
	}

	/**
	 * 停止播放音频文件
	 */

	private void stopPlayer() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		// Pending scroll updates are removed even when there is no player, so no stale updateUi
		// runs.
		mHandler.removeCallbacks(scrollUi);
	}

	/**
	 * 获取播放的数据帧
	 */

	private String getBeatValue(int scrollX) {
		// Reads the current scroll offset directly, so scrollX itself has no effect on the result.
		float time = mScroll.getScrollX() / mShowView.getUnitX();
		float left, right, toLeft;
		int index = 0;

		// Scans each pair of neighbouring time points for the one around the current time and
		// picks the closer end, with ties going to the right end. With times 0, 1.5 and 3 and a
		// time of 2.0, the pair 1.5 to 3 gives 0.5 < 1, so index 1. When no pair matches, index 0
		// is used.
		for (int i = 1; i < mTimeCollector.dataSize(); i++) {
			left = mTimeCollector.getCurrentData(i - 1);
			right = mTimeCollector.getCurrentData(i);
			if (time >= left && time <= right) {
				toLeft = time - left;
				float toRight = right - time;
				if (toLeft < toRight) {
					index = i - 1;
				} else {
					index = i;
				}
			}
		}
		// The beat value at the chosen index is what the frequency label shows.
		return String.valueOf(mDataCollector.getCurrentData(index));
	}

	/**
	 * 超出音频时长的时间点截为时长，其后的数据补成以前的数据
	 */

	private void modifyTime() {
		// Each comma-separated value is parsed with Integer.valueOf, which throws on any value
		// that is not a number.
		if (!TextUtils.isEmpty(mData)) {
			String[] dataArray = mData.split(",");
			mDataCollector.clearData();
			for (String i : dataArray) {
				mDataCollector.addData(Integer.valueOf(i));
			}
		}
		if (!TextUtils.isEmpty(mDataTime)) {
			String[] tempArray = mDataTime.split(",");
			mTimeCollector.clearData();
			for (String i : tempArray) {
				mTimeCollector.addData(Float.valueOf(i));
			}
		}
		// mTagTime is never assigned in this class, so this branch is skipped and the tag
		// collector stays empty.
		if (!TextUtils.isEmpty(mTagTime)) {
			String[] array = mTagTime.split(",");
			mTagCollector.clearData();
			for (String i : array) {
				mTagCollector.addData(Float.valueOf(i));
			}
		}
		int i;
		// Walks back from the end, clamping every time point past the duration down to it, and
		// stops at the first one inside it.
		for (i = mTimeCollector.dataSize() - 1; i > 0; i--) {
			if (mTimeCollector.getCurrentData(i) * 1000 > mDuration) {
				mTimeCollector.setData(i, mDuration / 1000.0f);
			} else {
				break;
			}
		}
		// Index of the last time point within the duration, or 0 if none before index 0 was. With
		// a 10 s duration and times 0, 4, 8, 12, 15, the last two become 10 and this is 2.
		int lastIndex = i;
		// A last point that ends early is stretched to the duration, so the time axis always
		// reaches the end of the audio.
		if (mTimeCollector.getCurrentData(mTimeCollector.dataSize() - 1) * 1000 < mDuration) {
			mTimeCollector.setData(mTimeCollector.dataSize() - 1, mDuration / 1000.0f);
		}

		int last = mDataCollector.getCurrentData(lastIndex);
		// From the last in-range point onward, every beat value is replaced by the value at that
		// point.
		for (i = lastIndex; i < mDataCollector.dataSize(); i++) {
			mDataCollector.setData(i, last);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		HKARAbnormalUtil.getInstance().start();
		// The sample paused in onPause goes on where it was.
		if (mPrevId == 1 && mPlayer != null) {
			mPlayer.start();
			mHandler.postDelayed(scrollUi, 50);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		HKARAbnormalUtil.getInstance().stop();
		// Only a playing player is paused, and the scroll loop is stopped with it so the UI does
		// not move while hidden.
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			mHandler.removeCallbacks(scrollUi);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPlayer();
		// The music stream is unmuted on exit, so a mute chosen on this page does not stay in
		// effect.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}

	/**
	 * Created while the activity is built on the main thread, so posted runnables update views on
	 * that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Reschedules itself every 100 ms until stopPlayer, onPause or onCompletion removes it.
	 */
	private Runnable scrollUi = new Runnable() {
		@Override
		public void run() {
			updateUi();
			mHandler.postDelayed(scrollUi, 100);

		}
	};

	/**
	 * Pads minutes and seconds to two digits, so 5 becomes 05.
	 */
	DecimalFormat df = new DecimalFormat("00");

	// 跳转至首页
	private void openMainPage() {
		if (flag == 0) { // Launcher---MainActivity
			Intent intent = new Intent(this, HKMainActivity.class);
			// Clears any activities above an existing main page in the task.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
	  // Back is swallowed, so the guide can be left only through the enter button.
	  HKLog.trace(TAG, "On press back key");
	}
}
