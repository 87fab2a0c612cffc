/*
 * Resamples 16-bit little-endian PCM by the ratio upFactor/downFactor, one fixed-size block per
 * call. Each block is zero-stuffed by upFactor, low-pass filtered by FFT convolution with a
 * windowed-sinc filter, and then every downFactor-th sample is kept. The convolution tail is
 * carried between calls by overlap-add, so one instance must be fed a single stream in order. The
 * constructor sizes the FFT and the filter, and cleanup releases the buffers, after which
 * downsample can no longer be used.
 */
package com.dalvotro.analysis;

import java.util.Arrays;

public class HKDownSample {
	private int blockSize = 330;	// 输入数据块大小
	private int upFactor = 2;		// 上采样因子
	private int downFactor = 11;	// 下采样因子
	private int log2n;				// 2^log2n>(upFactor*blockSize)的最小整数
	private int n;					// n=2^log2n
	private float fc = 1.0f / 32;	// 截止频率
	private int numOfSamples;		// 上采样后的数据点数
	private int outputBlockSize;	// 输出数据块大小

	private HKFFT fft;				// FFT 计算对象

	private float[] fftReal;		// 输入数据对应的实部
	private float[] fftImg;			// 输入数据对应的虚部
	private float[] filterReal;		// 脉冲响应的实部
	private float[] filterImg;		// 脉冲响应的虚部
	private float[] overlap;

	public HKDownSample(int uf, int df, int bs) {
		upFactor = uf;
		downFactor = df;
		blockSize = bs;

		// With bs=330, uf=2 and df=11, the block becomes 660 upsampled points and 60 output
		// samples. Integer division drops any remainder.
		this.outputBlockSize = blockSize * upFactor / downFactor;
		this.numOfSamples = blockSize * upFactor;

		// For 660 points, floor(log2 660) is 9, so log2n is 10 and n is 1024.
		this.log2n = (int) (Math.log(numOfSamples) / Math.log(2)) + 1;
		this.n = 1 << log2n;
		this.fc = 1.0f / 32;

		fftReal = new float[n];
		fftImg = new float[n];
		filterReal = new float[n];
		filterImg = new float[n];
		overlap = new float[n];

		fft = new HKFFT(log2n);
		initFilter(fc);
	}

	private void inflateByte2Float(byte[] bytes, float[] floats, int len) {
		int i = 0;
		int byteIndex = 0;
		for (; i < len; i++, byteIndex += 2) {
			// Reads the low byte unsigned and the high byte signed, which rebuilds a little-endian
			// signed 16-bit sample.
			short value = (short) (((bytes[byteIndex + 1]) << 8) | ((bytes[byteIndex]) & 0xFF));
			floats[i * upFactor] = (value / 1.0f);
			for (int k = 1; k < upFactor; ++k) {
				floats[i * upFactor + k] = 0.0f;
			}
		}
	}

	private void deflateFloat2Byte(float[] floats, byte[] bytes, int len) {
		int i = 0;
		int byteIndex = 0;

		while (i < len) {
			// The cast truncates toward zero, and only the low 16 bits are stored.
			int temp = (int) floats[i];
			bytes[byteIndex + 0] = (byte) (temp & 0xFF);
			bytes[byteIndex + 1] = (byte) ((temp >> 8) & 0xFF);
			// Keeps samples 0, df, 2·df and so on. For 660 points and df=11, that is 60 samples
			// written as 120 bytes.
			i += downFactor;
			byteIndex += 2;
		}
	}

	private void initFilter(float fc) {
		int i, M;
		float sum = 0.0f;

		// The filter has M+1 taps. With 1024−660 = 364, a 660-point block convolved with 365 taps
		// gives exactly 1024 points, so the circular FFT product matches a linear convolution.
		M = n - numOfSamples;
		// 求脉冲响应
		for (i = 0; i <= M; i++) {
			// At the centre, sin(2π·fc·x)/x tends to 2π·fc. The other taps are multiplied by a
			// Blackman window.
			if (i == (M / 2))
				filterReal[i] = (float) (2 * Math.PI * fc);
			else
				filterReal[i] = (float) ((Math.sin(2 * Math.PI * fc * (i - (M / 2))) / (i - (M / 2)))
						* (0.42 - 0.5 * Math.cos(2 * Math.PI * i / M) + 0.08 * Math.cos(4 * Math.PI * i / M)));

		}
		// 归一化
		for (i = 0; i <= M; i++) {
			// Dividing by the sum makes the taps add to 1, which gives the filter unit gain at DC.
			sum += filterReal[i];
		}
		for (i = 0; i <= M; i++) {
			filterReal[i] /= sum;
		}
		// 对滤波器做FFT
		fft.fft(filterReal, filterImg);
	}

	private int lowPassFilter() {
		int i;
		float tmpr;

		// Clears the tail and the whole imaginary part, because the previous call's inverse FFT
		// left data in both.
		Arrays.fill(fftReal, numOfSamples, n, 0);
		Arrays.fill(fftImg, 0);
		fft.fft(fftReal, fftImg);
		// 在频域作滤波
		for (i = 0; i < n; i++) {
			// The real part is kept in tmpr so the imaginary part is still computed from the
			// original fftReal[i].
			tmpr = (fftReal[i] * filterReal[i] - fftImg[i] * filterImg[i]);
			fftImg[i] = (fftReal[i] * filterImg[i] + fftImg[i] * filterReal[i]);
			fftReal[i] = tmpr;
		}
		// iFFT
		fft.ifft(fftReal, fftImg);
		// 重叠相加法
		for (i = 0; i < (n - numOfSamples); i++)
			fftReal[i] += overlap[i];

		// 保存每帧数据最后部分，供下次使用
		for (i = numOfSamples; i < n; i++)
			overlap[i - numOfSamples] = fftReal[i];
		
		return 0;
	}

	public void cleanup() {
		filterReal = null;
		filterImg = null;

		fftReal = null;
		fftImg = null;
		overlap = null;
		fft = null;
	}

	/**
	 * inputPcm must hold at least blockSize·2 bytes, and outputPcm must hold at least
	 * 2·ceil(numOfSamples/downFactor) bytes.
	 */
	public int downsample(byte[] inputPcm, byte[] outputPcm) {
		inflateByte2Float(inputPcm, fftReal, blockSize);

		lowPassFilter();

		deflateFloat2Byte(fftReal, outputPcm, numOfSamples);
		return (outputBlockSize * 2);
	}
}
