/*
 * Shows a web page in a WebView and, when the page navigates to a URL whose query carries
 * out_trade_no, subject, body, total_fee and notify_url, turns those values into a Product, builds
 * an RSA-signed order string and hands it to MobileSecurePayer. The payer's reply comes back on
 * mHandler as message 1, where the progress dialog is closed, the reply's signature is checked,
 * and resultStatus chooses between a success screen and a failure dialog. mProduct is the state
 * shared between URL interception, order building and the success screen, so pay only works after
 * isCallAliPay has filled it. mProgress holds at most one "paying" dialog.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.alipay.BaseHelper;
import com.dalvotro.alipay.MobileSecurePayHelper;
import com.dalvotro.alipay.MobileSecurePayer;
import com.dalvotro.alipay.Product;
import com.dalvotro.alipay.ResultChecker;
import com.dalvotro.alipay.Rsa;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class HKAlipayActivity extends Activity {
	public static final String TAG = "HKAlipayActivity";
	
	private Context mContext;
	private ProgressDialog mProgress;
	private Product mProduct;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	
	/**
	 * Only what == 1 is handled, the same code pay passes to msp.pay; the outer try also covers
	 * the cast of msg.obj to String.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				HKLog.trace(TAG, strRet);
				switch (msg.what) {
				case 1: {
					closeProgress();
					try {
						// Worked example: for a reply "resultStatus={9000};memo={...}", imemoStart
						// is the index of "resultStatus=" plus 14, the length of "resultStatus={",
						// so it lands on the first digit, and imemoEnd is the index of "};memo=",
						// so substring yields "9000"; if either marker is missing, substring
						// throws and the inner catch shows the exception dialog.
						final String tradeStatus = "resultStatus={";
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf("};memo=");
						String resultStatus = strRet.substring(imemoStart,
								imemoEnd);

						 ResultChecker resultChecker = new ResultChecker(strRet);
						 int retVal = resultChecker.checkSign();
						 // 验签失败
						 if (retVal == 1) {
						 BaseHelper.showDialog(HKAlipayActivity.this,
						 mContext.getString(R.string.global_tip_title),
						 getResources().getString(R.string.alipay_check_sign_failed),
						 android.R.drawable.ic_dialog_alert);
						 // Leaving the switch here skips the status check, so a reply that fails
						 // the signature check never reaches the success screen.
						 break;
						 }

						// 判断resultStatus 为9000则代表支付成功
						if (resultStatus.equals("9000")) {
							// Only failures are sent to analytics; the success path sends no
							// event.
							setSuccessContent();
						} else {
							umengAlipayEvent(false, resultStatus);
							BaseHelper.showDialog(
									HKAlipayActivity.this,
									mContext.getString(R.string.global_tip_title),
									mContext.getString(R.string.alipay_fail) + " "
											+ mContext.getString(R.string.alipay_status_code) + ": " + resultStatus,
									R.drawable.alipay_info);
						}
					} catch (Exception e) {
						HKLog.printExceptionStackTrace(e);
						BaseHelper
								.showDialog(
										HKAlipayActivity.this,
										mContext.getString(R.string.global_tip_title),
										mContext.getString(R.string.alipay_exception),
										R.drawable.alipay_info);
					}
				}
					break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Replaces the whole content view, so the WebView and its back button are gone; it reads
	 * mProduct, which isCallAliPay must have set before the payment started.
	 */
	private void setSuccessContent() {
		setContentView(R.layout.pay_success_layout);
		TextView tvOrder = (TextView)findViewById(R.id.tv_order);
		String s = getString(R.string.alipay_order);

		tvOrder.setText(String.format(s, mProduct.getOutTradeNum()));
		
		Button btnBack = (Button)findViewById(R.id.success_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HKLog.trace(TAG, "Click the back button");
				finish();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.alipay_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mContext = this;
		
		String urlString = getIntent().getStringExtra("url");
		
		Button btnBack = (Button)findViewById(R.id.alipay_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HKLog.trace(TAG, "Click the back button");
				finish();
			}
		});

		mWebView = (WebView) findViewById(R.id.webView);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setUseWideViewPort(true);
		// The WebViewClient set next is what intercepts later navigations and starts payments.
		mWebView.loadUrl(urlString);
		mWebView.setWebViewClient(new MyWebViewClient());
		mWebView.setWebChromeClient(new MyWebChromeClient());
		
		// 初始化安全支付服务
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(mContext);
		// The return value is ignored here; pay runs the same check again before every payment and
		// stops if it fails.
		mspHelper.detectMobile_sp();
	}

	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		
		// start and stop are paired with resume and pause, so the utility only runs while this
		// screen is in front.
		HKARAbnormalUtil.getInstance().start();
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
		
		HKARAbnormalUtil.getInstance().stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Dismisses a still-showing "paying" dialog so it does not outlive the activity's window.
		closeProgress();
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param signType
	 *            签名方式
	 * @param content
	 *            待签名订单信息
	 * @return 签名
	 */
	private String sign(String signType, String content) {
		// The returned signature is URL-encoded by pay before it is put into the order string.
		return Rsa.sign(content, "YOUR_RSA_PRIVATE_KEY");
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	private String getSignType() {
		// Returns a whole key="value" pair, not just the algorithm name, because pay appends it
		// directly after a trailing "&".
		return "sign_type=\"RSA\"";
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	private String getOrderInfo(Product product) {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + product.getOutTradeNum() + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + product.getSubject() + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + product.getBody() + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + product.getPrice() + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + product.getNotifyUrl()
				+ "\"";

		// Values are wrapped in quotes but not escaped; with out_trade_no 7 and total_fee 0.01 the
		// string contains &out_trade_no="7" and &total_fee="0.01".
		return orderInfo;
	}

	/**
	 * Called from shouldOverrideUrlLoading right after isCallAliPay has set mProduct; it returns
	 * silently when detectMobile_sp reports false.
	 */
	private void pay() {
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist)
			return;

			try {
				// prepare the order info.
				String orderInfo = getOrderInfo(mProduct);

				// start the pay.
				String signType = getSignType();
				String strsign = sign(signType, orderInfo);

				// url encode the sign
				strsign = URLEncoder.encode(strsign);

				// combine the signed string.
				String info = orderInfo + "&sign=" + "\"" + strsign + "\"&"
						+ getSignType();
				HKLog.trace(TAG, info);

				MobileSecurePayer msp = new MobileSecurePayer();
				// The payment result arrives later on mHandler with what 1, which closes the
				// dialog opened below.
				boolean bRet = msp.pay(info, mHandler,
						1, this);

				// The dialog is shown only when the call was accepted; closing first keeps a
				// repeated payment from leaving an earlier dialog on screen.
				if (bRet) {
					// show the progress bar to indicate that we have started
					// paying.
					closeProgress();
					mProgress = BaseHelper
							.showProgress(
									mContext,
									null,
									mContext.getString(R.string.alipay_paying),
									false, true);
				}
			} catch (Exception ex) {
				// Any exception while building, signing or submitting the order ends in this short
				// toast, and no dialog is opened.
				Toast.makeText(mContext, R.string.alipay_remote_call_failed,
						Toast.LENGTH_SHORT).show();
			}
	}

	/**
	 * the OnCancelListener that simulates a back key press.
	 */
	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			// A cancelled dialog is handled as a back key press with a null event on the given
			// activity.
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * close the progress bar
	 * 
	 */
	private void closeProgress() {
		if (mProgress != null) {
			if (mProgress.isShowing())
				mProgress.dismiss();
			// Clearing the field makes later calls, such as the one in onDestroy, do nothing.
			mProgress = null;
		}
	}
	
	/**
	 * alipay push event of umeng
	 */
	private void umengAlipayEvent(boolean result, String code) {
		HashMap<String, String> hm = new HashMap<String, String>();
		
		hm.put("alipay_result", Boolean.toString(result));
		hm.put("alipay_code", code);
		// Sends the "alipay" event with the result as "true"/"false" and the status code as string
		// attributes.
		MobclickAgent.onEvent(mContext, "alipay", hm);
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			HKLog.trace(TAG, url);
			if (isCallAliPay(url)) {
				pay();
			}
			// Returns false even after starting a payment, so the WebView still loads the URL
			// itself.
			return false;
		}
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Below 100 the bar is shown and updated; at 100 it is removed from layout with GONE.
			if (newProgress < 100) {
				if (mProgressBar.getVisibility() != View.VISIBLE) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
				mProgressBar.setProgress(newProgress);
				mProgressBar.postInvalidate();
			} else {
				mProgressBar.setVisibility(View.GONE);
			}

			super.onProgressChanged(view, newProgress);
		}
	}
	
	private boolean isCallAliPay(String url) {
		boolean isCall = false;
		if (!TextUtils.isEmpty(url)) {
			final HashMap<String, String> hm = parseUrl(url);
			if (hm != null) {
				// All five keys must be present; each matching URL replaces mProduct with a new
				// one.
				if (hm.containsKey("out_trade_no") && 
						hm.containsKey("subject") && 
						hm.containsKey("body") && 
						hm.containsKey("total_fee") && 
						hm.containsKey("notify_url")) {
					mProduct = new Product();
					mProduct.setOutTradeNum(hm.get("out_trade_no"));
					mProduct.setSubject(hm.get("subject"));
					mProduct.setBody(hm.get("body"));
					mProduct.setPrice(hm.get("total_fee"));
					mProduct.setNotifyUrl(hm.get("notify_url"));
					isCall = true;
				}
			}
		}
		
		return isCall;
	}
	
	private HashMap<String, String> parseUrl(String url) {
		HashMap<String, String> result = null;
		if (!TextUtils.isEmpty(url)) {
			int index = url.indexOf("?");
			if (index != -1 && index + 1 <= url.length()) {
				String urlParm = url.substring(index + 1);
				if (!TextUtils.isEmpty(urlParm)) {
					// Example: "x?out_trade_no=7&subject=a%20b" gives {out_trade_no=7, subject=a
					// b}; a pair with no "=", an empty value, or a value that itself contains "="
					// does not split into exactly two parts and is dropped, and a repeated key
					// keeps its last value.
					String[] keyValues = urlParm.split("&");
					if (keyValues != null && keyValues.length != 0) {
						result = new HashMap<String, String>();
						for (int i = 0; i < keyValues.length; i++) {
							String keyValue = keyValues[i];
							if (!TextUtils.isEmpty(keyValue)) {
								String[] kv = keyValue.split("=");
								if (kv != null && kv.length == 2) {
									try {
										result.put(kv[0], URLDecoder.decode(kv[1],
												"UTF-8"));
									} catch (UnsupportedEncodingException e) {
										HKLog.printExceptionStackTrace(e);
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Returns null when the URL is empty, has no "?" or has nothing after it, and isCallAliPay
		// treats null as no payment.
		return result;
	}
}
