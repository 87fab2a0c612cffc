/*
 * Turns 8 kHz PCM into a heart rate. preprocessPcm feeds bytes to HKBytesRestructure, which calls
 * onRestructure once per complete 660-byte block. Each block is resampled, optionally copied to
 * the caller's output, and reduced to six envelope points in a 512-point ring. Every twelfth block
 * findBpm runs an FFT autocorrelation over the ring and reports to the listener. All buffers are
 * reused across calls, so one instance serves one stream on one thread.
 */
package com.dalvotro.analysis;

import android.media.AudioRecord;

import com.dalvotro.Utils.HKLog;
import com.dalvotro.recorder.HKRecordingProcess;

import java.util.Arrays;

/**
 * Finds the heart rate in 8 kHz 16-bit mono PCM. The stream is cut into 330-sample blocks, each
 * low-passed and resampled to 60 samples (about 1454.5 Hz), turned into an energy envelope of 6
 * points per block, and every 12 blocks (about 0.5 s) the autocorrelation of the last 3.5 s of
 * envelope gives the beat period inside the range of the mode.
 */
public class HKAnalysis implements HKBytesRestructure.RestructureDataListener {
    public static final String TAG = "HKAnalysis";

    public enum AnalysisMode {
        ADULT, BABY
    }

    private static final int BLOCK_BYTES = 660;         // 330 samples in
    private static final int UP_FACTOR = 2;
    private static final int DOWN_FACTOR = 11;
    private static final int OUT_BLOCK_BYTES = 120;     // 60 samples out
    private static final int ENV_SAMPLES = 10;          // resampled points per envelope point
    /**
     * 8000 × 2 / 11 is about 1454.5 resampled samples per second. Dividing by 10 gives about
     * 145.45 envelope points per second.
     */
    private static final float ENV_RATE = 8000f * UP_FACTOR / DOWN_FACTOR / ENV_SAMPLES;
    private static final int LOG2_FFT = 10;
    private static final int WINDOW = 512;              // envelope points analysed, about 3.5 s
    private static final int REPORT_BLOCKS = 12;        // about 0.5 s
    private static final float PEAK_RATIO = 0.3f;       // autocorrelation peak / energy for a beat
    private static final float MIN_VARIANCE = 4f;       // below this the envelope is silence
    private static final int STABLE_DELTA = 10;         // bpm between two reports to be stable
    private static final float SMOOTH_LAGS = 3f;        // Gaussian smoothing of the autocorrelation

    private HKAnalysisDataListener mListener;
    private final HKBytesRestructure mRestructure;
    private final HKDownSample mDownSample;
    private final HKFFT mFFT;
    private final byte[] mBlockOut = new byte[OUT_BLOCK_BYTES];
    private final float[] mEnvelope = new float[WINDOW];
    private int mEnvPos;
    private int mEnvCount;
    private final float[] mRe = new float[1 << LOG2_FFT];
    private final float[] mIm = new float[1 << LOG2_FFT];
    private final float[] mSmooth = new float[1 << LOG2_FFT];
    private final int mMinLag;
    private final int mMaxLag;
    private int mBlockCount;
    private int mLastBpm;
    private byte[] mOut;
    private int mOutPos;

    public HKAnalysis(AnalysisMode mode) {
        // Adult 40–150 bpm gives lags 58 to 219 envelope points; baby 100–210 bpm gives 41 to 88.
        // The +1 on mMaxLag keeps the slowest rate inside the search. Every lag and its neighbours
        // stay inside the 1024-point buffers.
        int minBpm = (mode == AnalysisMode.ADULT) ? 40 : 100;
        int maxBpm = (mode == AnalysisMode.ADULT) ? 150 : 210;
        mMinLag = (int) (60 * ENV_RATE / maxBpm);
        mMaxLag = (int) (60 * ENV_RATE / minBpm) + 1;
        mRestructure = new HKBytesRestructure(BLOCK_BYTES, this);
        mDownSample = new HKDownSample(UP_FACTOR, DOWN_FACTOR, BLOCK_BYTES / 2);
        mFFT = new HKFFT(LOG2_FFT);
        // Smoothing widens the autocorrelation peaks, so beat-to-beat variation does not split them.
        int n = mSmooth.length;
        // mSmooth[k] is a Gaussian over frequency bin k, symmetric so bins k and n−k get the same
        // weight. Multiplying the power spectrum by it smooths the autocorrelation over lags.
        for (int k = 0; k < n; k++) {
            double x = Math.PI * Math.min(k, n - k) * SMOOTH_LAGS / n;
            mSmooth[k] = (float) Math.exp(-2 * x * x);
        }
    }

    public void setAnalysisDataListener(HKAnalysisDataListener listener) {
        mListener = listener;
    }

    /**
     * The most preprocessPcm writes for one read of AudioRecord's minimum buffer size.
     */
    public int getOutputPcmMinBufferSize() {
        int inMax = AudioRecord.getMinBufferSize(HKRecordingProcess.SAMPLERATE_IN_HZ,
                HKRecordingProcess.CHANNEL_CONFIG, HKRecordingProcess.AUDIO_FORMAT);
        // For example, a minimum buffer of 1280 bytes gives (1280 / 660 + 1) × 120 = 240 bytes. An
        // error code below zero counts as 0 and gives 120.
        return (Math.max(inMax, 0) / BLOCK_BYTES + 1) * OUT_BLOCK_BYTES;
    }

    /**
     * Feeds raw PCM; out receives the filtered, resampled PCM of the blocks completed by this call.
     * @return bytes written to out
     */
    public int preprocessPcm(byte[] in, byte[] out) {
        // mOut is non-null only during this call. Each block completed meanwhile is appended at
        // mOutPos, and the total becomes the return value.
        mOut = out;
        mOutPos = 0;
        mRestructure.process(in);
        mOut = null;
        return mOutPos;
    }

    @Override
    public void onRestructure(byte[] data) {
        mDownSample.downsample(data, mBlockOut);
        if (mOut != null) {
            // The copy is clamped to the space left in out, so a block that does not fit is cut
            // short or skipped. It still feeds the envelope.
            int len = Math.min(OUT_BLOCK_BYTES, mOut.length - mOutPos);
            System.arraycopy(mBlockOut, 0, mOut, mOutPos, len);
            mOutPos += len;
        }
        // Each envelope point is the mean absolute value of 10 resampled samples (20 bytes). A
        // 120-byte block therefore gives 6 points, written at mEnvPos with wrap-around.
        for (int p = 0; p < OUT_BLOCK_BYTES; p += ENV_SAMPLES * 2) {
            float sum = 0;
            for (int i = p; i < p + ENV_SAMPLES * 2; i += 2) {
                sum += Math.abs((short) ((mBlockOut[i + 1] << 8) | (mBlockOut[i] & 0xFF)));
            }
            mEnvelope[mEnvPos] = sum / ENV_SAMPLES;
            mEnvPos = (mEnvPos + 1) % WINDOW;
            if (mEnvCount < WINDOW) {
                mEnvCount++;
            }
        }
        if (++mBlockCount >= REPORT_BLOCKS) {
            mBlockCount = 0;
            int bpm = findBpm();
            // stable needs two non-zero reports in a row that differ by at most 10 bpm. For
            // example, 72 after 80 is stable, while 72 after 0 is not.
            boolean stable = (bpm != 0) && (mLastBpm != 0) && (Math.abs(bpm - mLastBpm) <= STABLE_DELTA);
            mLastBpm = bpm;
            if (mListener != null) {
                mListener.onBpmAnalyze(stable, bpm);
            }
        }
    }

    // Beats per minute from the envelope autocorrelation, 0 when there is no clear beat.
    private int findBpm() {
        // Until the ring has filled once, about 3.5 s, older slots hold no data, so no rate is
        // given.
        if (mEnvCount < WINDOW) {
            return 0;
        }
        float mean = 0;
        for (float v : mEnvelope) {
            mean += v;
        }
        mean /= WINDOW;
        Arrays.fill(mRe, 0);
        Arrays.fill(mIm, 0);
        for (int i = 0; i < WINDOW; i++) {
            // Starts at mEnvPos, the oldest point, so the signal runs in time order. The mean is
            // removed so the constant level does not dominate every lag.
            mRe[i] = mEnvelope[(mEnvPos + i) % WINDOW] - mean;
        }
        // Zero padding to twice the window keeps the circular autocorrelation linear.
        mFFT.fft(mRe, mIm);
        for (int i = 0; i < mRe.length; i++) {
            // The power spectrum times the smoothing. Its inverse transform is the smoothed
            // autocorrelation, which ends up in mRe.
            mRe[i] = (mRe[i] * mRe[i] + mIm[i] * mIm[i]) * mSmooth[i];
            mIm[i] = 0;
        }
        mFFT.ifft(mRe, mIm);
        float r0 = mRe[0];
        // r0 is the zero-lag value, roughly the sum of squared deviations, so this asks for an
        // average variance of about 4 per point.
        if (r0 < WINDOW * MIN_VARIANCE) {
            return 0;
        }
        int best = -1;
        for (int lag = mMinLag; lag <= mMaxLag; lag++) {
            // Only local maxima count, and the highest one wins. The strict left and loose right
            // comparisons make a flat top pick its first lag.
            if (mRe[lag] > mRe[lag - 1] && mRe[lag] >= mRe[lag + 1] && (best < 0 || mRe[lag] > mRe[best])) {
                best = lag;
            }
        }
        // The peak must reach 30% of r0. Weaker periodicity is reported as no beat.
        if (best < 0 || mRe[best] < PEAK_RATIO * r0) {
            return 0;
        }
        // Parabolic interpolation around the peak refines the period below one envelope point.
        float y0 = mRe[best - 1], y1 = mRe[best], y2 = mRe[best + 1];
        float d = y0 - 2 * y1 + y2;
        // d < 0 for a true peak. For y0 = 0.8, y1 = 1, y2 = 0.9: d = −0.3 and the offset is 0.5 ×
        // (−0.1) / (−0.3) ≈ 0.17. A period of 87.3 gives 8727.3 / 87.3 ≈ 100 bpm.
        float period = best + ((d < 0) ? 0.5f * (y0 - y2) / d : 0);
        int bpm = Math.round(60 * ENV_RATE / period);
        HKLog.trace(TAG, "lag=" + period + " ratio=" + (mRe[best] / r0) + " bpm=" + bpm);
        return bpm;
    }
}
