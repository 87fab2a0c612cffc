/*
 * Shows the fixed how-to page for finding the heartbeat: a title from record_find_beat and the
 * bundled usage_8.html asset in a WebView. An image button moves on to HKVideoActivity. It uses
 * the same title, WebView and back-button ids as the FAQ page, but takes nothing from its intent.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.umeng.analytics.MobclickAgent;

public class HKFindHeartActivity extends Activity {
	private static String TAG = HKFAQActivity.class.getSimpleName();
	private Context mContext;
	private VideoView videoView;
	private MediaController mMediaController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.search_heart_layout);
		mContext = this;
		HKLog.trace(TAG, "Enter find how to find heart page");
		ImageView ivEnter = (ImageView) findViewById(R.id.iv_enter);
		ivEnter.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HKLog.trace(TAG, "Click the enter button");
				// This page is not finished first, so pressing back in the video page returns
				// here.
				openVideoPage();
			}
		});
		String title = getString(R.string.record_find_beat);
		// The page is fixed: this asset is always loaded, whatever the intent carries.
		String fileName = "usage_8.html";
		WebView web = (WebView)findViewById(R.id.ww_faq);
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(title);
		String path = "file:///android_asset/" + fileName;
		web.loadUrl(path);
		Button btnBack = (Button)findViewById(R.id.setting_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//go back
				HKLog.trace(TAG, "Click the back button");
				finish();
			}
		});
	}
	
	private void openVideoPage() {
		Intent intent = new Intent(this, HKVideoActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Started here and stopped in onPause, so the analytics session and HKARAbnormalUtil are
		// active only while this page is in front.
		MobclickAgent.onResume(this);
		HKARAbnormalUtil.getInstance().start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		HKARAbnormalUtil.getInstance().stop();
	}
}
