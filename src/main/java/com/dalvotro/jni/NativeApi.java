/*
 * Wraps one native audio conversion call behind a lazily created singleton whose getter is
 * synchronized, so concurrent first calls still yield one instance.
 */
package com.dalvotro.jni;

public final class NativeApi {

	private static String TAG = "NativeApi";
	
	private static NativeApi mInstance = null;
	
	static {
		// Runs once when the class is initialized, before getInstance or the native method can be
		// reached.
		System.loadLibrary("ffmpegutils");
	}
	
	private NativeApi() {
		
	}
	
	public static synchronized  NativeApi getInstance() {
		if (mInstance == null) {
			mInstance = new NativeApi();
		}
		return mInstance;
	}
	
	public native int audioConverter(String mp3Path, String wavPath, int sampleRate, int channel, int bitPerSample);
	
}
