/*
 * Collects the string form fields of one request and turns them into a single url-encoded body
 * with encodeUrl; the int and long adders store decimal text, so every value is a string by then.
 */
package com.dalvotro.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form fields of one HKHttpManager request, kept in the order they were first added. Adding a
 * key again replaces its value. The empty key is sent as it is ("=value").
 */
public class HKHttpParameters {

	/**
	 * Keeps insertion order, and putting a key again keeps its first position, so the body follows
	 * the order of first add.
	 */
	private LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mParams.put(key, value);
	}

	public void add(String key, int value) {
		mParams.put(key, String.valueOf(value));
	}

	public void add(String key, long value) {
		mParams.put(key, String.valueOf(value));
	}

	public void clear() {
		mParams.clear();
	}

	/**
	 * The fields as an application/x-www-form-urlencoded body, UTF-8; a null value is sent as "".
	 */
	public String encodeUrl() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				// A separator goes before every pair but the first. For example a="x y" then b=2
				// gives "a=x+y&b=2", since URLEncoder turns a space into '+'.
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = (entry.getValue() == null) ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
