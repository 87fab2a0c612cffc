/*
 * Holds the four format fields of a WAV audio stream and moves them to and from the 44-byte
 * canonical RIFF header. createPcmWavHdr writes that header for PCM data from these fields plus
 * caller-supplied lengths, and getHeaderInfo reads the same fixed offsets back from a .wav file.
 * The derived values come only from the stored fields: block align is channels times bits per
 * sample over 8, and bit rate is sample rate times block align times 8.
 */
package com.dalvotro.analysis;

import android.text.TextUtils;

import com.dalvotro.Utils.HKCommonUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

/***********************************************************************************************************
 * 音频编码头
 * <ul>
 * <li>AudioWaveFmtTag 音频编码格式</li>
 * <li>AudioWaveSampleRate  音频采样率</li>
 * <li>AudioWaveChannel  音频通道 (1: 单声道; 2: 双声道)</li>
 * <li>AudioWaveBitsPerSample  音频样本位大小</li>
 * </uL>
 */
public class HKWaveFormatHdr
{
    /**
     * Format codes as stored in the header's two-byte format field; createPcmWavHdr writes a
     * header only for the PCM code.
     */
    public static final int TAG_FMT_PCM = 0x1;
    public static final int TAG_FMT_ADPCM = 0x2;
    public static final int TAG_FMT_ALAW = 0x6;
    public static final int TAG_FMT_ULAW = 0x7;
    public static final int TAG_FMT_GSM = 0x31;
    public static final int TAG_FMT_CELP = 0x70;
    public static final int TAG_FMT_SBC = 0x71;

    private static final String TAG = "WaveFormatHdr";

    private int mFmtTag;
    private long mSampleRate;
    private int mChannel;
    private int mBitsPerSample;

    /**
     * Used only by getHeaderInfo, which fills the fields directly after a full header read.
     */
    private HKWaveFormatHdr()
    {
        return;
    }

    public HKWaveFormatHdr(int fmtTag, long sampleRate, int channel, int bitsPerSample)
    {
        mFmtTag = fmtTag;
        mSampleRate = sampleRate;
        mChannel = channel;
        mBitsPerSample = bitsPerSample;
    }

    /**
     * 创建wave文件头，非PCM格式返回null
     *
     * @param fileLen
     * @param dataLen
     */
    public byte[] createPcmWavHdr(long fileLen, long dataLen)
    {
        // Non-PCM tags return null, so callers must check the result before writing it.
        if (mFmtTag != TAG_FMT_PCM)
        {
            return null;
        }


        int blockAlign = getBlockAlign();
        // Bytes per second: the bit rate divided by 8 equals sample rate times block align, so
        // 44100 Hz stereo 16-bit gives block align 4 and 176400.
        long byteRate = getBitRate() / 8L;
        byte[] buf = new byte[44];

        buf[0] = 'R';
        buf[1] = 'I';
        buf[2] = 'F';
        buf[3] = 'F';

        // Every multi-byte field is little-endian, and long values contribute only their low 32
        // bits; fileLen goes into the RIFF size field exactly as passed.
        buf[4] = (byte) (fileLen & 0xff);
        buf[5] = (byte) ((fileLen >> 8) & 0xff);
        buf[6] = (byte) ((fileLen >> 16) & 0xff);
        buf[7] = (byte) ((fileLen >> 24) & 0xff);

        buf[8] = 'W';
        buf[9] = 'A';
        buf[10] = 'V';
        buf[11] = 'E';

        buf[12] = 'f';
        buf[13] = 'm';
        buf[14] = 't';
        buf[15] = ' ';

        // Size of the fmt chunk body: 16 bytes, covering offsets 20 to 35.
        buf[16] = 16;
        buf[17] = 0;
        buf[18] = 0;
        buf[19] = 0;

        buf[20] = (byte) (mFmtTag & 0xff);
        buf[21] = (byte) ((mFmtTag >> 8) & 0xff);

        buf[22] = (byte) (mChannel & 0xff);
        buf[23] = (byte) ((mChannel >> 8) & 0xff);

        buf[24] = (byte) (mSampleRate & 0xff);
        buf[25] = (byte) ((mSampleRate >> 8) & 0xff);
        buf[26] = (byte) ((mSampleRate >> 16) & 0xff);
        buf[27] = (byte) ((mSampleRate >> 24) & 0xff);

        buf[28] = (byte) (byteRate & 0xff);
        buf[29] = (byte) ((byteRate >> 8) & 0xff);
        buf[30] = (byte) ((byteRate >> 16) & 0xff);
        buf[31] = (byte) ((byteRate >> 24) & 0xff);

        buf[32] = (byte) (blockAlign & 0xff);
        buf[33] = (byte) ((blockAlign >> 8) & 0xff);

        buf[34] = (byte) (mBitsPerSample & 0xff);
        buf[35] = (byte) ((mBitsPerSample >> 8) & 0xff);

        buf[36] = 'd';
        buf[37] = 'a';
        buf[38] = 't';
        buf[39] = 'a';

        // Length of the sample data that follows this 44-byte header, written as passed.
        buf[40] = (byte) (dataLen & 0xff);
        buf[41] = (byte) ((dataLen >> 8) & 0xff);
        buf[42] = (byte) ((dataLen >> 16) & 0xff);
        buf[43] = (byte) ((dataLen >> 24) & 0xff);

        return buf;
    }

    /**
     * 获取头信息
     *
     * @param infoFile
     */
    public static HKWaveFormatHdr getHeaderInfo(String infoFile)
    {
        // Requires a non-empty path whose suffix passes HKCommonUtils.checkStringSuffix for .wav;
        // anything else returns null without opening a file.
        if (TextUtils.isEmpty(infoFile)
                || !HKCommonUtils.checkStringSuffix(infoFile, ".wav", true))
        {
            return null;
        }


        BufferedInputStream bufIn = null;
        HKWaveFormatHdr audioWaveInfo = null;

        try
        {
            byte[] buf = new byte[44];
            bufIn = new BufferedInputStream(new FileInputStream(infoFile));

            // Files that yield fewer than 44 bytes return null.
            int readSize = bufIn.read(buf, 0, buf.length);
            if (readSize != buf.length)
            {
                return null;
            }

            audioWaveInfo = new HKWaveFormatHdr();
            // Reads the same fixed offsets createPcmWavHdr writes, so the fmt chunk must sit
            // directly after the RIFF header; the sizes at offsets 4 and 40 are not read.
            audioWaveInfo.mFmtTag = (buf[20] & 0xff) | ((buf[21] & 0xff) << 8);
            audioWaveInfo.mSampleRate = (buf[24] & 0xff) | ((buf[25] & 0xff) << 8) |
                    ((buf[26] & 0xff) << 16) | ((buf[27] & 0xff) << 24);
            audioWaveInfo.mChannel = (buf[22] & 0xff) | ((buf[23] & 0xff) << 8);
            audioWaveInfo.mBitsPerSample = (buf[34] & 0xff) | ((buf[35] & 0xff) << 8);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            try
            {
                bufIn.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return audioWaveInfo;
    }

    public int getFmtTag()
    {
        return mFmtTag;
    }

    public void setFmtTag(int fmtTag)
    {
        mFmtTag = fmtTag;
    }

    public int getChannel()
    {
        return mChannel;
    }

    public void setChannel(int channel)
    {
        mChannel = channel;
    }

    public long getSampleRate()
    {
        return mSampleRate;
    }

    public void setSampleRate(long sampleRate)
    {
        mSampleRate = sampleRate;
    }

    public long getBitRate()
    {
        // Bits per second; 8000 Hz mono 16-bit gives 8000 × 2 × 8 = 128000.
        return this.mSampleRate * getBlockAlign() * 8L;
    }

    /**
     * block align
     */
    public int getBlockAlign()
    {
        // Bytes per sample frame, using integer division: 2 channels of 16 bits give 4, and 1
        // channel of 12 bits gives 1.
        return this.mChannel * this.mBitsPerSample / 8;
    }

    public int getBitsPerSample()
    {
        return this.mBitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample)
    {
        this.mBitsPerSample = bitsPerSample;
    }

    @Override
    public String toString()
    {
        // Lists the derived bit rate and block align beside the stored fields.
        String str = "fmtTag=" + this.getFmtTag()
                + "; sampleRate=" + this.getSampleRate()
                + "; channel=" + this.getChannel()
                + "; bitRate=" + this.getBitRate()
                + "; blockAlign=" + this.getBlockAlign()
                + "; bitsPerSample=" + this.getBitsPerSample();

        return str;
    }

}
