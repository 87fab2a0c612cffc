/*
 * Shows a splash screen for two seconds and then sends the user to the main page or to
 * registration. The choice depends on the stored registration status and birthday. onCreate posts
 * a delayed message, and the Handler sends any message to enterPage, which starts the next
 * activity and finishes the splash. onStop cancels the pending message and onRestart posts it
 * again, so the next page opens only after the splash has been visible for a full two seconds.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.umeng.analytics.MobclickAgent;

public class HKLogoActivity extends Activity {
  private static String TAG = "HKLogoActivity";

  private Context mContext;

  /**
   * Every message delivered here leads to enterPage, whatever its content.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      enterPage();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    HKLog.trace(TAG, "Start up the appliction on the first");
    setContentView(R.layout.logo_layout);
    
    mContext = this;

    /**
     * 从umeng云端拉取在线参数
     */
    MobclickAgent.updateOnlineConfig(this);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置竖屏模式

    // An obtained message has what equal to 0 by default, so removeMessages(0) in onStop can
    // cancel it.
    Message msg = Message.obtain();
    mHandler.sendMessageDelayed(msg, 2 * 1000);
  }

  @Override
  protected void onResume() {
    super.onResume();
    MobclickAgent.onResume(this);
    HKARAbnormalUtil.getInstance().start();
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
    HKARAbnormalUtil.getInstance().stop();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A splash that is left or recreated does not open the next page; see onRestart.
    mHandler.removeMessages(0);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Back on the splash: the 2000 ms wait starts again.
    mHandler.sendEmptyMessageDelayed(0, 2 * 1000);
  }
  
  /**
   * 1. 进入首页 2. 进入注册界面
   */
  private void enterPage() {
    int isRegisted = HKConfig.getRegistrationStatus();
    HKLog.trace(TAG, "The user registration status:" + isRegisted + "(1:registed,0: not registed)");
    
    String userDateOfBirthday = HKConfig.getBirthday();
    // A missing or empty birthday overrides the stored status, so a user marked registered without
    // one still goes to registration.
    if ((userDateOfBirthday == null) 
        || (userDateOfBirthday.isEmpty())) {
      isRegisted = 0; // 设置为用户尚未注册
    }

    if (isRegisted == 1) {
      // 进入首页
      Intent intent = new Intent(this, HKMainActivity.class);
      // The main page is started as a new task.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } else {
      // 进入注册首页
      Intent intent = new Intent(this, HKRegistrationActivity.class);
      startActivity(intent);
    }
    // The splash finishes in both branches, so back never returns to it.
    finish();
  }

  @Override
  public void onBackPressed() {
    // Back only logs, so the splash cannot be left before its timer fires.
    HKLog.trace(TAG, "On press back key");
  }
}
