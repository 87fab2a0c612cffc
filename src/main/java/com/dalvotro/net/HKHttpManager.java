/*
 * Sends a form-encoded POST and returns the body as text. The body is encoded before connecting,
 * sent with a fixed length, and the status is checked before readAll reads the response. readAll
 * is package-private and is also used by HKHttpFileUpTool.
 */
package com.dalvotro.net;

import com.dalvotro.Utils.HKLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one blocking request on the caller's thread: a POST of the parameters as a form to the URL
 * exactly as given, so the JVM's proxy settings apply.
 */
public final class HKHttpManager {
	private static final String TAG = "HKHttpManager";
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 20000;

	private HKHttpManager() {
	}

	/**
	 * Returns the response body as UTF-8 text. Every failure, an I/O error, a timeout or a status
	 * other than 200, throws HKHttpException; a bad status carries its code.
	 */
	public static String openUrl(String url, HKHttpParameters params) throws HKHttpException {
		HttpURLConnection conn = null;
		try {
			// Encoded up front so its byte length can be declared as the Content-Length.
			byte[] body = params.encodeUrl().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				HKLog.error(TAG, "openUrl | " + url + " answered " + code);
				throw new HKHttpException("HTTP " + code, code);
			}
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			HKLog.error(TAG, "openUrl | " + url + " failed: " + e);
			// The IOException is wrapped as the cause, so the original error stays visible to the
			// caller.
			throw new HKHttpException(e);
		} finally {
			if (conn != null) {
				// Runs on success and on failure, so the connection is released either way.
				conn.disconnect();
			}
		}
	}

	static String readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// The whole body is decoded at once, so a multi-byte character split across two
			// 4096-byte reads is still decoded correctly.
			return bos.toString("UTF-8");
		} finally {
			// Closes the stream even when a read fails.
			is.close();
		}
	}
}
