/*
 * Shows a portrait-only about screen with a pink, tappable website link, the version string, a
 * back button that finishes the activity, and taps that open the terms screen or a view of a
 * configured URL. onResume and onPause pair analytics session tracking with start and stop calls
 * on a shared helper from getInstance, so each start while the screen is visible is matched by a
 * stop when it is hidden.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.Config.HKConsts;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.umeng.analytics.MobclickAgent;

public class HKAboutActivity extends Activity {
    private static String TAG = "HKAboutActivity";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.about_layout);
        HKLog.trace(TAG, "Enter the about detail page");
        mContext = this;
        TextView tvWebSite = (TextView) findViewById(R.id.tv_website);
        SpannableString sp = new SpannableString(getText(R.string.about_website));
        sp.setSpan(new URLSpan("http://" + getText(R.string.about_website).toString()), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5490")), 0, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvWebSite.setText(sp);
        // Without LinkMovementMethod the URLSpan is drawn but taps on it do nothing.
        tvWebSite.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnBack = (Button) findViewById(R.id.setting_back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                HKLog.trace(TAG, "Click the back button");
                finish();
            }
        });

        TextView version = (TextView) findViewById(R.id.tv_version);
        version.setText(HKConsts.SOFTWARE_VERSION);

        TextView tvService = (TextView) findViewById(R.id.tv_service);
        tvService.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openTermService();
            }
        });

        LinearLayout llWeiboLayout = (LinearLayout) findViewById(R.id.ll_about_weibo);
        llWeiboLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeiBo();
            }
        });
    }

    private void openWeiBo() {
        // The intent is handled by whichever app resolves this URI; if none can, startActivity
        // throws ActivityNotFoundException, which is not caught here.
        Uri uri = Uri.parse(getString(R.string.about_weibo_url));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Started here and stopped in onPause, so it only runs while this screen is in the
        // foreground.
        HKARAbnormalUtil.getInstance().start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();
    }

    private void openTermService() {
        // The analytics event is recorded before the terms screen is launched, once per tap.
        MobclickAgent.onEvent(mContext, "about_disclaimer");
        Intent intent = new Intent(this, HKTermsServiceActivity.class);
        startActivity(intent);
    }
}
