/*
 * Append-only list of int history values; reading outside the stored range yields 0 instead of
 * throwing.
 */
package com.dalvotro.recorder;

import java.util.Vector;

public class HKHistoryCollector {
	private Vector<Integer> mHistoryList = new Vector<Integer>();

	// 添加一个新data
	public void addData(int data) {
		mHistoryList.add(data);
	}

	// 得到数据大小
	public int dataSize() {
		return mHistoryList.size();
	}

	// 根据index得到一个data
	public int getCurrentData(int index) {
		int data = 0;
		if (index >= 0 && index < mHistoryList.size()) {
			data = mHistoryList.get(index);
		}
		return data;
	}
}
