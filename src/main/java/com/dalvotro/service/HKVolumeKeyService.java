/*
 * Turns changes of the system volume into one debounced event for a bound client. Once startListen
 * runs, the service keeps a MediaPlayer looping R.raw.blank and registers HKVolumeChangedReceiver
 * for the volume-changed broadcast. Each broadcast pushes message 256 on mWiredHeadSetHandler 500
 * ms further out. When that message fires while listening is on and a client Handler is set, the
 * device vibrates and message 1 goes to that Handler. Clients bind, pass their Handler through
 * VolumeListenBinder.setHandler, then call startListen and stopListen; the audio mode is
 * MODE_IN_CALL from onCreate until onDestroy restores MODE_NORMAL.
 */
package com.dalvotro.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import com.dalvotro.R;
import com.dalvotro.Utils.HKLog;

public class HKVolumeKeyService extends Service {
  private static String TAG = "HKVolumeKeyService";
  private HKVolumeChangedReceiver mVolumeChangedReceiver;
  int StreamMaxVolume = 0;
  /**
   * Client Handler supplied through the binder; while it is null, debounced events are dropped
   * without vibration.
   */
  private Handler mHandler;
  private Vibrator mVibrator;
  private AudioManager mAudioManager;

  private MediaPlayer mPlayer;
  /**
   * Checked when the delayed message fires, so a message queued just before stopListen is ignored
   * rather than delivered.
   */
  private boolean mState = false;
    private Handler mWiredHeadSetHandler;
    private Context mContext;

  public class VolumeListenBinder extends Binder {
      public HKVolumeKeyService getService() {
          return HKVolumeKeyService.this;
      }

      public void setHandler(Handler handler) {
          HKVolumeKeyService.this.mHandler = handler;
      }

      /**
       * The null check on mPlayer makes repeated calls harmless: the player and the receiver are
       * only ever created together, once per start/stop cycle.
       */
      public void startListen() {
          mState = true;
          HKLog.trace(TAG, "start listen volume change");
          if (mPlayer == null) {
              mPlayer = MediaPlayer.create(mContext, R.raw.blank);
              mPlayer.setLooping(true);
              mPlayer.start();
              registVolumeChangeReceiver();
          }
      }

      /**
       * Works when nothing is running, because the player branch is null-checked and
       * unRegistVolumeChangeReceiver checks its own field.
       */
      public void stopListen() {
          mState = false;
          HKLog.trace(TAG, "stop listen volume change");
          if (mPlayer != null) {
              mPlayer.stop();
              mPlayer.release();
              mPlayer = null;
          }
          unRegistVolumeChangeReceiver();
      }
  }

  @Override
  public IBinder onBind(Intent intent) {
      return new VolumeListenBinder();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mContext = this;
    // A notification with icon 0 and no text is enough to pass to startForeground under id 100.
    Notification notification = new Notification(0, null, System.currentTimeMillis());
    startForeground(100, notification);

    mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
    mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    mAudioManager.setMicrophoneMute(false);
    StreamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    // The in-call mode is held for the whole life of the service and is only reset in onDestroy.
    mAudioManager.setMode(AudioManager.MODE_IN_CALL);

    // Created in onCreate, so it is bound to the main thread's looper and the delayed message 256
    // is handled there.
    mWiredHeadSetHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 256:
                if (mHandler != null && mState) {
                        if (mVibrator != null) {
                            // Pattern reads as wait 10 ms, vibrate 200 ms, pause 100 ms, vibrate
                            // 200 ms; the -1 means the pattern does not repeat.
                            mVibrator.vibrate(new long[]{10, 200, 100, 200}, -1);
                        }
                        mHandler.sendEmptyMessage(1);
                }
                break;
            default:
                HKLog.error(TAG, "catch invalid msg: " + msg.what);
                break;
            }
        }
    };
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      HKLog.trace(TAG, "Service is Started via startService");
      // START_STICKY asks the system to recreate the service if its process is killed.
      return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Same teardown as stopListen, but mState and mHandler are left as they are.
    unRegistVolumeChangeReceiver();
    if (mPlayer != null) {
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
    }
    mAudioManager.setMode(AudioManager.MODE_NORMAL);
    HKLog.trace(TAG, "Service is Destroyed");
  }

  private void registVolumeChangeReceiver() {
      // The null check stops double registration; unRegistVolumeChangeReceiver nulls the field, so
      // a later start can register again.
      if (mVolumeChangedReceiver == null) {
          mVolumeChangedReceiver = new HKVolumeChangedReceiver(mAudioManager);
          mVolumeChangedReceiver.setSendHandler(mWiredHeadSetHandler);
          IntentFilter intentFilter = new IntentFilter();
          intentFilter.addAction(HKVolumeChangedReceiver.VOLUME_CHANGED_ACTION);
          registerReceiver(mVolumeChangedReceiver, intentFilter);
      }
  }

  private void unRegistVolumeChangeReceiver() {
      if (mVolumeChangedReceiver != null) {
          unregisterReceiver(mVolumeChangedReceiver);
          mVolumeChangedReceiver = null;
      }
  }

  private class HKVolumeChangedReceiver extends BroadcastReceiver {
      private static final String TAG = "HKVolumeChangedReceiver";
      private static final String VOLUME_VALUE_CHANGE_ACTION = "android.media.EXTRA_VOLUME_STREAM_VALUE";
      public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
      Handler sendHandler;

      public HKVolumeChangedReceiver(AudioManager mAudioManager) {

      }

      public void setSendHandler(Handler handler) {
          sendHandler = handler;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
          // The new value, previous value and stream type are read, but the reschedule below
          // happens for every broadcast whatever the stream or direction.
          int CurrentStreamVolume = (Integer) intent.getExtras().get(VOLUME_VALUE_CHANGE_ACTION);
          int prev = intent.getExtras().getInt("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE");
          int type = intent.getExtras().getInt("android.media.EXTRA_VOLUME_STREAM_TYPE");

          // debounce: only the last change within 500 ms is reported
          sendHandler.removeMessages(256);
          // Example: changes at 0, 200 and 400 ms each cancel the pending message, so only one
          // message 256 arrives, at 900 ms.
          sendHandler.sendEmptyMessageDelayed(256, 500);
      }
  }
}
