/*
 * Holds one static helper that scrambles a string with the digits of a time value; the class
 * cannot be instantiated.
 */
package com.dalvotro.net;

/**
 * Obfuscation of the activation fields, keyed by the request time.
 */
public final class HKHttpUtils {

	private HKHttpUtils() {
	}

	/**
	 * XORs each character of src with the decimal digits of time in turn (digit values 0-9, the
	 * key repeating), so doEncrypt(doEncrypt(s, t), t) gives s back and digits stay printable.
	 * Null or "" gives "".
	 */
	public static String doEncrypt(String src, long time) {
		if (src == null) {
			return "";
		}
		String key = String.valueOf(Math.abs(time));
		char[] chars = src.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// With time 1203 the key digits are 1, 2, 0, 3, so the characters at index 2, 6, 10
			// and so on are left unchanged.
			chars[i] = (char) (chars[i] ^ (key.charAt(i % key.length()) - '0'));
		}
		return new String(chars);
	}
}
