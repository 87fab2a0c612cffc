/*
 * Precomputes bit-reversal indices and one half-circle of twiddle factors at construction. fft and
 * ifft then share one iterative butterfly routine that differs only in the sign of the sine.
 * Arrays passed in must hold at least n elements and are overwritten.
 */
package com.dalvotro.analysis;

/**
 * In-place radix-2 complex FFT of length n = 2^log2n. ifft includes the 1/n scale, so
 * ifft(fft(x)) == x.
 */
public class HKFFT {
    private final int n;
    private final int[] mBitReverse;
    private final float[] mCos;
    private final float[] mSin;

    public HKFFT(int log2n) {
        n = 1 << log2n;
        mBitReverse = new int[n];
        for (int i = 0; i < n; i++) {
            // Reverses the low log2n bits. With log2n = 3, index 1 (001) maps to 4 (100).
            mBitReverse[i] = Integer.reverse(i) >>> (32 - log2n);
        }
        mCos = new float[n / 2];
        mSin = new float[n / 2];
        for (int i = 0; i < n / 2; i++) {
            mCos[i] = (float) Math.cos(2 * Math.PI * i / n);
            mSin[i] = (float) Math.sin(2 * Math.PI * i / n);
        }
    }

    public void fft(float[] re, float[] im) {
        transform(re, im, -1);
    }

    public void ifft(float[] re, float[] im) {
        transform(re, im, 1);
        // The butterflies leave the inverse n times too large, so dividing by n here restores the
        // input.
        float scale = 1.0f / n;
        for (int i = 0; i < n; i++) {
            re[i] *= scale;
            im[i] *= scale;
        }
    }

    // sign -1: forward (e^-i), 1: inverse (e^+i)
    private void transform(float[] re, float[] im, int sign) {
        for (int i = 0; i < n; i++) {
            int j = mBitReverse[i];
            // Swapping only when j > i exchanges each pair once. Swapping again would undo it.
            if (j > i) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int size = 2; size <= n; size <<= 1) {
            int half = size >> 1;
            // Stage twiddles are e^(±2πik/size), which is table entry k × n/size. For size 2 only
            // entry 0, which is 1, is used.
            int step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    float wr = mCos[k * step];
                    float wi = sign * mSin[k * step];
                    int a = start + k;
                    int b = a + half;
                    float tr = re[b] * wr - im[b] * wi;
                    float ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }
}
