/*
 * Turns a stream of 16-bit audio samples into two outputs for a listener: a scrolling array of
 * waveform points and a peak event. inputData scales each sample to about ±128 and feeds two
 * independent accumulators. Every 128 samples, the log of the summed magnitudes, less a
 * self-adjusting offset, becomes a new rightmost point, and older points and tag flags shift left.
 * Every 32 samples, the summed squares enter a 512-slot ring whose running average decides whether
 * to fire onWaveFormPeak. The offset is static, so every instance reads and updates the same
 * value.
 */
package com.dalvotro.analysis;

import com.dalvotro.Utils.HKLog;

import java.util.Arrays;

public class HKWaveFormData
{
    public static final String TAG = "HKWaveFormData";

    public static final int MAX_COUNT = 128; // 频率波形点个数
    public static final int MAX_PEAK_COUNT = 32; // 局部峰值计算每个点的大小

    public static final int PEAK_DATA_BUFFER = 512;
    public static final long PEAK_FILTE_VALUE = 512 * 3; // 局部峰值大小的最小值
    public static final float PEAK_COMP_CARDING_NUM = 1.3F; // 与局部峰值的平局值比较的基数
    public static final int PEAK_MAX_TIME_COUNT = 75; // 两次局部峰值相隔的最小点数

    public static final int DEFAULT_OFFSET_VALUE = 5;// 默认的偏差值
    public static final float DELTA_VALUE = 1.5F;// 两次探测的频率的偏差值
    /**
     * Shared by all instances; set from the quietest stable window in inputData and read through
     * getOffsetValue.
     */
    private static float mOffsetValue = DEFAULT_OFFSET_VALUE;

    private static final int TAG_CMD_SET = 1;
    private static final int TAG_CMD_MOVE = 2;
    /**
     * Scrolling output array whose last slot is the newest point; the listener receives this same
     * array, which later windows shift in place.
     */
    private float[] mWaveFormData;
    /**
     * Running magnitude sum for the current 128-sample window; it starts at 1 so the log of a
     * silent window is 0 rather than negative infinity.
     */
    private double mSum;
    private int mCount;
    /**
     * Parallel to mWaveFormData: a true flag moves left together with the point it was set beside.
     */
    private boolean[] mTagData;


    private int mPeakDataIndex;
    /**
     * Ring of the last 512 block energies; mPeakSumTotal is kept equal to the sum of its slots, so
     * the average needs no rescan.
     */
    private int[] mPeakData;
    private int mPeakSum;
    private int mPeakCount;
    private int mPeakSumTotal;
    /**
     * Blocks since the last peak; a new peak needs this above 75, so peaks are at least 76 blocks
     * apart.
     */
    private int mPeakTimeCount;

    private OnWaveFormDataListener mListener;
    /**
     * Stability tracking across windows: the lowest log-sum in the current stable run, the
     * previous window's log-sum and the length of the run.
     */
    private float mMinSumValue = Float.MAX_VALUE;
    private float mOldSumValue = 0F;
    private int mSumValueCount = 0;


    /**
     * 获取规正值
     */
    public static float getOffsetValue()
    {
        return mOffsetValue;
    }

    /**
     * 构造函数
     *
     * @param count 频率数据统计的个数
     */
    public HKWaveFormData(int count)
    {
        // count sets the number of points and tags; the accumulators start from the same state
        // that cleanData restores.
        this.mWaveFormData = new float[count];
        this.mCount = 1;
        this.mSum = 1.0D;
        this.mTagData = new boolean[count];

        this.mPeakData = new int[PEAK_DATA_BUFFER];
        this.mPeakCount = 1;
        this.mPeakSum = 0;
        this.mPeakDataIndex = 0;
        this.mPeakTimeCount = 0;
    }

    /**
     * 获取Tag标记
     */
    public boolean[] getTags()
    {
        return this.mTagData;
    }

    /**
     * 设置tag标志，标记在X轴的最后一点
     */
    public void setTag()
    {
        updataTags(TAG_CMD_SET);
    }

    /**
     * 执行tag标志
     *
     * @param cmd 设置或左移一个点
     */
    private synchronized void updataTags(int cmd)
    {
        if (mTagData == null || mTagData.length == 0)
        {
            HKLog.warn(TAG, "mTagData is null or length is 0");
            return;
        }

        if (cmd == TAG_CMD_SET)
        {
            // Marks the newest point; the flag then travels left as each new window shifts the
            // array.
            mTagData[mTagData.length - 1] = true;
        } else if (cmd == TAG_CMD_MOVE)
        {
            // Drops the oldest flag and clears the newest slot, mirroring the shift of
            // mWaveFormData so the indices stay aligned.
            System.arraycopy(mTagData, 1, mTagData, 0, mTagData.length - 1);
            mTagData[mTagData.length - 1] = false;
        } else
        {
            HKLog.warn(TAG, "updataTags, cmd is error!");
        }
    }

    /**
     * 设置监听函数
     *
     * @param listener
     */
    public void setWaveFormDataListener(OnWaveFormDataListener listener)
    {
        this.mListener = listener;
    }

    /**
     * 通知监听者波形数据
     */
    private void onWaveFormData()
    {
        // With no listener, finished points are still stored; only the notification is skipped.
        if (this.mListener == null)
        {
            HKLog.warn(TAG, "mListener is null");
            return;
        }

        this.mListener.onWaveFormData(mWaveFormData, mTagData);
    }

    /**
     * 通知监听者检测到峰值
     */
    private void onWaveFormPeak()
    {
        if (this.mListener == null)
        {
            HKLog.warn(TAG, "mListener is null");
            return;
        }

        this.mListener.onWaveFormPeak();
    }

    /**
     * 清空数据
     */
    public void cleanData()
    {
        // Resets both accumulators to their constructor state; tags, the shared offset and the
        // stability tracking keep their values.
        Arrays.fill(this.mWaveFormData, 0);
        this.mCount = 1;
        this.mSum = 1.0D;

        Arrays.fill(this.mPeakData, 0);
        this.mPeakCount = 1;
        this.mPeakSum = 0;
        this.mPeakSumTotal = 0;
        this.mPeakDataIndex = 0;
        this.mPeakTimeCount = 0;
    }

    /**
     * 输入字节流数据（16位小端）
     *
     * @param data
     */
    public void inputData(byte[] data)
    {
        // Null, empty or odd-length input is ignored without a warning.
        if (data != null
                && data.length > 0
                && data.length % 2 == 0)
        {
            short[] buf = new short[data.length / 2];
            int j = 0;
            for (int i = 0; i < data.length; i += 2, j++)
            {
                // Little-endian pairs: bytes 0x34, 0x12 give 0x1234, and 0x00, 0x80 give -32768.
                buf[j] = (short) (
                        (0xff & data[i + 1]) << 8 | (0xff & data[i]));
            }

            inputData(buf);
        }
    }

    /**
     * 输入处理数据
     *
     * @param data
     */
    public void inputData(short[] data)
    {
        if (data == null)
        {
            HKLog.warn(TAG, "recevice data is null");
            return;
        }

        // Arrays sized zero by the constructor stop processing here with a warning.
        if (mWaveFormData == null || mWaveFormData.length == 0)
        {
            HKLog.warn(TAG, "mWaveFormData is null or length is 0");
            return;
        }

        if (mTagData == null || mTagData.length == 0)
        {
            HKLog.warn(TAG, "mTagData is null or length is 0");
            return;
        }

        for (int i = 0; i < data.length; i++)
        {
            short valueS = data[i];
            // Maps the sample to roughly -128..128: 32767 gives 128.0, and -32768 gives about
            // -128.004.
            double valueD = 128D * ((valueS + 0F) / 32767D);

            this.mSum += Math.abs(valueD);

            // 进行频率波形数据的计算统计
            if (this.mCount >= MAX_COUNT)
            {
                // mCount is checked before its increment and restarts at 1, so every window holds
                // exactly 128 samples, the current one included; the log compresses the range, so
                // a sum near e^6 gives 6.
                float newSumValue = (float) Math.log(this.mSum);
                if (newSumValue < mMinSumValue)
                {
                    mMinSumValue = newSumValue;
                }

                // Windows whose log-sums differ by under 1.5 extend a stable run. Once the run
                // exceeds a third of the point count (more than 42 windows for 128 points), the
                // offset becomes the run's minimum plus 0.2, so 4.0 gives 4.2. A larger jump ends
                // the run and forgets its minimum.
                if (Math.abs(newSumValue - mOldSumValue) < DELTA_VALUE)
                {
                    if (++mSumValueCount > mWaveFormData.length / 3)
                    {
                        mOffsetValue = mMinSumValue == 0 ? DEFAULT_OFFSET_VALUE : (float) (mMinSumValue + 0.2);
                    }
                } else
                {
                    mSumValueCount = 0;
                    mMinSumValue = Float.MAX_VALUE;
                }

                mOldSumValue = newSumValue;

                // Scales the level above the offset by 3 and caps it at 17; with offset 5, a
                // log-sum of 6 draws 3, 11 draws 17, and anything below 5 is stored as 0.
                float drawPointValue = newSumValue - mOffsetValue;
                if (3F * drawPointValue > 17F)
                {
                    drawPointValue = 17F;
                } else
                {
                    drawPointValue = 3F * drawPointValue;
                }

                // 将数据往左面移动一个点
                System.arraycopy(this.mWaveFormData, 1, this.mWaveFormData, 0, this.mWaveFormData.length - 1);
                this.mWaveFormData[this.mWaveFormData.length - 1] = drawPointValue < 0 ? 0 : drawPointValue;

                // Restarts the window at the constructor baseline, shifts the tags with the
                // points, then hands the updated arrays to the listener.
                this.mSum = 1.0D;
                this.mCount = 0;
                updataTags(TAG_CMD_MOVE);
                onWaveFormData();
            }
            this.mCount++;

            // 进行峰值计算统计
            this.mPeakSum += (int) (valueD * valueD);
            if (mPeakCount >= MAX_PEAK_COUNT)
            {
                // Replaces the oldest block in the ring and adjusts the running total by the
                // difference.
                int oldPeakSum = mPeakData[mPeakDataIndex];
                mPeakData[mPeakDataIndex] = mPeakSum;
                mPeakSumTotal -= oldPeakSum;
                mPeakSumTotal += mPeakSum;

                // Always divides by all 512 slots, so until the ring fills the average is low and
                // the 1.3 ratio is easier to pass.
                double peakSumAvg = ((0D + mPeakSumTotal) / PEAK_DATA_BUFFER);
                // A peak needs all three: the block above 1.3 times the average, above 1536 (32
                // samples at level 7 give 1568), and more than 75 blocks since the last peak.
                if ((mPeakSum / peakSumAvg) > PEAK_COMP_CARDING_NUM
                        && mPeakSum > PEAK_FILTE_VALUE
                        && mPeakTimeCount > PEAK_MAX_TIME_COUNT)
                {
                    onWaveFormPeak();
                    mPeakTimeCount = 0;
                }

                mPeakCount = 0;
                mPeakSum = 0;
                mPeakDataIndex++;
                mPeakTimeCount++;
            }
            mPeakCount++;

            // Wraps the ring index after the block that filled slot 511.
            if (mPeakDataIndex >= PEAK_DATA_BUFFER)
            {
                mPeakDataIndex = 0;
            }

        }
    }


    /**
     * 波形数据的监听者
     */
    public interface OnWaveFormDataListener
    {
        /**
         * Called after every completed 128-sample window with the live arrays, which change again
         * on the next window.
         */
        void onWaveFormData(float[] waveFormData, boolean[] tagData);

        /**
         * Called at most once per 32-sample block, and only for a block that passes the peak test.
         */
        void onWaveFormPeak();
    }
}
