/*
 * Regroups a stream of byte arrays of any length into blocks of one fixed size. process copies the
 * input into a single reusable container and calls the listener each time the container becomes
 * full, then resets the fill position to 0. Bytes that do not complete a block stay in the
 * container and are completed by later calls. The listener always receives the same array, so it
 * must copy any data it keeps, and it must be non-null by the time a block fills.
 */
package com.dalvotro.analysis;

import com.dalvotro.Utils.HKLog;

public class HKBytesRestructure {
	
	public static final String TAG = "HKBytesRestructure";
	
	public interface RestructureDataListener {
		void onRestructure(byte[] data);
	}
	
	// 容器
	private byte[] mContainer;
	
	// 指示容器进行到哪个位置了
	private int mContainerPos = 0;
	
	// 容器中数据重新构建成功的监听器
	private RestructureDataListener mListener;
	
	/**
	 * 
	 * @param containerSize 容器大小（就存放数据的byte数组大小）
	 * @param listener 重新构建容器中数据成功后的回调
	 */
	public HKBytesRestructure(int containerSize, RestructureDataListener listener) {
		// The block size is fixed for the life of the object.
		mContainer = new byte[containerSize];
		mListener = listener;
	}
	
	/**
	 * 
	 * @param containerSize 容器大小（就存放数据的byte数组大小）
	 */
	public HKBytesRestructure(int containerSize) {
		this(containerSize, null);
	}
	
	/**
	 * 设置重新构建容器中数据成功后的回调监听数据
	 */
	public void setRestructureDataListener(RestructureDataListener listener) {
		mListener = listener;
	}
	
	/**
	 * 主要处理逻辑
	 * @param inputBytes 输入byte数组
	 * @return
	 * 0.满足要求，并成功执行
	 * -1.输入数据错误
	 */
	public int process(byte[] inputBytes) {
		// Rejected input leaves the container and its position unchanged.
		if ((null == inputBytes) || (0 >= inputBytes.length)) {
			HKLog.error(TAG,"inputBytes is error!");
			return -1;
		}
		
		int inputBufPos = 0;
		
		while (inputBufPos < inputBytes.length) {
			int containerRemainLen = mContainer.length - mContainerPos;
			int inputBufRemainLen = inputBytes.length - inputBufPos;
			// Example with a 320-byte container at position 300 and 50 input bytes: the first pass
			// copies 20 bytes, fills the block, fires the callback and resets. The second pass
			// copies the remaining 30 bytes.
			int copyLen = (inputBufRemainLen < containerRemainLen) ? inputBufRemainLen : containerRemainLen;
			System.arraycopy(inputBytes, inputBufPos, mContainer, mContainerPos, copyLen);
			mContainerPos += copyLen;
			inputBufPos += copyLen;
			
			if (mContainerPos == mContainer.length) {
				// The container is overwritten by the next input, so the callback must finish with
				// it or copy it.
				mListener.onRestructure(mContainer);
				mContainerPos = 0;
			}
		}
		
		return 0;
	}

}
