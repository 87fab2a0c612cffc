/*
 * Runs HTTP calls off the caller's thread. Each call starts a new thread, waits there for the
 * blocking helper, and hands the response or the caught exception to the listener. Every listener
 * callback therefore runs on that worker thread, not the caller's.
 */
package com.dalvotro.net;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class HKAsyncHttpRunner {
	
	public static void request(final String url, final HKHttpParameters params, final HKHttpRequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Only HKHttpException is caught, so any other exception ends the thread
					// without calling the listener.
					String resp = HKHttpManager.openUrl(url, params);
					listener.onComplete(resp);
				} catch (HKHttpException e) {
					listener.onError(e);
				}
			}
		}.start();
	}
	
	public static void postFile(final String url,final Map<String, String> params, final Map<String, File> files, final HKHttpRequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String resp = HKHttpFileUpTool.post(url, params, files);
					listener.onComplete(resp);
				} catch (IOException e) {
					// Upload failures arrive as IOException and go to onIOException, not onError.
					listener.onIOException(e);
				}
			}
		}.start();
	}
}
