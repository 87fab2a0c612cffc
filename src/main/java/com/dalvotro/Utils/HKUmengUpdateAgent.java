/*
 * Runs an app-update check through the Umeng update SDK and passes each result on to the caller.
 * The caller builds the agent with an update type, sets an OnUpdateAgentListener, then calls
 * checkUpdate, which configures the SDK, starts the check and registers the result and download
 * callbacks. A "has update" result may show the SDK's update dialog, using the server version
 * stored through HKConfig so an automatic check does not repeat it. The other results and the
 * download outcome go straight to the listener, which must be set before any of them arrives. With
 * type 1, a waiting dialog stays up until a result arrives.
 */
package com.dalvotro.Utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.R;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class HKUmengUpdateAgent {
	
	private Context mContext;
	
	public static final String TAG = "HKUmengUpdateAgent";
	
	private ProgressDialog mProgressDialog;
	
	private OnUpdateAgentListener mUpdateAgentListener;
	
	public interface OnUpdateAgentListener {
		//没有更新
		public void onUpdateAgentNoUpdate();
		//没有wifi
		public void onUpdateAgentNoWifi();
		//超时
		public void onUpdateAgentTimeOut();
		//下载完成时
		public void onUpdateAgentDownload(int downloadStatus);		
	}
	
	// 1: 手动检查，检查时显示等待对话框
	private int mUpdateType;
	
	public HKUmengUpdateAgent(Context context, int updateType) {
		mContext = context;
		mUpdateType = updateType;
	}
	
	public void setUpdateAgentListener(OnUpdateAgentListener listener) {
		mUpdateAgentListener = listener;
	}
	
	/**
	 * Decides whether to show the SDK update dialog for a found update, saving the new version
	 * first so later checks can compare against it. With type 1 it always shows. Otherwise it
	 * shows only when no version was stored, or when the stored one differs from the new one,
	 * ignoring case. For example, stored "2.1" and new "2.2" shows and saves "2.2", and a later
	 * "2.2" is skipped.
	 */
	private void doUpdateReturnedCase0(UpdateResponse updateInfo) {
		boolean isShowUpdateDialog = false;
		String newServerVersion = updateInfo.version;
		String oldServerVersion = HKConfig.getServerVersion();
		HKLog.trace(TAG, "mUpdateType=" + mUpdateType
				+ " | oldServerVersion=" + oldServerVersion
				+ "; newServerVersion=" + newServerVersion);
		if(mUpdateType == 1) { // 手动检查，这时只要检测到有版本更新就弹出对话框来提示    	
			HKConfig.setServerVersion(newServerVersion);
			UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);
		} else { // 这时需要判断是不是已经弹出过版本对话框，以及上次弹出和版本号是否一样，
			     // 如果弹出过，但是两次的最新版本信息不一样的时候也要重新进行显示           		
    		if(TextUtils.isEmpty(oldServerVersion)) {
    			isShowUpdateDialog = true;
    		}
    		// An empty new version never counts as different, so with a stored version present
    		// nothing is shown.
    		if(!TextUtils.isEmpty(newServerVersion)) {
    			if(!TextUtils.isEmpty(oldServerVersion)) {
    				if(oldServerVersion.compareToIgnoreCase(newServerVersion) != 0) {
    					isShowUpdateDialog = true;
    				}
    			}
    		}
    		if(isShowUpdateDialog) {
    			HKConfig.setServerVersion(newServerVersion);
    			UmengUpdateAgent.showUpdateDialog(mContext, updateInfo);				
    		}    		    		
		}
	}
	
	private void doUpdateReturnedCase1() {
		//当前没有有效版本更新
		mUpdateAgentListener.onUpdateAgentNoUpdate();				
	}
	
	private void doUpdateReturnedCase2() {
		//当前没有wifi网络，这时需要提示用户
		mUpdateAgentListener.onUpdateAgentNoWifi();				
	}
	
	private void doUpdateReturnedCase3() {
		//超时
		mUpdateAgentListener.onUpdateAgentTimeOut();				
	}
	
	/**
	 * Type 1 puts up the waiting dialog before the check starts. The SDK is told to check on any
	 * network and not to pop up its own dialog, so doUpdateReturnedCase0 alone decides whether the
	 * dialog appears.
	 */
	public void checkUpdate() {		
		if(mUpdateType == 1) {			
			showUpdateDialog();
		}
		UmengUpdateAgent.setUpdateOnlyWifi(false); // set_update_only_wifi
		UmengUpdateAgent.setUpdateAutoPopup(false); // Not auto popup. 
		UmengUpdateAgent.update(mContext);
		
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				// The waiting dialog is closed first for every status, so it does not stay up
				// after a no-update, no-wifi or timeout result. Any status besides 0 to 3 is
				// ignored.
				dismissUpdateDialog();
				switch (updateStatus) {
	              case 0: // has update
	            	  doUpdateReturnedCase0(updateInfo);
	            	  break;
	              case 1: // has no update
	            	  doUpdateReturnedCase1();
	            	  break;
	              case 2: //none wifi
	            	  doUpdateReturnedCase2();
	            	  break;
	              case 3: // time out
	            	  doUpdateReturnedCase3();
	            	  break;
				}
			}
		});
		
		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
			
			@Override
			public void OnDownloadEnd(int result) {
				mUpdateAgentListener.onUpdateAgentDownload(result);				
			}
		});
	}
	
	/**
	 * Builds an indeterminate dialog that cannot be cancelled. Because dismissUpdateDialog drops
	 * the reference, each check after a result creates a new dialog.
	 */
	private void showUpdateDialog() {
    	if(mProgressDialog == null) {
    		mProgressDialog = ProgressDialog.show(mContext, null, 
    				mContext.getText(R.string.global_tip_waitting), true, false);
    	} else {
    		mProgressDialog.show();
    	}
	}
    
    /**
     * Setting the field to null lets the next showUpdateDialog build a fresh dialog for the
     * current context.
     */
    private void dismissUpdateDialog() {
    	if(mProgressDialog != null) {
    		if(mProgressDialog.isShowing()) {
    			mProgressDialog.dismiss();
    		}
    		mProgressDialog = null;
    	}
	}    

}
