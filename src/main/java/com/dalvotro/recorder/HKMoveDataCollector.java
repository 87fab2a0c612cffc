/*
 * List of long values that toString and the gap helpers read in order, comparing each entry with
 * the one before it.
 */
package com.dalvotro.recorder;

import java.util.Vector;

public class HKMoveDataCollector {
    private Vector<Long> mList = new Vector();

	// 添加一个新data
    public void addData(long data) {
        mList.add(data);
    }

	// 得到数据大小
    public int dataSize() {
        return mList.size();
    }

	// 根据index得到一个data
    public long getCurrentData(int index) {
        long data = 0;
        if (index >= 0 && index < mList.size()) {
            data = mList.get(index);
        }
        return data;
    }

	// 设置index位置的data
    public void setData(int index, long data) {
        if (index >= 0 && index < mList.size()) {
            mList.set(index, data);
        }
    }
    
    public boolean isEmpty(){
    	return mList.size()==0;
    }

	// 得到第一个data
    public long getFirstData() {
        // Vector.firstElement throws NoSuchElementException on an empty list, unlike getLastData
        // which returns 0, so check isEmpty before calling.
        return mList.firstElement();
    }

	// 得到最后一个data
    public long getLastData() {
        if (mList.isEmpty()) {
            return 0;
        } else {
            return mList.lastElement();
        }
    }

	// 清除data
    public void clearData() {
        mList.clear();
    }

	// 转成string
    public String toString() {
        // Joins values with commas, e.g. 3, 7, 12 gives "3,7,12"; an empty list gives an empty
        // string.
        String timeString = "";
        for (int i = 0; i < dataSize(); i++) {
            if (i == 0) {
                timeString = String.valueOf(getCurrentData(i));
            } else {
                timeString += "," + String.valueOf(getCurrentData(i));
            }
        }
        return timeString;
    }

	// 得到相邻两个数最大的记录的差值
    public long maxSpace() {
        // Starting at 0 means fewer than two entries, or only falling steps, yield 0; for 3, 7, 12
        // the gaps are 4 and 5, so the result is 5.
        long max = 0l;
        for (int i = 1; i < dataSize(); i++) {
            long space = getCurrentData(i) - getCurrentData(i - 1);
            max = Math.max(max, space);
        }
        return max;
    }
    
    // 得到相邻两个数最小的记录的差值
    public long minSpace() {
    	long min = Long.MAX_VALUE;
    	// For 3, 7, 12 the result is 4; a falling step gives a negative gap.
    	if(dataSize()==1||dataSize()==0){
    		return 0l;
    	}
         for (int i = 1; i < dataSize(); i++) {
             long space = getCurrentData(i) - getCurrentData(i - 1);
             min = Math.min(min, space);
         }
         return min;
     }
}
