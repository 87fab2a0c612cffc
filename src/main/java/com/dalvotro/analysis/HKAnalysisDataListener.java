package com.dalvotro.analysis;

/**
 * Receives the heart rate found by HKAnalysis, about twice a second, on the thread that feeds it.
 */
public interface HKAnalysisDataListener {
    /**
     * @param stable true when the rate is trusted (a clear beat that agrees with the last one)
     * @param bpm beats per minute, 0 when no beat is found
     */
    void onBpmAnalyze(boolean stable, int bpm);
}
