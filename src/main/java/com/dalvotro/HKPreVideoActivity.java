/*
 * Plays a bundled video with its sound routed to the speakerphone, and closes only through a
 * button that is enabled once playback completes, since the back key is ignored. onCreate saves
 * the speakerphone state before switching to in-call mode with the speaker on. onPause restores
 * normal mode and that saved state, or turns the speaker off when a wired headset is in. Analytics
 * and HKARAbnormalUtil are started and stopped alongside resume and pause.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.umeng.analytics.MobclickAgent;

public class HKPreVideoActivity extends Activity {
	@SuppressWarnings("unused")
	private static String TAG = HKFAQActivity.class.getSimpleName();

    private VideoView videoView;
    private MediaController mMediaController;
    private Button begin;
    
    private Context mContext;
    private boolean mIsDefaultSpeakerOn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.heart_video_layout);
		
		mContext = this;
		
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// Read once, before setAudioOnSpeaker changes it, so setAudioNormal can restore the
		// earlier setting.
		mIsDefaultSpeakerOn = am.isSpeakerphoneOn();
		setAudioOnSpeaker();

		//加载指定的视频文件
        videoView = (VideoView) this.findViewById(R.id.videoView);
        //使用MediaController设置videoView的控制条（播放、暂停、快进...）
        mMediaController = new MediaController(this);
        videoView.setMediaController(mMediaController);
        
        // Points the view at the raw video resource packaged in this app.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.heart));
        //为视频播放添加焦点
        videoView.requestFocus();
        //开始播放
        videoView.start();
		begin = (Button) findViewById(R.id.btn_begin);
		// Disabled until the completion listener enables it; with back ignored, the video has to
		// finish before the screen can close.
		begin.setEnabled(false);
		begin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		//播放完成回调
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	begin.setEnabled(true);
            }
        });
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
		HKARAbnormalUtil.getInstance().start();
		// onPause puts the audio back, so the speaker is set again on return.
		setAudioOnSpeaker();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();
        setAudioNormal();
    }
	
	/**
	 * Left empty so the back key does not close the screen.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	private void setAudioOnSpeaker() {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// In-call mode with the speakerphone on sends playback to the speaker.
		am.setMode(AudioManager.MODE_IN_CALL);
		am.setSpeakerphoneOn(true);
	}
	
	private void setAudioNormal() {
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_NORMAL);
		// With a wired headset the speaker is turned off whatever the saved state was.
		if (am.isWiredHeadsetOn()) {
			am.setSpeakerphoneOn(false);
		} else {
			am.setSpeakerphoneOn(mIsDefaultSpeakerOn);
		}
	}

}
