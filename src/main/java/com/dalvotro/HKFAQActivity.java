/*
 * Shows a help page whose title and asset HTML file both come from the starting intent's "title"
 * and "fileName" extras; the file is loaded into a WebView from the app's assets. The back button
 * only finishes the activity, and resume and pause start and stop the analytics session and
 * HKARAbnormalUtil together.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.umeng.analytics.MobclickAgent;

public class HKFAQActivity extends Activity {
	private static String TAG = HKFAQActivity.class.getSimpleName();
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.question_layout);
		mContext = this;
		HKLog.trace(TAG, "Enter Question page");
		String title = getIntent().getStringExtra("title");
		String fileName = getIntent().getStringExtra("fileName");
		WebView web = (WebView)findViewById(R.id.ww_faq);
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		tvTitle.setText(title);
		// Callers must pass fileName as a path relative to the assets folder, since it is appended
		// unchanged to the asset URL.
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
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the calls in onPause, so both run only while this page is in front.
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
