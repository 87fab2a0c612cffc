/*
 * Shows four sample waveforms in turn, each read from a string-array resource. initData picks the
 * array at mCurrentIndex, which cycles 0 to 3. modifyTime parses its comma-separated values and
 * times into the two collectors. initUi rebuilds the HKPlayWaveView from those collectors. As the
 * user scrolls, updateUi converts the horizontal offset into an elapsed time and the nearest beat
 * value. A touch handler polls after the finger lifts to find when scrolling stops, and snaps the
 * view to the end of the wave.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.recorder.HKFloatDataCollector;
import com.dalvotro.recorder.HKWaveDataCollector;
import com.dalvotro.view.HKPlayWaveView;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;

public class HKWaveSampleActivity extends Activity {

    private Context mContext;
    private TextView mNumView, mTimeView;
    private Button mBack;
    private LinearLayout mContainer;
    private String mTitle, mSubject, mContent, mData, mDataTime;
    private TextView mTitleView, mTextContent, mTextSubject;

    private HorizontalScrollView mScroll;
    private HKPlayWaveView mWaveView;
    /**
     * Holds the beat values of the current sample, one entry per time in mTimeCollector at the
     * same index; refilled by modifyTime.
     */
    private HKWaveDataCollector mDataCollector = new HKWaveDataCollector();
    private HKFloatDataCollector mTimeCollector = new HKFloatDataCollector();
    private ImageButton mSwitchBt;
    private static String TAG = "HKWaveSampleActivity";

    /**
     * Index of the next sample to load, not the one shown; initData increments it after reading.
     */
    private int mCurrentIndex = 0;
    /**
     * Pads minutes and seconds to two digits, for example 5 becomes "05".
     */
    private DecimalFormat df = new DecimalFormat("00");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.wave_sample_layout);

        HKLog.trace(TAG, "Enter the wave sample page");

        mContext = this;
        initialize();
        initData();
    }

    private void initialize() {
        mContainer = (LinearLayout) findViewById(R.id.wave_container);
        mTitleView = (TextView) findViewById(R.id.wave_title);
        mTextSubject = (TextView) findViewById(R.id.wave_subject);
        mTextContent = (TextView) findViewById(R.id.wave_text);
        mNumView = (TextView) findViewById(R.id.frequence_num);
        mTimeView = (TextView) findViewById(R.id.audio_time);
        mBack = (Button) findViewById(R.id.wave_back);
        mBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSwitchBt = (ImageButton) findViewById(R.id.switch_wave);
        mSwitchBt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                switchWave();
            }
        });

        mScroll = (HorizontalScrollView) findViewById(R.id.scroll);
        // After the finger lifts, the scroll may keep moving, so the handler polls every 5 ms
        // until scrollX stops changing and then calls handleStop.
        mScroll.setOnTouchListener(new OnTouchListener() {
            // lastScrollX holds the last horizontal scroll offset seen while polling.
            private int lastScrollX = 0;
            // Message what for the poll; message what 0 is the snap-to-end request sent by
            // handleStop.
            private int touchEventId = 1;

            Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;

                    if (msg.what == touchEventId) {
                        // Two reads 5 ms apart with the same offset count as stopped; otherwise
                        // the offset is recorded and another poll is queued.
                        if (lastScrollX == scroller.getScrollX()) {
                            handleStop(scroller);
                        } else {
                            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 5);
                            lastScrollX = scroller.getScrollX();
                        }
                    } else {
                        // Any message other than the poll is the snap request, which scrolls to
                        // the rounded wave width.
                        scroller.scrollTo(Math.round(mWaveView.getWaveWidth()), 0);
                    }

                    updateUi();
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    updateUi();
                }
                // Returning false lets the HorizontalScrollView still handle the touch itself, so
                // scrolling and flinging keep working.
                return false;
            }

            private void handleStop(Object view) {
                HorizontalScrollView scroller = (HorizontalScrollView) view;
                // Only a stop within 1 pixel of the wave width, the end of the wave, queues a snap
                // after 100 ms.
                if (Math.abs(scroller.getScrollX() - mWaveView.getWaveWidth()) < 1) {
                    handler.sendMessageDelayed(handler.obtainMessage(0, view), 100);
                }

                updateUi();
            }
        });
    }

    /**
     * Loads the sample at mCurrentIndex. Only indices 0 to 3 select an array, and indices 0, 1, 3
     * and 4 of that array are read.
     */
    private void initData() {
        String[] array = null;
        if (mCurrentIndex == 0) {
            array = getResources().getStringArray(R.array.sample_wave_1);
        } else if (mCurrentIndex == 1) {
            array = getResources().getStringArray(R.array.sample_wave_2);
        } else if (mCurrentIndex == 2) {
            array = getResources().getStringArray(R.array.sample_wave_3);
        } else if (mCurrentIndex == 3) {
            array = getResources().getStringArray(R.array.sample_wave_4);
        }

        // The title number is the index plus one, taken before the increment, so index 0 shows
        // sample 1.
        mTitle = String.format(getString(R.string.sample_wave_title), (mCurrentIndex + 1));
        mSubject = array[4];
        mContent = array[3];
        mData = array[0];
        mDataTime = array[1];

        // Wraps after the fourth sample: index 3 loads sample_wave_4 and sets the index back to 0,
        // so the next switch shows sample 1 again.
        mCurrentIndex++;
        if (mCurrentIndex > 3) {
            mCurrentIndex = 0;
        }

        initUi();
    }

    private void initUi() {
        modifyTime();

        // The container holds at most the one wave view added below, so it is removed before a
        // fresh view is built for the new data.
        if (mContainer.getChildCount() != 0) {
            mContainer.removeView(mWaveView);
        }

        mWaveView = new HKPlayWaveView(mContext);
        mContainer.addView(mWaveView);
        mWaveView.setDataList(mDataCollector, mTimeCollector, null);
        mWaveView.invalidate();
        // Resets to the start so the time and beat values refer to the beginning of the new
        // sample.
        mScroll.scrollTo(0, 0);
        updateUi();
    }

    private void updateUi() {
        // Converts the pixel offset into units of the wave's x unit. The minutes and seconds below
        // are derived from that count, so a count of 75 shows "01" and "15".
        int count = Math.round(mScroll.getScrollX() / mWaveView.getUnitX());
        mNumView.setText(getBeatValue(mScroll.getScrollX()));
        String time = String.format(getString(R.string.global_audio_time_format), df.format(count / 60),
                df.format(count % 60));
        mTimeView.setText(time);

        mTitleView.setText(mTitle);
        mTextSubject.setText(mSubject);
        mTextContent.setText(mContent);
    }

    /**
     * Maps the current scroll position onto the time list and returns the beat value at the
     * nearest time. For times 0, 2, 5 and a position of 3.2, the interval [2, 5] matches, 1.2 is
     * less than 1.8, and index 1 is chosen.
     */
    private String getBeatValue(int scrollX) {
        float current = mScroll.getScrollX() / mWaveView.getUnitX();
        int index = 0;
        for (int i = 1; i < mTimeCollector.dataSize(); i++) {
            float min = mTimeCollector.getCurrentData(i - 1);
            float max = mTimeCollector.getCurrentData(i);
            // A position on a shared boundary matches two intervals; the later loop pass wins. A
            // position outside every interval leaves index at 0.
            if (current >= min && current <= max) {
                float toMin = current - min;
                float toMax = max - current;
                // On an exact midpoint toMin equals toMax, so the upper index i is taken.
                if (toMin < toMax) {
                    index = i - 1;
                } else {
                    index = i;
                }
            }
        }

        return String.valueOf(mDataCollector.getCurrentData(index));
    }

    private void modifyTime() {
        String[] nums;

        // An empty string skips the refill, so the collector keeps the previous sample's values.
        if (!TextUtils.isEmpty(mData)) {
            nums = mData.split(",");
            mDataCollector.clearData();
            for (String numStr : nums) {
                numStr = numStr.trim();
                // Each trimmed entry must parse as an integer, or Integer.valueOf throws
                // NumberFormatException.
                mDataCollector.addData(Integer.valueOf(numStr));
            }
        }

        if (!TextUtils.isEmpty(mDataTime)) {
            String time = null;
            String[] dataTime = mDataTime.split(",");
            // Cleared only when new times are present, which keeps this list aligned with the beat
            // list in mDataCollector.
            mTimeCollector.clearData();
            for (String d : dataTime) {
                time = d.trim();
                mTimeCollector.addData(Float.valueOf(time));
            }
        }
    }

    private void switchWave() {
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        HKARAbnormalUtil.getInstance().start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();
    }

}
