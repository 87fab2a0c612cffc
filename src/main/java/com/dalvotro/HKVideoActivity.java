/*
 * Plays a video bundled in the app's raw resources, full screen in landscape, with media controls.
 * Audio is routed to the speakerphone in in-call mode while the activity is visible. The speaker
 * state from before the switch is saved in onCreate. onStop restores normal mode and either that
 * saved state or speaker off when a wired headset is plugged in.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

public class HKVideoActivity extends Activity {

    private static String TAG = "HKVideoActivity";

    /**
     * Speakerphone state read before this activity changes it, so setAudioNormal can put it back.
     */
    private boolean mIsDefaultSpeakerOn;
    private VideoView video;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.video_layout);

        mContext = this;

        AudioManager am = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        // Must be read before setAudioOnSpeaker runs, or it would always save true.
        mIsDefaultSpeakerOn = am.isSpeakerphoneOn();
        setAudioOnSpeaker();

        video = (VideoView) findViewById(R.id.videoView);
        MediaController mc = new MediaController(this);
        video.setMediaController(mc);
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName()
                + "/" + R.raw.wen));
        video.start();
        video.requestFocus();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop put the audio back, so the speaker is set again on return.
        setAudioOnSpeaker();
    }

    @Override
    protected void onStop() {
        super.onStop();
        setAudioNormal();
    }

    private void setAudioOnSpeaker() {
        AudioManager am = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        // Switches to in-call mode with speakerphone on. onStop reverts both, onRestart sets them again.
        am.setMode(AudioManager.MODE_IN_CALL);
        am.setSpeakerphoneOn(true);
    }

    /**
     * Resets the mode to normal. With a wired headset plugged in the speaker is forced off so
     * sound goes to the headset; otherwise the speaker returns to the state saved in onCreate.
     */
    private void setAudioNormal() {
        AudioManager am = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        if (am.isWiredHeadsetOn()) {
            am.setSpeakerphoneOn(false);
        } else {
            am.setSpeakerphoneOn(mIsDefaultSpeakerOn);
        }
    }

}
