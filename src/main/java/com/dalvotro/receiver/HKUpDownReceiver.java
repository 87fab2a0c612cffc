/*
 * Handles result broadcasts from the upload service. Data-info responses are only logged. A
 * delete-info result whose code counts as success removes that msgId from the pending-deletion id
 * list kept in HKConfig, so an id stays listed until its deletion is reported as done.
 */
package com.dalvotro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.service.HKUploadService;

import java.util.regex.Pattern;

/**
 * 原则：成功后才删除
 */
public class HKUpDownReceiver extends BroadcastReceiver {
	private static final String TAG = "HKUpDownReceiver";

	public static final String ACTION_UPLOAD_RESULT = "dalvotro.intent.action.UPLOAD_RESULT";
	
	public static final String ACTION_DOWNLOAD_RESULT = "dalvotro.intent.action.DOWNLOAD_RESULT";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		if (intent.getAction().equals(ACTION_UPLOAD_RESULT)) {
			String subAction = intent.getStringExtra("sub_action");
			// Only the upload-result action is handled, and a missing or empty sub_action does
			// nothing.
			if (!TextUtils.isEmpty(subAction)) {
				if (subAction.equals(HKUploadService.ACTION_UPLOAD_DATA_INFO)) { // 上传数据信息rsp
					String rsp = intent.getStringExtra("rsp");
					HKLog.error(TAG, "receive: " + HKUploadService.ACTION_UPLOAD_DATA_INFO + " rsp:" + rsp);
				} else if (subAction.equals(HKUploadService.ACTION_UPLOAD_DELETE_INFO)) { // 删除信息rsp
					int errCode = intent.getIntExtra("err_code", -1);
					String msgId = intent.getStringExtra("msg_id");
					HKLog.error(TAG, "receive: " + HKUploadService.ACTION_UPLOAD_DELETE_INFO + ". errCode:" + errCode
							+ ". msgId:" + msgId);

					// Codes 0, 1 and 4 count as done; any other code, including the -1 default
					// when err_code is missing, leaves the id in the list.
					if (errCode == 0 || errCode == 1 || errCode == 4) { // 删除成功
						String oldDelIds = HKConfig.getNeedDelIds();
						// A leading comma is prepended so the first entry also matches ','+msgId,
						// and substring(1) strips it again.
						if (!TextUtils.isEmpty(oldDelIds)) {
							// Pending ids are kept as "id," entries, e.g. "12,34," with msgId "34"
							// becomes "12,"; only a whole entry is taken, so msgId "4" leaves "14,".
							String newDelIds = ("," + oldDelIds).replaceAll("," + Pattern.quote(msgId) + "(?=,)", "").substring(1);
							HKConfig.setNeedDelIds(newDelIds);
							HKLog.error(TAG, "deleted: "+oldDelIds+" newDelIds: "+newDelIds);
						}
					}
				}
			}
		}
	}
}
