/*
 * Shows a pushed web page in an embedded WebView and lets the user share it to Sina Weibo, to a
 * WeChat friend or to the WeChat timeline. onCreate reads the title, summary and URL from the
 * launching Intent into fields that every share path reuses, and the share button opens a
 * three-item dialog whose index picks the target. WeChat sharing builds a webpage request with a
 * local thumbnail, and the mShareSession flag, set just before sending, chooses friend or
 * timeline. Weibo sharing reuses a stored token or runs SSO login first, and posting outcomes come
 * back as messages to mHandler, which turns them into toasts.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKAccessTokenKeeper;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.weibo.HKWeibo;
import com.dalvotro.weibo.HKWeiboAuthListener;
import com.dalvotro.weibo.HKWeiboDialogError;
import com.dalvotro.weibo.HKWeiboException;
import com.dalvotro.weibo.HKWeiboOauth2AccessToken;
import com.dalvotro.weibo.HKWeiboRequestListener;
import com.dalvotro.weibo.HKWeiboSsoHandler;
import com.dalvotro.weibo.HKWeiboStatusesAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.SendMessageToWX.Req;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

public class HKPushContentActivity extends Activity {

    /**
     * Log tag passed to every HKLog call in this class.
     */
    private static String TAG = "HKFAQActivity";

    private Context mContext;
    private IWXAPI api;  // weichat api
    private HKWeibo mWeibo;
    private HKWeiboSsoHandler mSsoHandler;
    /**
     * Token that sendToSina posts with; checkToSina replaces it with the stored token, and
     * loginSina's onComplete replaces it with a freshly built one.
     */
    private HKWeiboOauth2AccessToken accessToken;

    /**
     * Values carried in msg.arg1 of what==0 messages to report a Weibo post outcome; mHandler has
     * a toast branch for every one except WEIBO_IO_ERR, which shows nothing.
     */
    private final int WEIBO_IO_ERR = 0;
    private final int WEIBO_CONNECT_EXCEPT = 1;
    private final int WEIBO_AUTH_EXCEPT = 2;
    private final int WEIBO_REPEAT_EXCEPT = 3;
    private final int WEIBO_SEND_COMPOLETE = 4;

    /**
     * Values carried in msg.arg1 of what==1 messages; they reuse 0 to 2 like the Weibo codes, so
     * only msg.what tells the two groups apart.
     */
    private final int UPLOAD_COMPELETE = 0;
    private final int UPLOAD_TIME_OUT = 1;
    private final int UPLOAD_IO_ERR = 2;

    private String mThumbPath = null;  // 分享图标的路径

    /**
     * Lowest getWXAppSupportAPI() value for which shareToWeixinQuan posts to the timeline instead
     * of showing the unsupported toast.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    /**
     * Text that mHandler posts to Weibo when it receives what==1 with UPLOAD_COMPELETE.
     */
    private String mUrlString = "";
    /**
     * Read by buildWeixinMsg: true selects WXSceneSession, false WXSceneTimeline; each share
     * method sets it right before sendtoWeiXin, so it reflects the latest dialog choice.
     */
    private boolean mShareSession = false; //分享到微信好友

    private String title = "";
    private String summary = "";
    private String url = "";
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.push_content_layout);
        mContext = this;
        // The WeChat API object must be registered with the app id before sendReq is used by the
        // share paths.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
        mWeibo = HKWeibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.sina.com.cn");

        Intent intent = getIntent();

        // The title falls back from "key_name" to "key_title" when the first is null or empty.
        title = intent.getStringExtra("key_name");
        if(TextUtils.isEmpty(title)){
            title = intent.getStringExtra("key_title");
        }
        summary = intent.getStringExtra("key_summary");
        // Defaulting to "" keeps checkToSina's summary + url from starting with the text "null",
        // since Java string concatenation turns a null reference into that word.
        if (summary == null) {
            summary = "";
        }
        url = intent.getStringExtra("key_url");

        final TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);




        webview = (WebView) findViewById(R.id.wv_content);
        webview.loadUrl(url);//加载完整的URL地址
        webview.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to an external browser.
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());

        final Button btnBack = (Button) findViewById(R.id.setting_back);
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HKLog.trace(TAG, "Click the back button");
                back();
            }
        });
        final Button btnShare = (Button) findViewById(R.id.ib_share);
        btnShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { // 显示分享框
                HKLog.trace(TAG, "Click the share button");
                showSharedialog();
            }
        });

        // 初始化微博信息
        accessToken = HKAccessTokenKeeper.readAccessToken();

        // 如果mThumbPath不存在的话，分享时会把默认图标复制到该路径
        mThumbPath = HKCommonUtils.getAudioPath() + File.separator + "logo.png";
    }

    // 显示分享窗口
    private void showSharedialog() {
        new AlertDialog.Builder(mContext).setTitle(R.string.play_share_dialog_title)
                .setItems(R.array.share_item_web, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index follows the order of R.array.share_item_web: 0 Weibo,
                                // 1 WeChat friend, 2 WeChat timeline; any other index does
                                // nothing.
                                switch (which) {
                                case 0:
                                    shareToSina();
                                    break;
                                case 1:
                                    shareToWeixin();
                                    break;
                                case 2:
                                    shareToWeixinQuan();
                                    break;
                                default:
                                    break;
                                }
                            }
                        }).create().show();
    }

    /* 分享网页到微信好友 */
    private void shareToWeixin() {
        HKLog.trace(TAG, "share image to wx, uri: " + getIntent().getData());
        // The friend path copies the logo before checking that WeChat is installed, whereas the
        // timeline path copies it only after its checks pass.
        if (!HKCommonUtils.isFileExist(mThumbPath)) {
            HKCommonUtils.copyRawSampleFile(R.drawable.default_logo, this, mThumbPath);
        }
        if (!isWeiXinInstall()) {
            Toast.makeText(mContext, R.string.errcode_wx_not_installed, Toast.LENGTH_SHORT).show();
            HKLog.error(TAG, "weixin is not installed");
        }
        else {
            mShareSession = true;
            sendtoWeiXin();
        }
    }

    private String buildTransaction(final String type) {
        // Because of operator precedence this is (type == null) ? millis : type + millis; for
        // example type "webpage" at 1000 ms gives "webpage1000", and null gives "1000".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * Wraps the URL in a webpage object, takes the title and description from the fields filled in
     * onCreate, and attaches the thumbnail decoded from mThumbPath.
     */
    private Req buildWeixinMsg(String url) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        WXMediaMessage msg = new WXMediaMessage(webpage);

        msg.title = title;
        msg.description = summary;
        Bitmap thumb_bmp = BitmapFactory.decodeFile(mThumbPath);  // 获取bitmap
        msg.thumbData = HKCommonUtils.bmpToByteArray(thumb_bmp, true);
        // The bitmap is recycled only after bmpToByteArray has produced the bytes the message
        // keeps.
        thumb_bmp.recycle();

        Req req = new Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = mShareSession? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        return req;
    }

    private void sendtoWeiXin() {
        Req req = buildWeixinMsg(url);
        // Only a true result is logged; a false result shows the user nothing.
        boolean ret = api.sendReq(req);          //发送请求给微信
        if (ret) {
            HKLog.error(TAG, "send to weixin successful");
        }
    }

    /* 分享网页到微信朋友圈 */
    private void shareToWeixinQuan() {
        HKLog.trace(TAG, "share image to wxquan, uri: " + getIntent().getData());
        if (!isWeiXinInstall()) {
            Toast.makeText(mContext, R.string.wx_not_install, Toast.LENGTH_SHORT).show();
            HKLog.error(TAG, "weixin is not installed");
        }
        else if (api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
            HKLog.error(TAG, "this wx version is not support timeline");
            Toast.makeText(mContext, R.string.wx_not_support_timeline, Toast.LENGTH_SHORT).show();
        }

        else {
            if (!HKCommonUtils.isFileExist(mThumbPath)) {
                HKCommonUtils.copyRawSampleFile(R.drawable.default_logo, this, mThumbPath);
            }
            mShareSession = false;
            sendtoWeiXin();
        }
    }

    // 判断是否安装了微信
    private boolean isWeiXinInstall() {
        return api.isWXAppInstalled();
    }

    private void shareToSina() {
        checkToSina();
    }

    private void checkToSina() {
        HKLog.trace(TAG, "share url and image to sina, uri: " + getIntent().getData());
        // The stored token is reread on every share; when valid the post text is summary followed
        // directly by url, e.g. summary "News " and url "u" give "News u", otherwise SSO login
        // starts.
        HKWeiboOauth2AccessToken temptToken = HKAccessTokenKeeper.readAccessToken();
        if (temptToken.isSessionValid()) {
            accessToken = temptToken;
            sendToSina(summary + url);
        }
        else {
            loginSina();
        }
    }

    private void loginSina() {
        // The cast holds because onCreate sets mContext to this activity.
        mSsoHandler = new HKWeiboSsoHandler((Activity) mContext, mWeibo);
        mSsoHandler.authorize(new HKWeiboAuthListener() {
            @Override
            public void onWeiboException(HKWeiboException exception) {
                HKLog.error(TAG, "bind sina failed, auth exception");
                Toast.makeText(mContext, R.string.sina_err_login_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(HKWeiboDialogError e) {
                HKLog.error(TAG, "bind sina failed, auth dialog exception");
                Toast.makeText(mContext, R.string.sina_err_login_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Bundle values) {
                String token = values.getString("access_token");
                String expires_in = values.getString("expires_in");
                // The token is built from the bundle's "access_token" and "expires_in" strings and
                // saved only when valid.
                accessToken = new HKWeiboOauth2AccessToken(token, expires_in);

                if (accessToken.isSessionValid()) {
                    HKAccessTokenKeeper.keepAccessToken(accessToken);
                }

                // The post goes ahead whether or not the token was valid, and its text comes from
                // HKConfig.getPushContent() + HKConfig.getPushUrl(), not from summary + url.
                sendToSina(HKConfig.getPushContent() + HKConfig.getPushUrl());
            }

            @Override
            public void onCancel() {
                HKLog.error(TAG, "bind sina failed, auth cancel exception");
                Toast.makeText(mContext, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 发送分享
     * @param message 分享的文字内容
     */
    private void sendToSina(String message) {
        HKWeiboStatusesAPI status = new HKWeiboStatusesAPI(accessToken);
        // No callback touches the UI directly; each outcome is packed into a what==0 message and
        // handled by mHandler.
        status.update(message, "0", "0", new HKWeiboRequestListener() {
            @Override
            public void onIOException(IOException e) {
                HKLog.error(TAG, "share to sina failed, io exception");
                Message msg = mHandler.obtainMessage(0);
                msg.arg1 = WEIBO_IO_ERR;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(HKWeiboException e) {
                // String.valueOf turns a null message into the text "null", which contains neither
                // substring, so that case ends up as WEIBO_REPEAT_EXCEPT.
                String err = String.valueOf(e.getMessage());
                Message msg = mHandler.obtainMessage(0);
                // "ConnectException" is tested first, so a message containing both it and "auth"
                // is reported as a connection failure.
                if(err.contains("ConnectException"))
                    msg.arg1 = WEIBO_CONNECT_EXCEPT;
                else if(err.contains("auth"))
                    msg.arg1 = WEIBO_AUTH_EXCEPT;
                else
                    msg.arg1 = WEIBO_REPEAT_EXCEPT;
                HKLog.error(TAG, "share to sina failed, weibo exception");
                mHandler.sendMessage(msg);
            }

            @Override
            public void onComplete(String response) {
                HKLog.trace(TAG, "share to sina compolete");
                Message msg = mHandler.obtainMessage(0);
                msg.arg1 = WEIBO_SEND_COMPOLETE;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Created with the no-argument constructor during activity construction, so it handles
     * messages on the thread that built the activity, where showing toasts is allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: // 微博发送结果
                if (msg.arg1 == WEIBO_SEND_COMPOLETE) {
                    Toast.makeText(mContext, R.string.errcode_success, Toast.LENGTH_SHORT).show();
                }
                else if (msg.arg1 == WEIBO_AUTH_EXCEPT) {
                    Toast.makeText(mContext, R.string.sina_err_login_failed,
                            Toast.LENGTH_SHORT).show();
                }
                else if (msg.arg1 == WEIBO_CONNECT_EXCEPT) {
                    Toast.makeText(mContext, R.string.sina_err_connect_failed, Toast.LENGTH_SHORT).show();
                }
                else if(msg.arg1 == WEIBO_REPEAT_EXCEPT) {
                    Toast.makeText(mContext, R.string.sina_err_repeat_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            // A completed upload posts mUrlString to Weibo; a timeout and an IO error both show
            // the login-failed toast.
            case 1: // 上传结果
                if (msg.arg1 == UPLOAD_COMPELETE) {
                    sendToSina(mUrlString);
                }
                else if (msg.arg1 == UPLOAD_IO_ERR) {
                    Toast.makeText(mContext, R.string.sina_err_login_failed, Toast.LENGTH_SHORT).show();
                }
                else if (msg.arg1 == UPLOAD_TIME_OUT) {
                    Toast.makeText(mContext, R.string.sina_err_login_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking and HKARAbnormalUtil are started here and stopped in onPause, so
        // the two calls stay paired across the lifecycle.
        MobclickAgent.onResume(this);
        HKARAbnormalUtil.getInstance().start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading a blank page when the screen is destroyed replaces the shown content.
        webview.loadUrl("about:blank");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();
    }

    private void back() {
        Intent intent = new Intent();
        // Reports RESULT_OK with an empty Intent to the caller before closing.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = false;

        // The back key goes through back(), and the method then returns false, which reports the
        // key event as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            retval = false;
        }
        else {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }
}
