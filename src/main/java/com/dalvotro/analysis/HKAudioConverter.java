/*
 * Converts audio files between formats and reports the outcome as a boolean instead of throwing.
 * PCM to WAV writes a header built by HKWaveFormatHdr from the input file's size and then copies
 * the raw bytes behind it. MP3 to WAV is handed to the native converter, and only a return code of
 * 0 counts as success. WAV to AMR first reads the source header and accepts only 8000 Hz mono
 * 16-bit PCM, then writes an AMR header and streams the data through HKAmrInputStream. The String
 * overloads reject empty paths, the short overloads fill in 8000 Hz, mono and 16 bits, and each
 * conversion deletes an existing output file before writing.
 */
package com.dalvotro.analysis;

import android.text.TextUtils;

import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.jni.NativeApi;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HKAudioConverter {

	private static final String TAG = "AudioConverter";


	/**
	 * 该函数主要是给PCM数据加上WAV头信息，组成WAV格式的音频文件
	 * @param allDataLen WAV文件总字节长度
	 * @param pcmDataLen WAV文件PCM数据的字节长度
	 * @param sampleRate WAV文件采样率
	 * @param channel WAV文件音频通道数量
	 * @param bitPerSample WAV文件采样位宽
	 */
	private static void WriteWaveFileHeader(
			FileOutputStream out,
			long allDataLen,
			long pcmDataLen,
			long sampleRate,
			int channel,
			int bitPerSample) throws IOException {
		// 1 = PCM 格式
		HKWaveFormatHdr wfh = new HKWaveFormatHdr(HKWaveFormatHdr.TAG_FMT_PCM, sampleRate, channel, bitPerSample);
		byte[] header = wfh.createPcmWavHdr(allDataLen, pcmDataLen);
		out.write(header, 0, header.length);
	}

	/**
	 * 默认参数：单通道，16位，采样率8000
	 */
	public static boolean pcmToWav(File pcmFile, File wavFile) {
		// The defaults match the only format that wavToAmr accepts, so this output can go straight
		// into it.
		return pcmToWav(pcmFile, wavFile, 8000, 1, 16);
	}

	/**
	 * 可以自定义参数
	 */
	public static boolean pcmToWav(File pcmFile, File wavFile,
			int sampleRateInHz, int channel, int bitPerSample) {
		// A null argument returns false before anything on disk is touched.
		if (pcmFile == null || wavFile == null) {
			return false;
		}
		if (!pcmFile.exists()) {
			return false;
		}
		// The return value of delete is ignored, and the FileOutputStream below recreates the file
		// either way.
		if (wavFile.exists()) {
			wavFile.delete();
		}
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			long allDataLen;
			long pcmDataLen;
			long sampleRate;
			in = new FileInputStream(pcmFile);
			out = new FileOutputStream(wavFile);
			// The header records the size measured at this moment, so bytes added to the PCM file
			// during the copy would not be counted in it.
			pcmDataLen = in.getChannel().size();
			// The 36 bytes are 4 for "WAVE", 24 for the fmt chunk and 8 for the data chunk header.
			// A 16000-byte PCM file therefore gives 16036.
			allDataLen = pcmDataLen + 36;
			sampleRate = sampleRateInHz;
			WriteWaveFileHeader(out, allDataLen, pcmDataLen, sampleRate, channel, bitPerSample);
			// At the default settings, 320 bytes hold 160 16-bit mono samples, which is 20 ms at
			// 8000 Hz. Any buffer size would copy the same bytes.
			byte[] data = new byte[320];
			int readLen;
			while ((readLen = in.read(data)) != -1) {
				out.write(data, 0, readLen);
			}
			// Both streams are closed here only on success. The catch block handles the failure
			// path.
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			// a failed open, read or write leaves no usable WAV, and the streams still close
			closeQuietly(in, out);
			return false;
		}

		return true;
	}

	/**
	 * Skips nulls, which come from streams that were never opened. An IOException is logged so the
	 * remaining streams still get closed.
	 */
	private static void closeQuietly(Closeable... streams) {
		for (Closeable c : streams) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (IOException e) {
				HKLog.printExceptionStackTrace(e);
			}
		}
	}

	public static boolean pcmToWav(String pcmPath, String wavPath) {
		return pcmToWav(pcmPath, wavPath, 8000, 1, 16);
	}

	/**
	 * TextUtils.isEmpty is true for null as well as "", so both are rejected here.
	 */
	public static boolean pcmToWav(String pcmPath, String wavPath,
			int sampleRateInHz, int channel, int bitPerSample) {
		if (TextUtils.isEmpty(pcmPath) || TextUtils.isEmpty(wavPath)) {
			return false;
		}

		File pcmFile = new File(pcmPath);
		File wavFile = new File(wavPath);

		return pcmToWav(pcmFile, wavFile, sampleRateInHz, channel, bitPerSample);
	}

	public static boolean mp3ToWav(String mp3Path, String wavPath) {
		return mp3ToWav(mp3Path, wavPath, 8000, 1, 16);
	}

	public static boolean mp3ToWav(String mp3Path, String wavPath, int sampleRate, int channel, int bitPerSample) {
		if (TextUtils.isEmpty(mp3Path) || TextUtils.isEmpty(wavPath)) {
			return false;
		}

		File mp3File = new File(mp3Path);
		File wavFile = new File(wavPath);
		if ((mp3File == null) || (wavFile == null)) {
			return false;
		}

		if (!mp3File.exists()) {
			return false;
		}
		if (wavFile.exists()) {
			wavFile.delete();
		}

		int ret = -1;
		try {
			// A thrown exception leaves ret at -1, so any failure inside the native call returns
			// false.
			ret = NativeApi.getInstance().audioConverter(mp3Path, wavPath, sampleRate, channel, bitPerSample);
		} catch (Exception e) {
			HKLog.printExceptionStackTrace(e);
		}
		return (ret == 0) ? true : false;
	}

	public static boolean wavToAmr(String wavPath, String amrPath) {
		if (TextUtils.isEmpty(wavPath) || TextUtils.isEmpty(amrPath)) {
			return false;
		}

		// Both paths must end with the expected extension, as judged by checkStringSuffix, before
		// any file is read.
		if (!HKCommonUtils.checkStringSuffix(wavPath, ".wav", true)
				|| !HKCommonUtils.checkStringSuffix(amrPath, ".amr", true)) {
			return false;
		}

		//判断传进来的wav格式，是否符合AMR编码需求
		HKWaveFormatHdr wfh = HKWaveFormatHdr.getHeaderInfo(wavPath);
		// Null means the WAV header could not be read, and in that case no output file is created.
		if (null == wfh) {
			return false;
		}
		// Any other format is logged with its four fields and rejected, and the existing AMR file
		// is left untouched.
		if (!((wfh.getFmtTag() == HKWaveFormatHdr.TAG_FMT_PCM)
				&& (wfh.getSampleRate() == 8000)
				&& (wfh.getChannel() == 1)
				&& (wfh.getBitsPerSample() == 16))) {
			HKLog.error(TAG, "fmtTag=" + wfh.getFmtTag()
					+ ", sampleRate=" + wfh.getSampleRate()
					+ ", channel=" + wfh.getChannel()
					+ ", bitsPerSample=" + wfh.getBitsPerSample());
			return false;
		}

		File inputFile = new File(wavPath);
		if (!inputFile.exists()) {
			HKLog.error(TAG, "inputFile does not exist!");
			return false;
		}
		File outputFile = new File(amrPath);
		if (outputFile.exists()) {
			outputFile.delete();
		}

		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		HKAmrInputStream amrInputStream = null;
		try {
			byte[] readDataBuf = new byte[320];

			inputStream = new FileInputStream(inputFile);
			outputStream = new FileOutputStream(outputFile);
			amrInputStream = new HKAmrInputStream();
			// The AMR header goes to the output before any encoded frame is written. The source
			// stream is attached only after that.
			amrInputStream.writeAmrHeader(outputStream);
			amrInputStream.setInputStream(inputStream);

			int readLen = 0;
			// The loop ends when read returns 0 or -1.
			while ((readLen = amrInputStream.read(readDataBuf)) > 0) {
				outputStream.write(readDataBuf, 0, readLen);
			}

			amrInputStream.close();
			inputStream.close();
			outputStream.close();

			return true;
		} catch (Exception e) {
			HKLog.printExceptionStackTrace(e);
			// Closes the encoder wrapper before the streams it reads from and writes to.
			closeQuietly(amrInputStream, inputStream, outputStream);
		}

		// Reached only after an exception, and any partly written AMR file is left in place.
		return false;
	}

}
