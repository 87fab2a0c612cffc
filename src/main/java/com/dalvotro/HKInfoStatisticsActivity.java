/*
 * Shows the user's usage and share statistics as counts, percentages and two circle views. The
 * fields start as question-mark placeholders. onCreate then sends an async HTTP request with
 * message id 6, and the result comes back through the listener methods this class implements. A
 * reply with matching id and error code 0 is parsed, shown on the main thread and its active count
 * is stored in HKConfig. Other replies, parse failures and network errors are only logged, so the
 * placeholders stay. The buy area logs an analytics event and opens the payment page.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpParameters;
import com.dalvotro.net.HKHttpRequestListener;
import com.dalvotro.view.HKCircleView;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HKInfoStatisticsActivity extends Activity implements
		HKHttpRequestListener {
	private static String TAG = "HKInfoStatisticsActivity";
	// 定义控件
	private Context mContext;
	private Button mBackButton;
	private HKCircleView mUsageCircleView, mShareCircleView;
	private TextView mUsagePerTextView, mSharePerTextView, mUsageNumTextView,
			mShareNumTextView, mTotalTextView;
	private LinearLayout mBuyLL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 设置竖屏模式
		setContentView(R.layout.info_statistics_layout);
		HKLog.trace(TAG, "Enter the information statistics.");

		mContext = this;

		initUI();
		getInfoStatistics(); // 获取该用户的统计信息
	}

	/**
	 * 初始化UI
	 */
	private void initUI() {
		mBackButton = (Button) findViewById(R.id.info_back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mUsageNumTextView = (TextView) findViewById(R.id.info_usage_num);
		mUsageNumTextView.setText("?");

		mShareNumTextView = (TextView) findViewById(R.id.info_share_num);
		mShareNumTextView.setText("?");

		mTotalTextView = (TextView) findViewById(R.id.info_mama_num);
		mTotalTextView.setText("?");

		mUsagePerTextView = (TextView) findViewById(R.id.info_usage_per);
		mUsagePerTextView.setText("?%");

		mSharePerTextView = (TextView) findViewById(R.id.info_share_per);
		mSharePerTextView.setText("?%");

		mBuyLL = (LinearLayout) findViewById(R.id.info_buy_ll);
		mBuyLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterShoppingPage();
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;

		// The same params object goes to both circles, so each is a square of half the screen
		// width; a 1080 px wide screen gives 540 x 540.
		RelativeLayout.LayoutParams oLayoutParams = new RelativeLayout.LayoutParams(
				screenWidth / 2, screenWidth / 2);

		mUsageCircleView = (HKCircleView) findViewById(R.id.info_usage);
		mUsageCircleView.setLayoutParams(oLayoutParams);
		mUsageCircleView.setViewWidth(screenWidth / 2);
		mUsageCircleView.setViewHeight(screenWidth / 2);

		mUsageCircleView.setCircleColor(0xffffdaf6);
		mUsageCircleView.setArcColor(0xfffd59d5);
		// Both circles start empty until statistics arrive.
		mUsageCircleView.setPercent(0);
		mUsageCircleView.invalidate();

		mShareCircleView = (HKCircleView) findViewById(R.id.info_share);
		mShareCircleView.setLayoutParams(oLayoutParams);
		mShareCircleView.setViewWidth(screenWidth / 2);
		mShareCircleView.setViewHeight(screenWidth / 2);

		mShareCircleView.setCircleColor(0xffffdaf6);
		mShareCircleView.setArcColor(0xfffd59d5);
		mShareCircleView.setPercent(0);
		mShareCircleView.invalidate();
	}

	/**
	 * 更新页面的UI信息
	 */
	private void updateUI(int recordCount, int shareCount, int activeCount) {
		// Guarding on a positive active count keeps the usage division below from dividing by
		// zero.
		if ((activeCount <= 0)) {
			mUsageNumTextView.setText("0");
			mShareNumTextView.setText("0");
			mTotalTextView.setText("0");

			mUsagePerTextView.setText("0%");
			mSharePerTextView.setText("0%");

			mUsageCircleView.setPercent(0);
			mShareCircleView.setPercent(0);
		} else if (recordCount <= 0) {
			mUsageNumTextView.setText("0");
			mShareNumTextView.setText("0");

			mUsagePerTextView.setText("0%");
			mSharePerTextView.setText("0%");

			mUsageCircleView.setPercent(0);
			mShareCircleView.setPercent(0);
		} else {
			// Integer division truncates: 37 records of 120 active gives 30%, and 5 shares of 37
			// records gives 13%.
			int usage_per = (recordCount * 100) / activeCount;
			int share_per = (shareCount * 100) / recordCount;

			mUsageNumTextView.setText("" + recordCount);
			mShareNumTextView.setText("" + shareCount);
			mTotalTextView.setText("" + activeCount);
			mUsagePerTextView.setText(usage_per + "%");
			mSharePerTextView.setText(share_per + "%");

			mUsageCircleView.setPercent(usage_per);
			mUsageCircleView.invalidate();
			mShareCircleView.setPercent(share_per);
			mShareCircleView.invalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 进入购买页面
	 */
	private void enterShoppingPage() {
		// Logs the purchase event before opening the payment page with its page address.
		MobclickAgent.onEvent(mContext, "more_purchase");
		Intent i = new Intent(this, HKAlipayActivity.class);
		i.putExtra("url", "http://www.vendor.example/client5.html");
		startActivity(i);
	}

	/**
	 * 获取该用户的统计信息
	 */
	private void getInfoStatistics() {
		HKHttpParameters params = new HKHttpParameters();
		// The reply is checked for this same id before it is used.
		params.add("msgId", 6);

		String url = "http://www.vendor.example/app/userGetStatistics.php";
		// Returns at once; the result arrives later through onComplete, onIOException or onError.
		HKAsyncHttpRunner.request(url, params, this);
	}

	/**
	 * 解析返回数据
	 */
	private void doDataParse(String content) {
		try {
			JSONObject jsonObject = new JSONObject(content);
			// getInt throws JSONException when a key is missing or not a number; the catch below
			// only logs it and leaves the UI unchanged.
			int msgId = jsonObject.getInt("msgId");

			if (msgId == 6) {
				final int errCode = jsonObject.getInt("errCode");

				// Any non-zero error code is ignored and the placeholders stay.
				if (errCode == 0) {
					// 获取统计信息成功
					JSONObject statistics = jsonObject
							.getJSONObject("statistics");
					final int recordCount = statistics.getInt("recordCount");
					final int activeCount = statistics.getInt("activeCount");
					final int shareCount = statistics.getInt("shareCount");
					// The view updates are posted with runOnUiThread, so they run on the main
					// thread whatever thread delivered the response.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							updateUI(recordCount, shareCount, activeCount);
							// Stores the active count from the server for use elsewhere in the
							// app.
							HKConfig.setActiveNum(activeCount);
						}
					});
				}

			}
		} catch (JSONException e) {
		  HKLog.printExceptionStackTrace(e);
		}
	}

	// HTTP请求回调
	@Override
	public void onComplete(String response) {
		doDataParse(response);
	}

	@Override
	public void onIOException(IOException e) {
	  // Network failures are only logged; no retry is made.
	  HKLog.printExceptionStackTrace(e);
	}

	@Override
	public void onError(HKHttpException e) {
	  HKLog.printExceptionStackTrace(e);
	}
}
