/*
 * Tracks one foreground span at a time for the whole process. start() opens a span and stamps it
 * with the monotonic clock, and stop() closes it and logs its length. The single instance keeps a
 * flag and a timestamp, both guarded by its own lock.
 */
package com.dalvotro.Utils;

import android.os.SystemClock;

/**
 * Watches the activity runs of the screens: each screen calls start() in onResume and stop() in
 * onPause. A start while the previous screen never stopped, or a stop without a start, is an
 * abnormal run and is logged; a normal run logs how long the screen stayed in the foreground.
 * It holds no resources between the calls.
 */
public class HKARAbnormalUtil {
    private static final String TAG = "HKARAbnormalUtil";

    private static HKARAbnormalUtil mInstance;

    private boolean mRunning = false;
    private long mStartTime = 0;

    private HKARAbnormalUtil() {
    }

    public static synchronized HKARAbnormalUtil getInstance() {
        if (mInstance == null) {
            mInstance = new HKARAbnormalUtil();
        }
        return mInstance;
    }

    public synchronized void start() {
        // An unmatched start is only logged. The flag and timestamp are still reset below, so the
        // older span is dropped and timing restarts from now.
        if (mRunning) {
            HKLog.warn(TAG, "start | abnormal: the previous screen did not stop");
        }
        mRunning = true;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public synchronized void stop() {
        if (!mRunning) {
            HKLog.warn(TAG, "stop | abnormal: no screen was started");
            // Returning early keeps mRunning false and leaves mStartTime alone, so a stray stop
            // does not change the next span.
            return;
        }
        mRunning = false;
        HKLog.trace(TAG, "stop | foreground for " + (SystemClock.elapsedRealtime() - mStartTime) + " ms");
    }
}
