/*
 * Plays or mixes two 8 kHz mono 16-bit PCM WAV inputs, a foreground and a background, and can save
 * their mix as a new WAV. Callers first set both paths, which are accepted only when the header
 * matches the format constants. Each play or save call then stops the running playback threads and
 * starts a MixThread for one action code, kept in mThreadMap under that code. The worker reads the
 * data after a fixed 44-byte header, scales samples by the shared volume fields and writes to an
 * AudioTrack, to a temporary .pcm file that is then converted to WAV, or to both. Unless stopped,
 * it reports done or error to the listener with the action code.
 */
package com.dalvotro.analysis;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class HKMixingCenter {

    public static final String TAG = "HKMixingCenter";

    private File mBackgroundFile;
    private File mForegroundFile;
    /**
     * Target WAV and its temporary raw-PCM twin, both set only by saveMixAudio and used by the
     * save worker.
     */
    private File mMixFile;
    private File mMixPcmFile;

    /**
     * Read by the worker for every buffer it processes, so a change made while a thread runs takes
     * effect on the next chunk.
     */
    private float mForegroundVolume;
    private float mBackroundVolume;

    /**
     * Wall-clock milliseconds at the start of the latest mix() call, set for both mixed playback
     * and saving.
     */
    private long mMixTime;

    private OnMixingCenterListener mListener;

    /**
     * The only input format accepted by checkWavPath; also used for every AudioTrack and for the
     * PCM-to-WAV conversion.
     */
    public static final int SAMPLE_RATE = 8000;
    public static final int CHANNEL = 1;
    public static final int BITS_PER_SAMPLE = 16;

    /**
     * Action codes serve both as keys in mThreadMap and as the argument passed to the listener.
     */
    public static final int MIX_ACTION_SAVE_MIX = 0;
    public static final int MIX_ACTION_PLAY_FORE = 1;
    public static final int MIX_ACTION_PLAY_BACK = 2;
    public static final int MIX_ACTION_PLAY_MIX = 3;

    public static final String MIX_PCM_SUFFIX = ".pcm";
    public static final String MIX_WAV_SUFFIX = ".wav";

    /**
     * Holds at most one worker per action code; a stop call removes the entry right after
     * signalling the thread.
     */
    private HashMap<Integer, MixThread> mThreadMap = new HashMap<Integer, MixThread>();




    public HKMixingCenter(){
        this(null);
    }

    @SuppressLint("UseSparseArrays")
    public HKMixingCenter(OnMixingCenterListener listener){
        mListener = listener;
        initVolume();
    }


    private void initVolume(){
        mForegroundVolume = 1.0f;
        mBackroundVolume = 1.0f;
    }

    public void setOnMixingCenterListener(OnMixingCenterListener listener){
        mListener = listener;
    }

    /**
     * Returns true only for a non-empty path whose header passes checkWavPath and that exists as a
     * regular file. A path failing the header check leaves the previous foreground file in place.
     */
    public boolean setForegroundPath(String fileFullPath){
        boolean result = false;
        if(!TextUtils.isEmpty(fileFullPath)){
            if(checkWavPath(fileFullPath)){
                mForegroundFile = new File(fileFullPath);
                if(mForegroundFile.exists() && mForegroundFile.isFile()){
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Same rules as setForegroundPath, applied to the background file.
     */
    public boolean setBackgroundPath(String fileFullPath){
        boolean result = false;
        if(!TextUtils.isEmpty(fileFullPath)){
            if(checkWavPath(fileFullPath)){
                mBackgroundFile = new File(fileFullPath);
                if(mBackgroundFile.exists() && mBackgroundFile.isFile()){
                    result = true;
                }
            }
        }

        return result;
    }

    public String getMixFilePath(){
        return mMixFile == null ? null : mMixFile.getAbsolutePath();
    }

    public String getForegroundPath(){
        return mForegroundFile == null ? null : mForegroundFile.getAbsolutePath();
    }

    public String getBackgroundPath(){
        return mBackgroundFile == null ? null : mBackgroundFile.getAbsolutePath();
    }

    public long getMixTime(){
        return mMixTime;
    }


    /**
     * A null header gives false; a header that parses but differs in tag, rate, channel count or
     * bit depth logs all four values and gives false.
     */
    private boolean checkWavPath(String wavPath){
        boolean result = false;

        HKWaveFormatHdr wfh = HKWaveFormatHdr.getHeaderInfo(wavPath);
        if(wfh != null){
            if(wfh.getFmtTag() == HKWaveFormatHdr.TAG_FMT_PCM
                    && wfh.getSampleRate() == SAMPLE_RATE
                    && wfh.getChannel() == CHANNEL
                    && wfh.getBitsPerSample() == BITS_PER_SAMPLE){
                result = true;
            }else{
                HKLog.error(TAG, "fmtTag=" + wfh.getFmtTag()
                        + ", sampleRate=" + wfh.getSampleRate()
                        + ", channel=" + wfh.getChannel()
                        + ", bitsPerSample=" + wfh.getBitsPerSample());
            }
        }

        return result;
    }


    /**
     * Always returns 0, so failures are reported only through onMixingError. Stopping the playback
     * threads first means only one playback runs at a time.
     */
    public int playForegroundAudio(float volume){
        int result = 0;

        stopAllAudio();

        mForegroundVolume = volume;

        MixThread thread = new MixThread(MIX_ACTION_PLAY_FORE);
        thread.start();
        mThreadMap.put(MIX_ACTION_PLAY_FORE, thread);

        return result;
    }

    public int playBackgroundAudio(float volume){
        int result = 0;

        stopAllAudio();

        mBackroundVolume = volume;

        MixThread thread = new MixThread(MIX_ACTION_PLAY_BACK);
        thread.start();
        mThreadMap.put(MIX_ACTION_PLAY_BACK, thread);

        return result;
    }

    public int playMixAudio(float foregroundVolume, float backgroundVolume){
        int result = 0;

        stopAllAudio();

        mForegroundVolume = foregroundVolume;
        mBackroundVolume = backgroundVolume;

        MixThread thread = new MixThread(MIX_ACTION_PLAY_MIX);
        thread.start();
        mThreadMap.put(MIX_ACTION_PLAY_MIX, thread);

        return result;
    }

    /**
     * The flag is only checked after the current buffer is written, so a little audio may still
     * play. Because the flag is set, the thread's listener callback is skipped.
     */
    public void stopForegroundAudio(){
        MixThread mt = mThreadMap.get(MIX_ACTION_PLAY_FORE);
        if(mt != null){
            mt.requestStop();
            mThreadMap.remove(MIX_ACTION_PLAY_FORE);
        }
    }

    public void stopBackgroundAudio(){
        MixThread mt = mThreadMap.get(MIX_ACTION_PLAY_BACK);
        if(mt != null){
            mt.requestStop();
            mThreadMap.remove(MIX_ACTION_PLAY_BACK);
        }
    }

    public void stopMixAudio(){
        MixThread mt = mThreadMap.get(MIX_ACTION_PLAY_MIX);
        if(mt != null){
            mt.requestStop();
            mThreadMap.remove(MIX_ACTION_PLAY_MIX);
        }
    }

    /**
     * Signals only the three playback actions; a save thread in mThreadMap is not signalled here.
     */
    public void stopAllAudio(){
        stopForegroundAudio();
        stopBackgroundAudio();
        stopMixAudio();
    }

    /**
     * No range check is done here, unlike saveMixAudio, which requires 0 to 1.
     */
    public void setForegroundVolume(float volume){
        mForegroundVolume = volume;

    }

    public void setBackgroundVolume(float volume){
        mBackroundVolume = volume;
    }


    /**
     * Returns true once the inputs pass the checks and the worker has started; whether the file
     * was written comes later through the listener. For example, "out/a.WAV" gives the temporary
     * "out/a.pcm", since the suffix check and replacement ignore case. Existing files at either
     * path are deleted before the worker starts.
     */
    public boolean saveMixAudio(String mixPath, float foregroundVolume, float backgroundVolume){
        boolean result = false;

        stopAllAudio();

        if(!TextUtils.isEmpty(mixPath)
                && HKCommonUtils.checkStringSuffix(mixPath, MIX_WAV_SUFFIX, true)
                && !(foregroundVolume < 0 || foregroundVolume > 1 || backgroundVolume < 0 || backgroundVolume > 1)){
            result = true;

            mForegroundVolume = foregroundVolume;
            mBackroundVolume = backgroundVolume;

            String filePath = HKCommonUtils.IgnoreCaseReplace(mixPath,
                    MIX_WAV_SUFFIX, MIX_PCM_SUFFIX);
            mMixPcmFile = new File(filePath);
            if(mMixPcmFile.exists()){
                mMixPcmFile.delete();
            }
            mMixFile = new File(mixPath);
            if(mMixFile.exists()){
                mMixFile.delete();
            }

            MixThread thread = new MixThread(MIX_ACTION_SAVE_MIX);
            thread.start();
            mThreadMap.put(MIX_ACTION_SAVE_MIX, thread);
        }

        return result;
    }


    private class MixThread extends Thread{

        public static final String TAG = "MixThread";

        private boolean mIsStop;

        private AudioTrack mAudioTrack;
        private int mBufferSize;

        private int mMixAction;

        /**
         * The minimum AudioTrack buffer size also sets the chunk size of every file read and every
         * write.
         */
        public MixThread(int mixAction){
            mMixAction = mixAction;
            mBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
        }

        @Override
        public void run() {
            super.run();

            // Unknown action codes leave result false and lead to onMixingError.
            boolean result = false;

            if(mMixAction == MIX_ACTION_PLAY_FORE){
                result = playSingle(mForegroundFile);
            }else if(mMixAction == MIX_ACTION_PLAY_BACK){
                result = playSingle(mBackgroundFile);
            }else if(mMixAction == MIX_ACTION_PLAY_MIX){
                result = mix(true, false);
            }else if(mMixAction == MIX_ACTION_SAVE_MIX){
                result = mix(false, true);
                // The temporary PCM file is always deleted after conversion, and a failed
                // conversion also removes the partial WAV.
                if(result){
                    result = HKAudioConverter.pcmToWav(mMixPcmFile, mMixFile,
                            SAMPLE_RATE, CHANNEL, BITS_PER_SAMPLE);
                    if(mMixPcmFile.exists()){
                        mMixPcmFile.delete();
                    }
                    if(!result){
                        if(mMixFile.exists()){
                            mMixFile.delete();
                        }
                    }
                }
            }

            // A stopped thread reports nothing, so callers hear back only from runs that ended on
            // their own.
            if(mListener == null){
                HKLog.error(TAG, "mListener is null!");
            }else{
                if(!mIsStop){
                    if(result){
                        mListener.onMixingDone(mMixAction);
                    }else{
                        mListener.onMixingError(mMixAction);
                    }
                }
            }
        }

        @SuppressWarnings("ResultOfMethodCallIgnored")
        private boolean playSingle(File file){
            boolean result = false;

            if(file != null){
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        mBufferSize, AudioTrack.MODE_STREAM);
                mAudioTrack.play();

                FileInputStream fis = null;
                try {
                    byte[] readBuffer = new byte[mBufferSize];

                    fis = new FileInputStream(file);

                    // skip the 44-byte wav header
                    fis.read(readBuffer, 0, 44);

                    int readLen;
                    while((readLen = fis.read(readBuffer)) != -1){
                        // The whole buffer is converted even after a short read, but only readLen
                        // bytes are written, so leftover bytes from the previous chunk are never
                        // played.
                        short shortItem[] = byte2short(readBuffer);
                        changeBuffer(shortItem);
                        byte[] byteItem = short2byte(shortItem);
                        // a last, partial read plays only the bytes it read
                        mAudioTrack.write(byteItem, 0, readLen);

                        if(mIsStop){
                            break;
                        }
                    }

                    // Reaching here after a stop request still counts as success.
                    result = true;
                } catch (Exception e) {
                    HKLog.printExceptionStackTrace(e);
                }finally{
                    try {
                        if(fis != null){
                            fis.close();
                        }
                    } catch (IOException e) {
                        HKLog.printExceptionStackTrace(e);
                    }
                    // Stop and release run in finally, so the track is freed whether playback
                    // ended, was stopped or threw.
                    mAudioTrack.stop();
                    mAudioTrack.release();
                }
            }

            return result;
        }

        @SuppressWarnings("ResultOfMethodCallIgnored")
        private boolean mix(boolean isPlay, boolean isSave){
            boolean result = false;

            mMixTime = System.currentTimeMillis();

            if(isPlay){
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        mBufferSize, AudioTrack.MODE_STREAM);
                mAudioTrack.play();
            }

            FileInputStream finForegroundFile = null;
            FileInputStream finBackgroundFile = null;
            FileOutputStream fosMixFile = null;
            try {
                byte[] readForegroundBuffer = new byte[mBufferSize];
                byte[] readBackgroundBuffer = new byte[mBufferSize];
                // Holds one mixed sample per two input bytes, matching the byte buffers after
                // byte2short.
                short[] writeMixBuffer = new short[mBufferSize / 2];

                finForegroundFile = new FileInputStream(mForegroundFile);
                finBackgroundFile = new FileInputStream(mBackgroundFile);

                if(isSave){
                    fosMixFile = new FileOutputStream(mMixPcmFile);
                }

                // skip the 44-byte wav headers
                finForegroundFile.read(readForegroundBuffer, 0, 44);
                finBackgroundFile.read(readBackgroundBuffer, 0, 44);

                // The foreground sets the output length: its end of file finishes the mix, while
                // the background is looped or padded to keep up.
                while(true){
                    int readLen = finForegroundFile.read(readForegroundBuffer);
                    if(readLen == -1){
                        result = true;
                        break;
                    }

                    // loop the background audio from its start when it runs out
                    int backLen = finBackgroundFile.read(readBackgroundBuffer);
                    if(backLen == -1){
                        finBackgroundFile.close();
                        finBackgroundFile = new FileInputStream(mBackgroundFile);
                        finBackgroundFile.read(readBackgroundBuffer, 0, 44);
                        // If the reopened background has no data after its header, the chunk is
                        // mixed against silence.
                        if((backLen = finBackgroundFile.read(readBackgroundBuffer)) == -1){
                            Log.e(TAG, "backStream read error!!!");
                            Arrays.fill(readBackgroundBuffer, (byte) 0);
                        }
                    }
                    // a partial background read leaves silence, not the previous chunk, behind it
                    if(backLen > 0 && backLen < readBackgroundBuffer.length){
                        Arrays.fill(readBackgroundBuffer, backLen, readBackgroundBuffer.length, (byte) 0);
                    }

                    short[] shortFore = byte2short(readForegroundBuffer);
                    short[] shortBack = byte2short(readBackgroundBuffer);

                    mixBuffer(shortFore, shortBack, writeMixBuffer);

                    byte out[] = short2byte(writeMixBuffer);

                    // a last, partial foreground read keeps only the bytes it read
                    if(isSave){
                        fosMixFile.write(out, 0, readLen);
                    }

                    if(isPlay){
                        mAudioTrack.write(out, 0, readLen);
                    }

                    // A stop request ends the loop as a success, so a saved file keeps the part
                    // mixed so far.
                    if(mIsStop){
                        result = true;
                        break;
                    }
                }
            } catch (Exception e) {
                HKLog.printExceptionStackTrace(e);
            }finally{
                try {
                    // Closing both inputs and the output in one try means a failure on the first
                    // close skips the others, and the error is only logged.
                    finForegroundFile.close();
                    finBackgroundFile.close();

                    if(isSave){
                        fosMixFile.close();
                    }
                } catch (Exception e) {
                    HKLog.printExceptionStackTrace(e);
                }

                if(isPlay){
                    mAudioTrack.stop();
                    mAudioTrack.release();
                }
            }

            return result;
        }

        public synchronized void requestStop(){
            mIsStop = true;
        }

        /**
         * Samples of the same sign are combined as a + b - ab/limit, which keeps the sum inside
         * the 16-bit range; samples of opposite signs are simply added. For example, 20000 and
         * 20000 give 40000 - 400000000/32767 = 40000 - 12207 = 27793, and -20000 and -20000 give
         * -40000 + 12207 = -27793. The product of two shorts fits in an int, so the division never
         * sees overflow.
         */
        private void mixBuffer(short[] forBuf, short[] bakBuf, short[] mix){
            short sA, sB;
            int iMix;
            for (int i=0; i<mix.length; i++){
                sA = (short) (forBuf[i] * mForegroundVolume);
                sB = (short) (bakBuf[i] * mBackroundVolume);
                if(sA < 0 && sB < 0){
                    iMix = sA + sB - (sA * sB)/Short.MIN_VALUE;
                }else if(sA > 0 && sB > 0){
                    iMix = sA + sB - (sA * sB)/Short.MAX_VALUE;
                }else{
                    iMix = sA + sB;
                }
                mix[i] = (short) iMix;
            }

        }

        /**
         * Used only for single-file playback. Any other action logs an error and leaves the
         * samples unscaled at volume 1.
         */
        private void changeBuffer(short[] buffer){
            float volume = 1;

            if(mMixAction == MIX_ACTION_PLAY_FORE){
                volume = mForegroundVolume;
            }else if(mMixAction == MIX_ACTION_PLAY_BACK){
                volume = mBackroundVolume;
            }else{
                HKLog.error(TAG, "changeBuffer, mixAction is err! " + mMixAction);
            }

            for (int i=0; i<buffer.length; i++){
                buffer[i] = (short) (buffer[i] * volume);
            }
        }

        /**
         * Decodes little-endian pairs, low byte first: bytes 0x34 then 0x12 become 0x1234. Null or
         * empty input returns null, and the length is assumed to be even.
         */
        private short[] byte2short(byte[] bData)
        {
            short shortValue[] = null;
            if (bData != null && bData.length > 0)
            {
                shortValue = new short[bData.length / 2];
                for (int i = 0, j = 0; i < bData.length; i += 2, j++)
                {
                    shortValue[j] = (short) ((bData[i + 1] & 0xff) << 8 | bData[i] & 0xff);
                }
            }
            return shortValue;
        }

        /**
         * Inverse of byte2short: each sample is written low byte then high byte, so the output is
         * twice the input length.
         */
        private byte[] short2byte(short[] sData) {
            byte[] byteOut = null;
            if (sData != null && sData.length > 0) {
                byteOut = new byte[sData.length * 2];
                int index = 0;
                for (int i = 0; i < sData.length; i++) {
                    short stmp = sData[i];

                    byteOut[index++] = (byte) (stmp & 0x00ff);
                    byteOut[index++] = (byte) (stmp >> 8);
                }
            }
            return byteOut;
        }

    }

    /**
     * Both callbacks run on the worker thread and receive one of the MIX_ACTION codes.
     */
    public interface OnMixingCenterListener{
        void onMixingDone(int action);

        void onMixingError(int action);
    }
}
