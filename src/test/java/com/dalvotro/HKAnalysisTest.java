/*
 * Robolectric tests of HKAnalysis. analyse() feeds ten seconds of pulse-train PCM from
 * HKRecordTest.pulses, or silence, in quarter-second chunks, and collects every report the
 * listener gives. The checks look at the number of reports, the final rate and stable flag, and
 * zero output for silence or a rate outside the mode.
 */
package com.dalvotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvotro.analysis.HKAnalysis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HKAnalysisTest {
    /** Feeds 10 s of PCM in AudioRecord-sized reads; returns the reports as {stable, bpm}. */
    private static List<int[]> analyse(HKAnalysis.AnalysisMode mode, double bpm) {
        HKAnalysis analysis = new HKAnalysis(mode);
        List<int[]> reports = new ArrayList<>();
        analysis.setAnalysisDataListener((stable, rate) -> reports.add(new int[] {stable ? 1 : 0, rate}));
        byte[] out = new byte[analysis.getOutputPcmMinBufferSize()];
        for (double t = 0; t < 10; t += 0.25) {
            // Forty chunks of 0.25 s; a rate of 0 feeds a silent 4000-byte buffer instead.
            analysis.preprocessPcm(bpm == 0 ? new byte[4000] : HKRecordTest.pulses(bpm, t, 0.25), out);
        }
        return reports;
    }

    @Test
    public void pulseTrainsReadTheirRateAboutTwiceASecond() {
        List<int[]> baby = analyse(HKAnalysis.AnalysisMode.BABY, 140);
        // Two reports a second over ten seconds gives 20, allowed to differ by one.
        assertEquals(20, baby.size(), 1);
        int[] last = baby.get(baby.size() - 1);
        assertEquals(1, last[0]);
        assertEquals(140, last[1], 2);

        // The twentieth adult report, near the end, must be stable at 80 within 2.
        int[] adult = analyse(HKAnalysis.AnalysisMode.ADULT, 80).get(19);
        assertEquals(1, adult[0]);
        assertEquals(80, adult[1], 2);
    }

    @Test
    public void noBeatOrARateOutsideTheModeReadsZeroAndUnstable() {
        for (int[] r : analyse(HKAnalysis.AnalysisMode.BABY, 0)) {
            assertEquals(0, r[0]);
            assertEquals(0, r[1]);
        }
        // A mother's pulse of 60 lies below the baby range: it must not be taken for a baby's beat.
        for (int[] r : analyse(HKAnalysis.AnalysisMode.BABY, 60)) {
            assertFalse(r[0] == 1 && Math.abs(r[1] - 60) < 10);
        }
        // The sixth adult report, about a second and a half in, still carries rate 0.
        assertTrue(analyse(HKAnalysis.AnalysisMode.ADULT, 80).get(5)[1] == 0);
    }
}
