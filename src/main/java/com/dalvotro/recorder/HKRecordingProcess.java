/*
 * Captures 16-bit mono microphone PCM at 8000 Hz on a background thread. Each read goes to an
 * HKAnalysis for bpm analysis and to an HKWaveFormData for waveform display, and can also be
 * appended as raw bytes to a .pcm file. startAudioRecord builds both and starts the thread, and
 * their callbacks are forwarded to the OnRecordingProcessListener. stopWriteFile records the file
 * duration and stops recording, after which the thread closes the stream.
 */
package com.dalvotro.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.R;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.analysis.HKAnalysis;
import com.dalvotro.analysis.HKAnalysisDataListener;
import com.dalvotro.analysis.HKWaveFormData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HKRecordingProcess implements HKAnalysisDataListener,HKWaveFormData.OnWaveFormDataListener{
	private final String TAG = "HKRecordingProcess";
	private OnRecordingProcessListener mListener;//回调接口
	/**
	 * mListener is used without a null check in the read loop and in the forwarding methods, so it
	 * must be set before startAudioRecord.
	 */
	public interface OnRecordingProcessListener{//回调接口
		public void onRevBpmEvent(boolean stable, int bpm);
		public void onSDCardFullEvent();
		public void onJumpEvent();
		public void onRevWaveFormDataEvent(float[] data,boolean[] tagData);
	}
	
	/**
	 * Volatile because stopAudioRecord clears it on the caller's thread while the read loop polls
	 * it on the recording thread.
	 */
	private volatile boolean mIsRecording = false;// 是否正在采集mic数据
	private boolean mIsWriteFile = false;// 是否把采集的数据写进pcm文件中
	private Context mContext;
	public static final int SAMPLERATE_IN_HZ =8000;// 采样频率，麦克风每秒钟采集数据的次数
	public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;// 声道设置
	public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;// 每次采样数据的格式,PCM_16BIT
	public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;// 数据源为麦克风
	private int mBufferSizeInBytes;// 每次读取数据的缓冲区大小
	private int mOutputPcmMinBufferSize;//输出PCM流最小缓冲区大小
	private HKAnalysis mAnalysis;//PCM流解析类
	private AudioRecord mAudioRecord;// 录音对象
	private OutputStream mOutputStream;// 写pcm文件的输出流
	private File mWriteFile;// 写文件在这上面
	private long mWriteFileStartTime;// 写文件的开始时间
	private long mWriteFileTimeLen;// 写文件的时长
	//波形图
	private HKWaveFormData mWaveFormData;//波形数据类
	private int mWaveFormDataLen;


	/**
	 * 构造函数
	 * 
	 * @param context
	 *            上下文
	 */
	public HKRecordingProcess(Context context,int wSize) {
		mContext = context;
		// The waveform length is two thirds of wSize, e.g. 600 gives 400; a wSize of 0 falls back
		// to 256.
		if (wSize != 0)
			mWaveFormDataLen = wSize * 2 / 3;
		else
			mWaveFormDataLen = 256;
		
		// 计算最小缓冲区大小
		mBufferSizeInBytes = AudioRecord.getMinBufferSize(SAMPLERATE_IN_HZ,CHANNEL_CONFIG, AUDIO_FORMAT);
		// 配置AudioRecord
		mAudioRecord = new AudioRecord(AUDIO_SOURCE, SAMPLERATE_IN_HZ,CHANNEL_CONFIG, AUDIO_FORMAT, mBufferSizeInBytes);
		HKLog.error(TAG,"AudioFormat: f=" + SAMPLERATE_IN_HZ + " c=" + CHANNEL_CONFIG
				+ " e=" + AUDIO_FORMAT + " minBufferSize="+ mBufferSizeInBytes);
	}
	
	public void setOnRecordingProcessListener(OnRecordingProcessListener l){
		mListener = l;
	}

	public boolean getWriteFileFlag() {
		return mIsWriteFile;
	}

	public void setWriteFileFlag(boolean flag) {
		mIsWriteFile = flag;
	}

	public long getWriteFileStartTime() {
		return mWriteFileStartTime;
	}

	public long getWriteFileTimeLen() {
		return mWriteFileTimeLen;
	}

	public File getWriteFile() {
		return mWriteFile;
	}

	/**
	 * 释放AudioRecord的场合
	 */
	public void destoryAudioRecord() {
		// After this, start and stop log and return, and a running read loop breaks at its null
		// check.
		mAudioRecord.release();
		mAudioRecord = null;
	}

	/**
	 * 停止录音
	 */
	public void stopAudioRecord() {
		if(mAudioRecord==null){
			HKLog.error(TAG, "stopAudioRecord | mAudioRecord is null!");
			return;
		}
		// Clearing the flag first lets the read loop end; stop() is only called while recording,
		// and an illegal state is logged, not thrown.
		mIsRecording = false;// 用于停止录音线程
		try {
			if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mAudioRecord.stop();
			}
		} catch (IllegalStateException e) {
			HKLog.printExceptionStackTrace(e);// 打印跟踪栈异常
		}
	}

    /**
     * 开始录音，建立采集录音的线程
     * @param fixedAdultMode true为固定adult模式，false则按配置选择adult或baby模式
     */
    public void startAudioRecord(boolean fixedAdultMode) {
		if(mAudioRecord==null){
			HKLog.error(TAG, "startAudioRecord | mAudioRecord is null!");
			return;
		}
        try {
            mAudioRecord.startRecording();
        } catch (Exception e) {
            HKLog.printExceptionStackTrace(e);//打印跟踪栈异常
        }

        // A new HKAnalysis and HKWaveFormData are built on each start and must exist before the
        // thread runs, because the loop uses both and sizes its output buffer from
        // mOutputPcmMinBufferSize.
        mIsRecording = true;
        if (fixedAdultMode) {
            mAnalysis = new HKAnalysis(HKAnalysis.AnalysisMode.ADULT);
            HKLog.error(TAG, "current analysisMode is adult. (fixedAdultMode)");
        } else if (HKConfig.getAdultMode()) {
            mAnalysis = new HKAnalysis(HKAnalysis.AnalysisMode.ADULT);
            HKLog.error(TAG, "current analysisMode is adult.");
        } else {
            mAnalysis = new HKAnalysis(HKAnalysis.AnalysisMode.BABY);
            HKLog.error(TAG, "current analysisMode is baby.");
        }
        mAnalysis.setAnalysisDataListener(this);
        mOutputPcmMinBufferSize = mAnalysis.getOutputPcmMinBufferSize();
        HKLog.trace(TAG, "mOutputPcmMinBufferSize=" + mOutputPcmMinBufferSize);
        
        //波形图
		mWaveFormData = new HKWaveFormData(mWaveFormDataLen);
		mWaveFormData.setWaveFormDataListener(this);
        
        new Thread(new AudioRecordThread()).start();//开始线程
    }

	/**
	 * 采集数据线程
	 */
	private class AudioRecordThread implements Runnable {
		@Override
		public void run() {
			// Both buffers are allocated once per thread; readDataBuf is sized to the AudioRecord
			// buffer so a read never exceeds it.
			byte[] readDataBuf = new byte[mBufferSizeInBytes];
			byte[] outBytes = new byte[mOutputPcmMinBufferSize];
			while (mIsRecording){
				if(mAudioRecord==null){
					HKLog.warn(TAG, "mAudioRecord is null");
					break;
				}

				int readSize = mAudioRecord.read(readDataBuf, 0,mBufferSizeInBytes);// 读数据
                if(readSize <= 0){
                    HKLog.warn(TAG, "AudioRecord read len <= 0");
					break;
                }
                // Copying trims to readSize so the analysis, the waveform and the file see only
                // the bytes actually read, in a fresh array each time.
                byte[] readData = new byte[readSize];
                System.arraycopy(readDataBuf, 0, readData, 0, readSize);
				mAnalysis.preprocessPcm(readData, outBytes);
				mWaveFormData.inputData(readData);
				
				if (mIsWriteFile) {//写pcm数据
					// The low-space event fires on every read while space is under 10, and the
					// bytes are still written.
					if(HKCommonUtils.getSDcardAvailaleSize()<10){//存储空间不足时通知
						mListener.onSDCardFullEvent();
					}
					try {
						mOutputStream.write(readData);
					} catch (IOException e) {
						HKLog.printExceptionStackTrace(e);
					}
				}
			}
			// The stream is closed here on the recording thread, so a file opened by
			// startWriteFile is closed only after recording stops.
			if(mOutputStream!=null){
				try {
					mOutputStream.close();
				} catch (IOException e) {
					HKLog.printExceptionStackTrace(e);
				}finally{
					mOutputStream = null;
				}
			}
		}
	}
	
	/**
	 * 创建写文件路径
	 */
	private boolean createWriteFile() {
		boolean success = false;
		String fileSavePath = HKCommonUtils.getAudioPath();
		File fileSaveDir = new File(fileSavePath);
		// The file name is a resource prefix plus a time string and .pcm; an unwritable directory
		// leaves mWriteFile unchanged and returns false.
		if (fileSaveDir.canWrite()) { //fileSavePath目录可写
			mWriteFile = new File(fileSaveDir + File.separator
					+ mContext.getString(R.string.record_save_name_pre)
					+ HKCommonUtils.getTimeString(0L, null) + ".pcm");
			success = true;
		}
		return success;
	}
	
	/**
	 * 开始写入文件
	 * @return
	 */
	public boolean startWriteFile() {
		boolean success = false;
		if (createWriteFile()) {// 创建写文件
			try {
				// The stream is opened before the flag is set because the read loop writes to
				// mOutputStream as soon as it sees the flag.
				mOutputStream = new FileOutputStream(mWriteFile);
				mWriteFileStartTime = System.currentTimeMillis();// 记录开始时间
				mIsWriteFile = true;//标记写文件开始
				success = true;
			} catch (FileNotFoundException e) {
				HKLog.printExceptionStackTrace(e);
			}
		}
		return success;
	}
	
	public void stopWriteFile(){
		// Duration is wall-clock milliseconds, e.g. a start of 1000 and a current time of 61000
		// give 60000; recording stops too, which ends the thread and closes the file.
		mWriteFileTimeLen = System.currentTimeMillis() - mWriteFileStartTime;// 记录时长等于现在的时间减去开始的时间
		mIsWriteFile = false;
		stopAudioRecord();
	}

	//波形图
	public void setTag() {
		mWaveFormData.setTag();
	}

	@Override
	public void onBpmAnalyze(boolean stable, int bpm) {
		HKLog.trace(TAG, "s="+stable+" b="+bpm);
		mListener.onRevBpmEvent(stable, bpm);
	}

	@Override
	public void onWaveFormData(float[] data, boolean[] tagData) {
		mListener.onRevWaveFormDataEvent(data, tagData);
	}

	@Override
	public void onWaveFormPeak() {
		mListener.onJumpEvent();
	}
}
