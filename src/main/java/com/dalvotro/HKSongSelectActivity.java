/*
 * Lets the user pick a song and hands it back to the calling activity as a result Uri, then
 * finishes. One choice, "song_local", opens a system audio picker through openSelectMusic, and
 * onActivityResult passes the picker's Intent straight back to the caller. The other three choices
 * build a path to a bundled MP3 and return its file Uri through selectLocalSong.
 * REQ_CODE_SELECT_MUSIC ties the picker request to its result. onResume and onPause report to the
 * Umeng analytics agent and start and stop HKARAbnormalUtil in matching pairs.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class HKSongSelectActivity extends PreferenceActivity {

    private static String TAG = "HKSongSelectActivity";
    /**
     * Request code for the audio picker; onActivityResult only acts on a result carrying this
     * code.
     */
    private static final int REQ_CODE_SELECT_MUSIC = 0;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.song_select_layout);

        HKLog.trace(TAG, "Enter the song select page");

        mContext = this;

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                HKLog.trace(TAG, "Click the back button");
                finish();
            }
        });

        // load preferences from xml file
        addPreferencesFromResource(R.xml.song_preference);
        // Has to run after addPreferencesFromResource, because findPreference only finds keys that
        // the loaded XML defines; a missing key would make the listener setup fail on null.
        initialize();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick is only logged, and this page stays open so the user can
        // choose again.
        if (resultCode != Activity.RESULT_OK) {
            HKLog.error(TAG, "resultCode err.");

        } else {
            // A successful result with no Intent has no Uri to return, so the user sees a toast
            // and the page stays open.
            if (data == null) {
                HKLog.error(TAG, "onActivityResult, data is null");
                Toast.makeText(mContext, R.string.mix_invalid_data, Toast.LENGTH_SHORT).show();
            }

            else {
                switch (requestCode) {
                case REQ_CODE_SELECT_MUSIC: {
                    // The picker's Intent is returned unchanged, so the caller gets the chosen Uri
                    // in whatever form the picker filled in.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void selectLocalSong(String songpath) {
        Intent in = new Intent();

        // get uri
        File songFile = new File(songpath);
        Uri uri = Uri.fromFile(songFile);

        // Callers read the selection from RingtoneManager.EXTRA_RINGTONE_PICKED_URI, the same key
        // used for all three bundled songs.
        in.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
        setResult(Activity.RESULT_OK, in);
        finish();
    }

    private void initialize() {
        Preference findLocal = findPreference("song_local");
        findLocal.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                HKLog.trace(TAG, "Click the find local music item");
                openSelectMusic();
                // Returning false leaves the click unconsumed; the picker has already been
                // launched.
                return false;
            }
        });

        Preference songOne = findPreference("song_one");
        songOne.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The path is the audio directory, a separator, the song's string resource, and
                // ".mp3"; the file itself is not checked before its Uri is returned.
                String path = HKCommonUtils.getAudioPath() + File.separator
                        + getString(R.string.PLEASURE_MUSIC_1) + ".mp3";
                selectLocalSong(path);
                return false;
            }
        });

        Preference songTwo = findPreference("song_two");
        songTwo.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String path = HKCommonUtils.getAudioPath() + File.separator
                        + getString(R.string.PLEASURE_MUSIC_2) + ".mp3";
                selectLocalSong(path);
                return false;
            }
        });

        Preference songThree = findPreference("song_three");
        songThree.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                String path = HKCommonUtils.getAudioPath() + File.separator
                        + getString(R.string.PLEASURE_MUSIC_3) + ".mp3";
                selectLocalSong(path);
                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        HKARAbnormalUtil.getInstance().start();
    }

    private void openSelectMusic() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"audio/x-wav", "audio/x-mpeg"});

        try {
            // If no activity can handle the request, the exception is caught and a toast is shown,
            // so the page does not crash.
            startActivityForResult(intent, REQ_CODE_SELECT_MUSIC);
        } catch (Exception e) {
            Toast.makeText(mContext, R.string.global_tip_waitting, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();
    }
}
