/*
 * Growable list of int waveform values that can be appended, read, overwritten in place and
 * cleared.
 */
package com.dalvotro.recorder;

import java.util.Vector;

/**
 * 波形采集器
 */
public class HKWaveDataCollector {
	private Vector<Integer> mList = new Vector<Integer>();
	
	//添加一个新data
	public void addData(int data){
		this.mList.add(data);
	}
	
	//得到数据大小
	public int dataSize(){
		return this.mList.size();
	}
	
	//根据index得到一个data
	public int getCurrentData(int index){
		int data = 0;
		// Indexes outside the list read as 0 and are ignored by setData.
		if(index >= 0 && index < this.mList.size()){
			data = mList.get(index);
		}
		return data;
	}
	
	//设置index位置的data
	public void setData(int index,int data){
		if(index >= 0 && index < mList.size()){
			mList.set(index, data);
		}
	}
	
	//清空数据
	public void clearData(){
		mList.clear();
	}
}
