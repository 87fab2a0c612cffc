/*
 * Initializes process-wide state at startup: preferences, setting options, logging and analytics,
 * then forces a fixed set of HKConfig options when the registration status differs from 1 or the
 * stored svn number differs from HKConsts.HK_SVN_NUM, and copies raw audio. The application
 * context is kept in a static field that getAppContext and the notification helpers read, so they
 * depend on onCreate having run. Both notification helpers share NOTIFY_ID_REMIND, so a new
 * reminder replaces the previous one and clearRemindNotify removes it.
 */
package com.dalvotro;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Config.HKConsts;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.Utils.HKPreferences;
import com.umeng.analytics.MobclickAgent;

public class HKApplication extends Application {
	public static final String TAG = "HKApplication";
	public static final int NOTIFY_ID_REMIND = 10000;
	
	private static Context mContext;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first because HKPreferences and the static helpers below all work from this context.
		mContext = getApplicationContext();

		//初始化Preferences
		HKPreferences.initPreferences(mContext);
		
		// 初始化设置选项.
		HKCommonUtils.initSettingOption();
		
		HKLog.init();
        
        MobclickAgent.setDebugMode(false);
        
        // registration status
		int status = HKConfig.getRegistrationStatus();
		// This block and the upgrade block set the same options; only the upgrade block also turns
		// on auto backup.
		if (status != 1) {
			HKConfig.setVoiceMode(false);
			HKConfig.setBroadCastMode(true);

			HKConfig.setMusicTip(true);
			HKConfig.setSleepTip(true);
			HKConfig.setSexTip(true);
		}
		
		// reset settings when first started after an upgrade
        if (HKConfig.getSvnNum() != Integer.parseInt(HKConsts.HK_SVN_NUM)) {
        	// Storing the new number before resetting makes the reset run once per build number;
        	// Integer.parseInt throws NumberFormatException if the constant is not numeric.
        	HKConfig.setSvnNum(Integer.parseInt(HKConsts.HK_SVN_NUM));
        	
        	// 0 voice mode / broadcast voice
        	HKConfig.setVoiceMode(false);
        	HKConfig.setBroadCastMode(true);
        	// 1 music tip
        	HKConfig.setMusicTip(true);
        	// 2 sleep tip
        	HKConfig.setSleepTip(true);
        	// 3 sex tip
        	HKConfig.setSexTip(true);
        	// 4 auto backup
        	HKConfig.setAutoBackupMode(true);
        }
        
        // 拷贝raw音频
        HKCommonUtils.copyRawMusic(mContext);
		
		HKLog.error(TAG, "FetalBeat APP has been started!");
	}
	
	public static Context getAppContext() {
		return mContext;
	}
	
	public static void clearRemindNotify() {
		// Relies on onCreate having set mContext before it is called.
		NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.cancel(NOTIFY_ID_REMIND);
	}
	
	public static boolean setRemindNotify() {
		boolean result = false;
		// false is returned only in this case, when no context is stored yet.
		if (mContext == null) {
			HKLog.error(TAG, "setRemindNotify | mContext is null");
		} else {
			Intent intent = new Intent(mContext, HKMainActivity.class);
			// FLAG_UPDATE_CURRENT keeps one PendingIntent for HKMainActivity and updates its
			// extras instead of creating another.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new Notification(R.drawable.default_logo, mContext.getString(R.string.global_notify_remind_content), System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.defaults = Notification.DEFAULT_ALL;
			// recoverBuilder starts from the notification above, keeping its icon, ticker text,
			// flags and defaults, then adds title, text and the tap intent; FLAG_AUTO_CANCEL
			// removes it once tapped.
			notification = Notification.Builder.recoverBuilder(mContext, notification).setContentTitle(mContext.getString(R.string.app_name)).setContentText(mContext.getString(R.string.global_notify_remind_content)).setContentIntent(contentIntent).build();
			NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.notify(NOTIFY_ID_REMIND, notification);
			result = true;
		}
		
		return result;
	}
	
	public void createShortCut(){
        // Asks the launcher through a broadcast to add a shortcut named after the app that opens
        // HKLogoActivity; "duplicate" false asks it not to add a second copy.
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
        // 不允许重复创建  
        shortcutintent.putExtra("duplicate", false);  
        // 需要显示的名称  
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));  
        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(),  
                R.drawable.default_logo);  
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);  
        Intent launchIntent= new Intent(getApplicationContext(),HKLogoActivity.class);
        // 点击快捷方式的操作  
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);  
        // 发送广播
        	sendBroadcast(shortcutintent);  
     }  
}
