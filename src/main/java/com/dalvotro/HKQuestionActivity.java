/*
 * Shows a FAQ menu built from the question_preference XML under a custom title bar with a back
 * button. Keys question_1 to question_7 and question_9 each log an analytics event and open
 * HKFAQActivity with a localized title and the file name "usage_N.html", while question_10 opens
 * HKWaveSampleActivity without an event. initialize must run after addPreferencesFromResource,
 * because findPreference only finds keys in the loaded hierarchy. Umeng tracking and
 * HKARAbnormalUtil are started on resume and stopped on pause.
 */
package com.dalvotro;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.umeng.analytics.MobclickAgent;

public class HKQuestionActivity extends PreferenceActivity
{

	private static String TAG = "HKQuestionActivity";
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Removes the system title bar because setting_layout supplies its own title text and back
		// button.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState); // 如果之前有初始化界面，可能不生效需要放在super前面
		mContext = this;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// As a PreferenceActivity layout, setting_layout must contain a ListView with id
		// android:id/list, where the loaded preferences are shown.
		setContentView(R.layout.setting_layout);

		addPreferencesFromResource(R.xml.question_preference);

		HKLog.trace(TAG, "Enter FAQ page");
		final TextView tvQuestion = (TextView) findViewById(R.id.tv_title);
		tvQuestion.setText(R.string.setting_question);

		final Button btnBack = (Button) findViewById(R.id.setting_back);
		btnBack.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				HKLog.trace(TAG, "Click the back button");
				finish();
			}
		});

		initialize();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		HKARAbnormalUtil.getInstance().start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		HKARAbnormalUtil.getInstance().stop();
	}

	private void initialize()
	{
		// Each key must exist in question_preference, otherwise findPreference returns null and
		// the listener call throws a NullPointerException.
		Preference mQuestion1 = this.findPreference("question_1");
		mQuestion1.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MobclickAgent.onEvent(mContext, "review_userguide_fun");
				String title = mContext.getString(R.string.setting_product_question1);
				openQuestionPage(title, 1);
				// Returning false leaves the click unconsumed, so the preference's default click
				// handling still runs after this page opens.
				return false;
			}
		});

		Preference mQuestion2 = this.findPreference("question_2");
		mQuestion2.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MobclickAgent.onEvent(mContext, "review_userguide_use");
				String title = mContext.getString(R.string.setting_product_question2);
				openQuestionPage(title, 2);
				return false;
			}
		});

		Preference mQuestion3 = this.findPreference("question_3");
		mQuestion3.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MobclickAgent.onEvent(mContext, "review_userguide_safety");
				String title = mContext.getString(R.string.setting_product_question3);
				openQuestionPage(title, 3);
				return false;
			}
		});

		Preference mQuestion4 = this.findPreference("question_4");
		mQuestion4.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MobclickAgent.onEvent(mContext, "review_userguide_mainterance");
				String title = mContext.getString(R.string.setting_product_question4);
				openQuestionPage(title, 4);
				return false;
			}
		});

		Preference mQuestion5 = this.findPreference("question_5");
		mQuestion5.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MobclickAgent.onEvent(mContext, "review_userguide_param");
				String title = mContext.getString(R.string.setting_product_question5);
				openQuestionPage(title, 5);
				return false;
			}
		});

		Preference mQuestion6 = this.findPreference("question_6");
		mQuestion6.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MobclickAgent.onEvent(mContext, "review_userguide_compatibility");
				String title = mContext.getString(R.string.setting_product_question6);
				openQuestionPage(title, 6);
				return false;
			}
		});

		Preference mQuestion7 = this.findPreference("question_7");
		mQuestion7.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MobclickAgent.onEvent(mContext, "review_userguide_knowledge");
				String title = mContext.getString(R.string.setting_product_question7);
				openQuestionPage(title, 7);
				return false;
			}
		});

		// The only entry that opens a different screen and logs no analytics event.
		Preference mQuestion10 = this.findPreference("question_10");
		mQuestion10.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				Intent intent = new Intent(mContext, HKWaveSampleActivity.class);
				startActivity(intent);
				return false;
			}
		});

		Preference mQuestion9 = this.findPreference("question_9");
		mQuestion9.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{

			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				MobclickAgent.onEvent(mContext, "review_userguide_faq");
				String title = mContext.getString(R.string.setting_product_question9);
				openQuestionPage(title, 9);
				return false;
			}
		});
	}

	/**
	 * Builds the page name from the number, e.g. order 3 gives "usage_3.html", and passes it under
	 * the extra "fileName" next to the title under "title".
	 */
	private void openQuestionPage(String title, int order)
	{
		Intent intent = new Intent(this, HKFAQActivity.class);
		intent.putExtra("title", title);

		String file = "usage_" + order + ".html";
		intent.putExtra("fileName", file);
		startActivity(intent);
	}
}
