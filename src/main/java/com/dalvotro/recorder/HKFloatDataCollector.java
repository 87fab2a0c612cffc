/*
 * Growable list of float samples that can be appended, read, overwritten in place and cleared.
 */
package com.dalvotro.recorder;

import java.util.Vector;

public class HKFloatDataCollector {
    private Vector<Float> mList = new Vector();

	// 添加一个新data
    public void addData(float data) {
        this.mList.add(data);
    }

	// 得到数据大小
    public int dataSize() {
        return this.mList.size();
    }

	// 根据index得到一个data
    public float getCurrentData(int index) {
        float data = 0.0f;
        // An index out of range reads as 0.0f and is ignored by setData, so the list only grows
        // through addData.
        if (index >= 0 && index < this.mList.size()) {
            data = mList.get(index);
        }
        return data;
    }

	// 设置index位置的data
    public void setData(int index, float data) {
        if (index >= 0 && index < mList.size()) {
            mList.set(index, data);
        }
    }

	// 清空数据
    public void clearData() {
        mList.clear();
    }
}
