/*
 * Wraps a PCM source and encodes it lazily, one frame per refill. It reads 160 samples, packs them
 * as little-endian shorts and hands them to the native encoder, then serves the encoded bytes
 * through read calls. The caller writes the magic header with writeAmrHeader before the frames,
 * and close releases the native encoder and the source.
 */
package com.dalvotro.analysis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads 8 kHz mono 16-bit PCM (a WAV file's header is skipped) and yields AMR-NB frames in the
 * storage format of RFC 4867, one 20 ms frame (160 samples) per read. The encoding is done by
 * the native library ffmpegutils.
 */
public class HKAmrInputStream extends InputStream {
    public static final String TAG = "HKAmrInputStream";

    private static final byte[] AMR_MAGIC = "#!AMR\n".getBytes();
    private static final int FRAME_SAMPLES = 160;

    static {
        System.loadLibrary("ffmpegutils");
    }

    private static native long nativeInit();

    private static native int nativeEncode(long handle, short[] pcm160, byte[] out);

    private static native void nativeExit(long handle);

    private InputStream mInputStream;
    private long mHandle;
    private boolean mHeaderDone;
    private final byte[] mPcmBytes = new byte[FRAME_SAMPLES * 2];
    private final short[] mPcm = new short[FRAME_SAMPLES];
    /**
     * Room for the largest AMR-NB frame, which is 31 bytes with its header byte.
     */
    private final byte[] mFrame = new byte[32];
    /**
     * mFramePos and mFrameLen both start at 0, so the first read sees an empty frame and encodes
     * one.
     */
    private int mFramePos;
    private int mFrameLen;

    public void writeAmrHeader(OutputStream os) throws IOException {
        os.write(AMR_MAGIC);
    }

    public void setInputStream(InputStream is) {
        mInputStream = is;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masking turns a signed byte such as -1 into 255, so a data byte is never confused with
        // the -1 end marker.
        return (read(b, 0, 1) == 1) ? (b[0] & 0xFF) : -1;
    }

    /**
     * Copies the rest of the current frame, encoding the next one when it is used up.
     * @return bytes copied, -1 at the end of the input
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // A new frame is encoded only when the current one is fully consumed. A single call
        // therefore never spans two frames and may return fewer bytes than len.
        if (mFramePos >= mFrameLen && !encodeFrame()) {
            return -1;
        }
        int n = Math.min(len, mFrameLen - mFramePos);
        System.arraycopy(mFrame, mFramePos, b, off, n);
        mFramePos += n;
        return n;
    }

    private boolean encodeFrame() throws IOException {
        int got = 0;
        // Runs once per stream. The first 12 bytes decide between a WAV file and raw PCM. If they
        // are not "RIFF", they are kept and the frame is filled up after them.
        if (!mHeaderDone) {
            mHeaderDone = true;
            got = readFully(mPcmBytes, 0, 12);
            if (got == 12 && new String(mPcmBytes, 0, 4, "US-ASCII").equals("RIFF")) {
                // skipToData returns 0, so the frame is filled from the start of the data chunk.
                got = skipToData();
            }
        }
        got += readFully(mPcmBytes, got, mPcmBytes.length - got);
        // Fewer than 2 bytes cannot make a single sample, which means the end of the input.
        if (got < 2) {
            return false;
        }
        // A short last frame is padded with silence.
        for (int i = 0; i < FRAME_SAMPLES; i++) {
            // Sample i uses bytes 2i (low) and 2i+1 (high). For example, 0x34 and 0x12 give
            // 0x1234. A trailing odd byte is dropped.
            mPcm[i] = (2 * i + 1 < got) ? (short) ((mPcmBytes[2 * i + 1] << 8) | (mPcmBytes[2 * i] & 0xFF)) : 0;
        }
        if (mHandle == 0) {
            // The encoder is created on the first frame, not in the constructor, so a stream that
            // is never read holds no native state.
            mHandle = nativeInit();
            if (mHandle == 0) {
                throw new IOException("AMR encoder init failed");
            }
        }
        mFrameLen = nativeEncode(mHandle, mPcm, mFrame);
        if (mFrameLen <= 0) {
            throw new IOException("AMR encode failed: " + mFrameLen);
        }
        mFramePos = 0;
        return true;
    }

    // Walks the RIFF chunks after "RIFF....WAVE" up to the start of the "data" chunk; returns 0.
    private int skipToData() throws IOException {
        while (readFully(mPcmBytes, 0, 8) == 8) {
            long size = (mPcmBytes[4] & 0xFFL) | (mPcmBytes[5] & 0xFFL) << 8
                    | (mPcmBytes[6] & 0xFFL) << 16 | (mPcmBytes[7] & 0xFFL) << 24;
            if (new String(mPcmBytes, 0, 4, "US-ASCII").equals("data")) {
                return 0;
            }
            // RIFF chunks are padded to even length, so a size of 17 skips 18 bytes. Reaching the
            // end of the input here ends the walk early.
            for (long left = size + (size & 1); left > 0; left--) {
                if (mInputStream.read() < 0) {
                    return 0;
                }
            }
        }
        return 0;
    }

    private int readFully(byte[] b, int off, int len) throws IOException {
        int total = 0;
        while (total < len) {
            // Loops because a single read may return fewer bytes than asked. Stops short only at
            // end of input.
            int n = mInputStream.read(b, off + total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    @Override
    public void close() throws IOException {
        if (mHandle != 0) {
            nativeExit(mHandle);
            mHandle = 0;
        }
        if (mInputStream != null) {
            mInputStream.close();
        }
    }
}
