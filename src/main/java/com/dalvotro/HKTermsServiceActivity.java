/*
 * Shows a bundled HTML page from the app's assets in a WebView on a portrait screen, with a back
 * button that closes it. onResume and onPause pair the Umeng analytics calls with starting and
 * stopping HKARAbnormalUtil.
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

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.umeng.analytics.MobclickAgent;

public class HKTermsServiceActivity extends Activity {

    private Context mContext;
    private static String TAG = "HKFAQActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.service_layout);
        mContext = this;
        WebView view = (WebView) findViewById(R.id.ww_faq);
        view.loadUrl("file:///android_asset/usage_sa.html");

        Button btnBack = (Button) findViewById(R.id.setting_back);
        btnBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                HKLog.trace(TAG, "Click the back button");
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each start here is paired with a stop in onPause, so the tracking runs only while the
        // page is visible.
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
