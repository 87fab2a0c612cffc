/*
 * Builds the whole multipart body as a list of byte arrays and File references, sums their sizes,
 * then streams it with a fixed Content-Length. It reads the body back through
 * HKHttpManager.readAll. Files are read from disk only while sending, so large files are never
 * held in memory.
 */
package com.dalvotro.net;

import com.dalvotro.Utils.HKLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/**
 * Blocking multipart/form-data POST of text fields and files, to the URL exactly as given.
 */
public final class HKHttpFileUpTool {
	private static final String TAG = "HKHttpFileUpTool";
	private static final String BOUNDARY = "----HKFormBoundary7d4a6d158c9";
	private static final String LINE_END = "\r\n";

	private HKHttpFileUpTool() {
	}

	/**
	 * Sends one text part per entry of params (UTF-8, null as "") and one file part per entry of
	 * files, named by its key, with the file's own name. files may be null. Returns the response
	 * body; any failure, a missing file or a status other than 200 included, throws IOException.
	 */
	public static String post(String url, Map<String, String> params, Map<String, File> files)
			throws IOException {
		// The body in order: byte[] for the text, File for the file contents.
		ArrayList<Object> parts = new ArrayList<Object>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// A null value is sent as an empty field, not the text "null".
				String value = (entry.getValue() == null) ? "" : entry.getValue();
				parts.add(bytes("--" + BOUNDARY + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
						+ "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
						+ value + LINE_END));
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				// Checked before connecting, so a missing file fails without sending any request.
				if (!file.isFile()) {
					throw new IOException("no such file: " + file);
				}
				parts.add(bytes("--" + BOUNDARY + LINE_END
						+ "Content-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"; filename=\"" + file.getName() + "\"" + LINE_END
						+ "Content-Type: application/octet-stream" + LINE_END + LINE_END));
				parts.add(file);
				parts.add(bytes(LINE_END));
			}
		}
		// The closing delimiter adds "--" after the boundary, which marks the end of the body.
		parts.add(bytes("--" + BOUNDARY + "--" + LINE_END));

		long length = 0;
		for (Object part : parts) {
			// Text parts count their UTF-8 bytes, not characters, so non-ASCII values still give
			// the right total.
			length += (part instanceof File) ? ((File) part).length() : ((byte[]) part).length;
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The declared length must equal the bytes written below. Otherwise the send fails.
			conn.setFixedLengthStreamingMode(length);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			OutputStream os = conn.getOutputStream();
			byte[] buffer = new byte[8192];
			for (Object part : parts) {
				if (part instanceof File) {
					InputStream is = new FileInputStream((File) part);
					try {
						int len;
						while ((len = is.read(buffer)) != -1) {
							os.write(buffer, 0, len);
						}
					} finally {
						is.close();
					}
				} else {
					os.write((byte[]) part);
				}
			}
			// Closing the stream finishes the body. Only then is the status read.
			os.close();

			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				HKLog.error(TAG, "post | " + url + " answered " + code);
				throw new IOException("HTTP " + code);
			}
			// readAll decodes as UTF-8 and closes the stream.
			return HKHttpManager.readAll(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] bytes(String text) throws IOException {
		return text.getBytes("UTF-8");
	}
}
