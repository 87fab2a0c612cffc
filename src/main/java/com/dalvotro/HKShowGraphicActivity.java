/*
 * Shows one stored graphic entry, its text and optional image, read from a content provider row
 * chosen by the "graphic_index" extra, and lets the user share it by WeiXin chat, WeiXin timeline,
 * QQ, QQ zone, Sina Weibo or email. Every share except email first posts the entry to a server
 * through send2Server, and the server's response text is then used as the link to share. The HTTP,
 * Weibo and WeiXin callbacks only post Messages to mHandler, which dismisses the waiting dialog,
 * shows toasts and, for a finished upload, calls doSend2ServerDone to branch on mActon. The fields
 * that tie the steps together are mActon (set before the upload), mUrl (set when the upload
 * returns) and the thumbnail file at mThumbPath (rewritten each time a share item is picked).
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKAccessTokenKeeper;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.imgwork.ImageResizer;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpRequestListener;
import com.dalvotro.provider.HKGraphic;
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
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HKShowGraphicActivity extends Activity {
    
    /**
     * Stored in mActon by the shareTo* methods. After the asynchronous upload, doSend2ServerDone
     * branches on it, and it also selects the source label and the share text.
     */
    public static final int ACTION_SHARE_TO_WEIBO         = 0;
    public static final int ACTION_SHARE_TO_WEIXIN        = 1;
    public static final int ACTION_SHARE_TO_WEIXINQUAN    = 2;
    public static final int ACTION_SHARE_TO_QQ            = 3;
    public static final int ACTION_SHARE_TO_QQZONE        = 4;
    
    /**
     * Of these types, only TYPE_SHARE_GRAPHIC is ever assigned to mType here.
     */
    public static final int TYPE_SHARE_FETAL        = 0;
    public static final int TYPE_SHARE_BABY         = 1;
    public static final int TYPE_SHARE_MAMA         = 2;
    public static final int TYPE_SHARE_GENDER       = 3;
    public static final int TYPE_SHARE_MOVEMENT     = 4;
    public static final int TYPE_SHARE_GRAPHIC      = 5;
    
    /**
     * Values of Message.what for mHandler. Each message's arg1 then carries one of the result
     * codes declared below.
     */
    private static final int HANDLE_MSG_WHAT_SERVER     = 0;
    private static final int HANDLE_MSG_WHAT_WEIBO      = 1;
    private static final int HANDLE_MSG_WHAT_WEIXIN     = 2;
    
    /**
     * arg1 codes for server messages. IO_ERR and TIME_OUT, and an empty URL on DONE, all show the
     * same failure toast.
     */
    private static final int HANDLE_SERVER_IO_ERR       = 0;
    private static final int HANDLE_SERVER_TIME_OUT     = 1;
    private static final int HANDLE_SERVER_DONE         = 2;
    
    /**
     * arg1 codes for Weibo messages. The handler has no toast branch for HANDLE_WEIBO_IO_ERR, so
     * that code only dismisses the dialog.
     */
    private static final int HANDLE_WEIBO_IO_ERR        = 0;
    private static final int HANDLE_WEIBO_CONNECT_EXCEPT= 1;
    private static final int HANDLE_WEIBO_AUTH_EXCEPT   = 2;
    private static final int HANDLE_WEIBO_REPEAT_EXCEPT = 3;
    private static final int HANDLE_WEIBO_SEND_COMPOLETE= 4;
    
    /**
     * These match the WeiXin SDK error codes one for one, so errCodeConvert passes known codes
     * through unchanged.
     */
    private static final int HANDLE_WEIXIN_ERR_OK           = 0;
    private static final int HANDLE_WEIXIN_ERR_COMM         = -1;
    private static final int HANDLE_WEIXIN_ERR_USER_CANCEL  = -2;
    private static final int HANDLE_WEIXIN_ERR_SENT_FAILED  = -3;
    private static final int HANDLE_WEIXIN_ERR_AUTH_DENIED  = -4;
    private static final int HANDLE_WEIXIN_ERR_UNSUPPORT    = -5;
    
    /**
     * checkToWeiXin compares this with the value from getWXAppSupportAPI and allows timeline
     * sharing only when the installed app reports at least this value.
     */
    private static final int WX_TIMELINE_SUPPORTED_VERSION  = 0x21020001;
    
    
    private Context mContext;
    private FrameLayout mTitleLayout;
    private FrameLayout mWithTitleLayout;
    private ImageView  mGraphicShowView;
    /**
     * Filled in onCreate from the provider row. Both stay null when no row matches the id.
     */
    private String mContent;
    private String mImagePath;
    private TextView mContentView;
    private TextView mNoPicContent;
    private ImageView  mPicView;
    private HKWeibo mWeibo;
    private HKWeiboSsoHandler mWeiboSsoHandler;
    private HKWeiboOauth2AccessToken mWeiboAccessToken;
    private ProgressDialog mWaitingDialog;
    /**
     * Set by the shareTo* methods before send2Server and read again only after the server replies,
     * so a second share started before the reply overwrites it.
     */
    private int mActon;
    private int mType;
    /**
     * Sent to the server as the "week" and "day" fields through String.valueOf.
     */
    private int mWeek;
    private int mDay;
    /**
     * The server's response body from the last successful upload. It is the target link for every
     * platform.
     */
    private String mUrl;
    /**
     * A single fixed file. It is deleted when the share dialog opens and written again when an
     * item is picked.
     */
    private String mThumbPath = HKCommonUtils.getGraphicPath() + "/thumb.jpg";
    private IWXAPI mWXApi;
    /**
     * Registered in onCreate and unregistered in onDestroy. WeiXin results arrive only while it is
     * registered.
     */
    private WeiXinReceiver mWeiXinReceiver;
    private final String TAG = "HKShowGraphicActivity";
    private Tencent mTencent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initialize runs its findViewById calls.
        setContentView(R.layout.graphic_show_layout);
        //get intent
        Intent intent = getIntent();
        if (intent == null) {
            HKLog.error(TAG, "intent is null");
         }
        
        mContext = this;
        //get graphic index
        int id = intent.getIntExtra("graphic_index", 0);
        if (id == 0) {
            HKLog.error(TAG, "id is 0");
        }
        
        //get content
        ContentResolver resolver = getContentResolver();
        // The selection is built by string concatenation of an int, so it cannot contain anything
        // but digits. Only the first matching row is read.
        Cursor cursor = resolver.query(HKGraphic.CONTENT_URI, null, "_id=" + id, null, null); 
        if (cursor.moveToFirst()) {
            mContent = cursor.getString(cursor.getColumnIndex("content"));
            mImagePath = cursor.getString(cursor.getColumnIndex("image_path"));
        }
        cursor.close();
        
        // This has to run after the query, because initialize chooses between the image layout and
        // the text-only layout from mContent and mImagePath.
        initialize();
        
        //init share
        //tencent
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mWeibo = HKWeibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.sina.com.cn");
        // checkToSina reads the stored token again before each Weibo share, so this copy is
        // replaced when the share happens.
        mWeiboAccessToken = HKAccessTokenKeeper.readAccessToken();
        mWXApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID", false);
        // The app id is registered right after the API object is created, before any sendReq in
        // checkToWeiXin.
        mWXApi.registerApp("YOUR_WEIXIN_APP_ID");
        registerWeiXinReceiver();
    }
    
    
    @Override
    protected void onDestroy () {
        super.onDestroy();
        // Pairs with registerWeiXinReceiver in onCreate, so the receiver does not outlive the
        // activity.
        unregisterWeiXinReceiver();
    }
    
    private void initialize() {
        Button btnBack = (Button) findViewById(R.id.setting_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HKLog.trace(TAG, "Click the back button");
                finish();
            }
        });
        ImageButton shareBtn = (ImageButton) findViewById(R.id.graphic_share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showSharedialog();
                
            }
        });
        
        mTitleLayout = (FrameLayout) findViewById(R.id.graphic_show_title);
        mWithTitleLayout = (FrameLayout) findViewById(R.id.graphic_show_with_title);
        mGraphicShowView = (ImageView) findViewById(R.id.graphic_show_img);
        mContentView = (TextView) findViewById(R.id.graphic_show_content);
        mNoPicContent = (TextView) findViewById(R.id.graphic_show_no_pic);
        mPicView = (ImageView) findViewById(R.id.graphic_zoom_pic);
        
        // With an image, it is decoded at screen width with its aspect ratio kept. For example, a
        // 720-pixel-wide screen and a 1000x1500 image give a requested height of 720*1500/1000 =
        // 1080. Multiplying before dividing keeps the integer result exact.
        if (HKCommonUtils.isFileExist(mImagePath)) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();  
            int width = display.getWidth();
            int height = display.getHeight();
            int imageW = ImageResizer.decodeBitmapWidthFromFile(mImagePath);
            int imageH = ImageResizer.decodeBitmapHeightFromFile(mImagePath);
            Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(mImagePath, width, width * imageH / imageW);
            mGraphicShowView.setImageBitmap(bmp);
            mContentView.setText(mContent);
            mNoPicContent.setVisibility(View.GONE);
            // The inline view and the zoom view share this one bitmap.
            mPicView.setImageBitmap(bmp);
            // An image with no text hides the caption view instead of leaving an empty one.
            if (mContent == null || mContent.isEmpty()) {
                mContentView.setVisibility(View.GONE);
            } else {
                mContentView.setVisibility(View.VISIBLE);
            }
        } else {
            // With no image file, the text goes to the separate no-picture view and both
            // image-layout views are hidden.
            mGraphicShowView.setVisibility(View.GONE);
            mContentView.setVisibility(View.GONE);
            mNoPicContent.setText(mContent);
        }
        
        // Tapping the inline image hides the title bar and content area and shows the full-screen
        // zoom view. The listener below reverses this.
        mGraphicShowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWithTitleLayout.setVisibility(View.GONE);
                mTitleLayout.setVisibility(View.GONE);
                mPicView.setVisibility(View.VISIBLE);
                
            }
        });
        
        mPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTitleLayout.setVisibility(View.VISIBLE);
                mPicView.setVisibility(View.GONE);
                mWithTitleLayout.setVisibility(View.VISIBLE);
            }
        });
        // The zoom view starts hidden, whichever layout was chosen above.
        mPicView.setVisibility(View.GONE);
    }
    
    private void waitingDialogShow() {
        // Any previous dialog is dismissed first so dialogs never stack. Because this one cannot
        // be cancelled, every share path has to reach waitingDialogDismiss.
        waitingDialogDismiss();
        mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setMessage(getString(R.string.global_doing));
        mWaitingDialog.setIndeterminate(true);
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitingDialog.show();
    }
    
    /**
     * Can be called repeatedly. Setting the field to null makes later calls do nothing until a new
     * dialog is shown.
     */
    private void waitingDialogDismiss() {
        if (mWaitingDialog != null) {
            if (mWaitingDialog.isShowing()) {
                mWaitingDialog.dismiss();
            }
            mWaitingDialog = null;
        }
    }
    
    /**
     * Created with no Looper argument, so it runs messages on the thread that builds the activity.
     * That lets background network callbacks hand UI work to it.
     */
    private Handler mHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Upload result. Only a non-empty response string goes on to doSend2ServerDone. The
            // dialog is always dismissed before that call, so the platform step runs without it.
            case HANDLE_MSG_WHAT_SERVER:
                waitingDialogDismiss();
                if (msg.arg1 == HANDLE_SERVER_IO_ERR) {
                    Toast.makeText(mContext, R.string.share_server_failed, Toast.LENGTH_SHORT).show();
                    waitingDialogDismiss();
                } else if (msg.arg1 == HANDLE_SERVER_TIME_OUT) {
                    Toast.makeText(mContext, R.string.share_server_failed, Toast.LENGTH_SHORT).show();
                    waitingDialogDismiss();
                } else if (msg.arg1 == HANDLE_SERVER_DONE) {
                    String url = (String) msg.obj;
                    if (TextUtils.isEmpty(url)) {
                        Toast.makeText(mContext, R.string.share_server_failed, Toast.LENGTH_SHORT).show();
                        waitingDialogDismiss();
                    } else {
                        doSend2ServerDone(url);
                    }
                }
                break;
            // Weibo result, posted by the listener in sendToSina.
            case HANDLE_MSG_WHAT_WEIBO:
                waitingDialogDismiss();
                if (msg.arg1 == HANDLE_WEIBO_SEND_COMPOLETE) {
                    Toast.makeText(mContext, R.string.share_success, Toast.LENGTH_SHORT).show();
                    
                } else if (msg.arg1 == HANDLE_WEIBO_AUTH_EXCEPT) {
                    Toast.makeText(mContext, R.string.sina_err_login_failed, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == HANDLE_WEIBO_CONNECT_EXCEPT) {
                    Toast.makeText(mContext, R.string.sina_err_connect_failed, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == HANDLE_WEIBO_REPEAT_EXCEPT) {
                    Toast.makeText(mContext, R.string.sina_err_repeat_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            // WeiXin result, posted by WeiXinReceiver after errCodeConvert.
            case HANDLE_MSG_WHAT_WEIXIN:
                waitingDialogDismiss();
                if (msg.arg1 == HANDLE_WEIXIN_ERR_OK) {
                    Toast.makeText(mContext, R.string.share_success, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == HANDLE_WEIXIN_ERR_COMM) {
                    Toast.makeText(mContext, R.string.errcode_comm, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == HANDLE_WEIXIN_ERR_USER_CANCEL) {
                    Toast.makeText(mContext, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == HANDLE_WEIXIN_ERR_SENT_FAILED) {
                    Toast.makeText(mContext, R.string.errcode_wx_failed, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == HANDLE_WEIXIN_ERR_AUTH_DENIED) {
                    Toast.makeText(mContext, R.string.errcode_deny, Toast.LENGTH_SHORT).show();
                } else if (msg.arg1 == HANDLE_WEIXIN_ERR_UNSUPPORT) {
                    Toast.makeText(mContext, R.string.errcode_unsupport, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        
    };
    
    
    /**
     * ret stays 0 for Weibo, QQ and QQ zone. Only a rejected WeiXin check returns -1, and that
     * closes the activity. For example, WeiXin not installed gives a toast, -1, then finish().
     */
    private void doSend2ServerDone(String url) {
        if (!TextUtils.isEmpty(url)) {
            mUrl = url;
            int ret = 0;
            if (mActon == ACTION_SHARE_TO_WEIBO) {
                checkToSina();
            } else if (mActon == ACTION_SHARE_TO_WEIXIN) {
                ret = checkToWeiXin(false);
            } else if (mActon == ACTION_SHARE_TO_WEIXINQUAN) {
                ret = checkToWeiXin(true);
            } else if (mActon == ACTION_SHARE_TO_QQ) {
                ret = checkToQQ();
            } else if (mActon == ACTION_SHARE_TO_QQZONE) {
                ret = checkToQQZone();
            }
            
            if (ret != 0) {
                finish();
            }
        }
    }
    
    /**
     * Each shareTo* method logs an analytics event, records the chosen platform and starts the
     * upload. The platform step itself waits until the server replies.
     */
    private void shareToSina() {
        MobclickAgent.onEvent(mContext, "share_sina_weibo", "play");
        HKLog.trace(TAG, "share image to sina, uri: " + this.getIntent().getData());
        // This has to be set before send2Server, which reads it at once through getToServerSource
        // and again later in doSend2ServerDone.
        mActon = ACTION_SHARE_TO_WEIBO;
        mType = TYPE_SHARE_GRAPHIC;
        send2Server();
    }
    
    private void shareToWeixinQuan() {
        MobclickAgent.onEvent(mContext, "share_weixin_friend_circle", "play");
        HKLog.trace(TAG, "share image to wxquan, uri: " + this.getIntent().getData());
        mActon = ACTION_SHARE_TO_WEIXINQUAN;
        mType = TYPE_SHARE_GRAPHIC;
        send2Server();
    }
    
    private void shareToWeixin() {
        MobclickAgent.onEvent(mContext, "share_weixin_friend", "play");
        HKLog.trace(TAG, "share image to wx, uri: " + this.getIntent().getData());
        mActon = ACTION_SHARE_TO_WEIXIN;
        mType = TYPE_SHARE_GRAPHIC;
        send2Server();
    }
    
    private void shareToQQ() {
        MobclickAgent.onEvent(mContext, "share_weixin_friend_circle", "play");
        HKLog.trace(TAG, "share image to wxquan, uri: " + this.getIntent().getData());
        mActon = ACTION_SHARE_TO_QQ;
        mType = TYPE_SHARE_GRAPHIC;
        send2Server();
    }
    
    private void shareToQQZone() {
        MobclickAgent.onEvent(mContext, "share_weixin_friend_circle", "play");
        HKLog.trace(TAG, "share image to wxquan, uri: " + this.getIntent().getData());
        mActon = ACTION_SHARE_TO_QQZONE;
        mType = TYPE_SHARE_GRAPHIC;
        send2Server();
    }
    
    
    private void showSharedialog() {
        // Removing the old thumbnail means an earlier file cannot pass the existence check in
        // checkToWeiXin if createThumb fails to write a new one.
        HKCommonUtils.deleteFile(mThumbPath);
        new AlertDialog.Builder(mContext)
        .setTitle(R.string.play_share_dialog_title)
        .setItems(R.array.share_item_name, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The thumbnail is made for every item, email included, before the branch below.
                createThumb();
                // The positions must match the order of the entries in R.array.share_item_name.
                switch(which) {
                case 0:
                    shareToWeixin();
                    break;
                case 1:
                    shareToWeixinQuan();
                    break;
                case 2:
                    shareToQQ();
                    break;
                case 3:
                    shareToQQZone();
                    break;
                case 4:
                    shareToSina();
                    break;
                case 5:
                    shareToEmail();
                    break;
                default:
                    break;
                }
                
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                
            }
        })
        .create()
        .show();
    }
    private void createThumb() {
        // The image is decoded at a requested size of about 150x150 and saved. The result becomes
        // the WeiXin thumbData and the QQ image.
        Bitmap bm = ImageResizer.decodeSampledBitmapFromFile(mImagePath, 150, 150);
        HKCommonUtils.saveBitmap2file(bm, mThumbPath);
    }
    
private void shareToEmail() {
        
        
        String path = mImagePath;
        // Email skips the server upload and leaves mActon unchanged. SEND_MULTIPLE is used with a
        // list of Uris that may be empty.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.movement_mail_title));
        ArrayList<Uri> imageUris = new ArrayList<Uri>();  
        // A text-only entry has no image file to attach.
        if (HKCommonUtils.isFileExist(path)) {
            imageUris.add(Uri.fromFile(new File(path))); //加入图片的Uri  
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);  
        // The message/rfc822 type limits the chooser to apps that handle mail.
        intent.setType("message/rfc822");  
        startActivityForResult(Intent.createChooser(intent, this.getString(R.string.play_share_email_title)), 0);
        MobclickAgent.onEvent(this, "share_email", "play");
    }
    
    /**
     * Starts from the entry text, or "" when there is none. Only Weibo adds a line break and a
     * formatted suffix containing the url, for example "Hi" becomes "Hi\n" plus the suffix text
     * with the link. The WeiXin cases give the same plain text, and QQ and QQ zone get it through
     * default.
     */
    private String getShareContent(String url) {
        String result = getToServerDescription();
        switch (this.mActon) {
        case ACTION_SHARE_TO_WEIBO:
            result += "\n";
            result += String.format(this.getString(R.string.share_content_gender_weibo_suf), url);
            break;
        case ACTION_SHARE_TO_WEIXIN:
            result = this.getToServerDescription();
            break;
        case ACTION_SHARE_TO_WEIXINQUAN:
            result = this.getToServerDescription();
            break;
        default:
            break;
        }
        
        return result;
    }
    
    private String getToServerTitle() {
        return this.getString(R.string.share_to_server_title8);
    }
    private String getToServerDescription() {
        return (this.mContent == null) ? "" : this.mContent;
    }
    private String getToServerName() {
        return HKConfig.getUserName();
    }
    private String getToServerCategoryId() {
        // The category sent to the server is always "8".
        int id = 8;
        return String.valueOf(id);
    }
    private String getToServerWeek() {
        return String.valueOf(this.mWeek);
    }
    private String getToServerDay() {
        return String.valueOf(this.mDay);
    }
    private String getToServerSerialNum() {
        return HKConfig.getSerialNum();
    }
    private String getToServerShareFlag() {
        // Broadcast mode on sends "0", off sends "1".
        return (HKConfig.getBroadCastMode()) ? "0" : "1";
    }
    /**
     * Gives the label for the platform in mActon, so mActon must already be set. Any other value
     * gives the "other" label.
     */
    private String getToServerSource() {
        String result;
        switch (this.mActon) {
        case ACTION_SHARE_TO_WEIBO:
            result = this.getString(R.string.share_source_weibo);
            break;
        case ACTION_SHARE_TO_WEIXIN:
            result = this.getString(R.string.share_source_weixin);
            break;
        case ACTION_SHARE_TO_WEIXINQUAN:
            result = this.getString(R.string.share_source_weixinquan);
            break;
        case ACTION_SHARE_TO_QQ:
            result = this.getString(R.string.share_source_qq);
            break;
        case ACTION_SHARE_TO_QQZONE:
            result = this.getString(R.string.share_source_qqzone);
            break;
        default:
            result = this.getString(R.string.share_source_other);
            break;
        }
        return result;
    }
    /**
     * Returns null when no image file exists, and send2Server then sends no "image" part.
     */
    private File getToServerImageFile() {
        File result = null;
        if (HKCommonUtils.isFileExist(this.mImagePath)) {
            result = new File(this.mImagePath);
        }
        return result;
    }
    
    private void send2Server() {
        // Shown before the request starts. The mHandler server branch dismisses it.
        waitingDialogShow();
        String title = this.getToServerTitle();
        String desc = this.getToServerDescription();
        String name = this.getToServerName();
        String cID = this.getToServerCategoryId();
        String week = this.getToServerWeek();
        String day = this.getToServerDay();
        String sNum = this.getToServerSerialNum();
        String shared = this.getToServerShareFlag();
        String source = this.getToServerSource();
        File image = this.getToServerImageFile();
        
        // Empty values are left out instead of being sent blank. For example, a null mContent
        // gives desc "", so no "description" key is sent.
        Map<String, String> paramsString = new HashMap<String, String>();
        if (!TextUtils.isEmpty(title)) paramsString.put("title", title);
        if (!TextUtils.isEmpty(desc))  paramsString.put("description", desc);
        if (!TextUtils.isEmpty(name))  paramsString.put("name", name);
        if (!TextUtils.isEmpty(cID))  paramsString.put("categoryId", cID);
        if (!TextUtils.isEmpty(week))  paramsString.put("week", week);
        if (!TextUtils.isEmpty(day))  paramsString.put("day", day);
        if (!TextUtils.isEmpty(sNum))  paramsString.put("serialNum", sNum);
        if (!TextUtils.isEmpty(shared))  paramsString.put("shared", shared);
        if (!TextUtils.isEmpty(source))  paramsString.put("source", source);
        
        Map<String, File> paramsFile = new HashMap<String, File>();
        if (image != null)  paramsFile.put("image", image);
        
        // The callbacks only post messages, and all UI work waits for mHandler. A server error is
        // reported as TIME_OUT, and the completed response body travels as msg.obj to become the
        // share URL.
        HKAsyncHttpRunner.postFile("http://203.0.113.10/share/receive.php", paramsString, paramsFile, new HKHttpRequestListener() {
            @Override
            public void onIOException(IOException e) {
                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_SERVER);
                msg.arg1 = HANDLE_SERVER_IO_ERR;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(HKHttpException e) {
                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_SERVER);
                msg.arg1 = HANDLE_SERVER_TIME_OUT;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onComplete(String response) {
                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_SERVER);
                msg.arg1 = HANDLE_SERVER_DONE;
                msg.obj = response;
                mHandler.sendMessage(msg);
            }
        });
        
    }
    
    
    private void checkToSina() {
        HKWeiboOauth2AccessToken accessToken = HKAccessTokenKeeper.readAccessToken();
        // A valid stored session sends at once. Otherwise the SSO login runs and its onComplete
        // sends.
        if (accessToken.isSessionValid()) {
            mWeiboAccessToken = accessToken;
            sendToSina(mUrl);
        } else {
            loginSina();
        }
    }
    
    private void loginSina() {
        // mContext is this activity, so the cast holds.
        mWeiboSsoHandler = new HKWeiboSsoHandler((Activity) mContext, mWeibo);
        mWeiboSsoHandler.authorize(new HKWeiboAuthListener() {
            
            @Override
            public void onWeiboException(HKWeiboException e) {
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
                // A token built from the returned bundle is stored only when valid, but sendToSina
                // is called either way.
                String token = values.getString("access_token");
                String expires_in = values.getString("expires_in");
                mWeiboAccessToken = new HKWeiboOauth2AccessToken(token, expires_in);
                if (mWeiboAccessToken.isSessionValid()) {
                    HKAccessTokenKeeper.keepAccessToken(mWeiboAccessToken);
                }
                sendToSina(mUrl);
                
            }
            
            @Override
            public void onCancel() {
                HKLog.error(TAG, "bind sina failed, auth cancel exception");
                Toast.makeText(mContext, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    private void sendToSina(String url) {
        HKLog.trace(TAG, "share image to sina, path: " + this.mImagePath);
        // The API object uses whatever token checkToSina or loginSina left in mWeiboAccessToken.
        HKWeiboStatusesAPI status = new HKWeiboStatusesAPI(mWeiboAccessToken);
        HKWeiboRequestListener listener = new HKWeiboRequestListener() {
            
            @Override
            public void onIOException(IOException e) {
                HKLog.error(TAG, "share to sina failed, io exception");
                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_WEIBO);
                msg.arg1 = HANDLE_WEIBO_IO_ERR;
                mHandler.sendMessage(msg);
            }
            
            @Override
            public void onError(HKWeiboException e) {
                HKLog.error(TAG, "share to sina failed, weibo exception");
                // String.valueOf turns a null message into "null", which matches neither test
                // below and so counts as REPEAT.
                String err = String.valueOf(e.getMessage());
                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_WEIBO);
                // Cases are classed by substring, in order. Text containing "ConnectException"
                // gives CONNECT even if it also contains "auth", and any other text falls through
                // to REPEAT.
                if (err.contains("ConnectException")) {
                    msg.arg1 = HANDLE_WEIBO_CONNECT_EXCEPT;
                } else if (err.contains("auth")) {
                    msg.arg1 = HANDLE_WEIBO_AUTH_EXCEPT;
                } else {
                    msg.arg1 = HANDLE_WEIBO_REPEAT_EXCEPT;
                }
                mHandler.sendMessage(msg);
            }
            
            @Override
            public void onComplete(String response) {
                HKLog.trace(TAG, "share to sina compolete");
                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_WEIBO);
                msg.arg1 = HANDLE_WEIBO_SEND_COMPOLETE;
                mHandler.sendMessage(msg);
            }
        };
        
        // A non-empty image path uploads the picture with the text. Otherwise only a text status
        // is posted.
        if (this.mImagePath != null && !this.mImagePath.isEmpty()) {
            status.upload(this.getShareContent(url), this.mImagePath, 
            "0", "0", listener);
        } else {
            status.update(this.getShareContent(url), "0", "0", listener);
        }
        
        // The follow request is sent after the share call when the config flag is set. Its result
        // is not observed.
        if (HKConfig.getWeiBoFoucs()) {
            //fouce sina
            status.focusWeiBo("YOUR_WEIBO_FOLLOW_UID");
        }
    }
    
    private boolean isWeiXinInstall () {
        return (mWXApi == null) ? false : mWXApi.isWXAppInstalled();
    }
    
    private int getWeiXinSdkVersion () {
        // Gives -1 without an API object, which is below WX_TIMELINE_SUPPORTED_VERSION and so
        // fails the timeline check.
        return (mWXApi == null) ? -1 : mWXApi.getWXAppSupportAPI();
    }
    
    private String buildTransaction(String type) {
        // The result is the type followed by the current millisecond count, or the count alone for
        // a null type.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    private int checkToWeiXin(boolean isQuan) {
        int ret = -1;
        // The dialog is dismissed here because the WeiXin result comes back later, through a
        // broadcast.
        waitingDialogDismiss();
        // Checks run in order: app installed, then thumbnail present, then timeline support (only
        // for isQuan). The first failure toasts and returns -1.
        if (!isWeiXinInstall()) {
            HKLog.error(TAG, "weixin is not installed");
            Toast.makeText(mContext, R.string.errcode_wx_not_installed, Toast.LENGTH_SHORT).show();
        } else if (!HKCommonUtils.isFileExist(mThumbPath)) {
            HKLog.error(TAG, "thumbPath path is empty");
            Toast.makeText(mContext, R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
        } else if (isQuan && (this.getWeiXinSdkVersion() < WX_TIMELINE_SUPPORTED_VERSION)) {
            HKLog.error(TAG, "this wx version is not support timeline");
            Toast.makeText(mContext, R.string.wx_not_support_timeline, Toast.LENGTH_SHORT).show();
        } else {
            SendMessageToWX.Req wxReq = buildWeixinMsg(mUrl, isQuan);
            // The sendReq result is only logged, and 0 is returned once the request is handed off.
            boolean wxRsp = mWXApi.sendReq(wxReq);
            HKLog.trace(TAG, "start to weixin " + wxRsp);
            ret = 0;
        }
        return ret;
    }
    
    private SendMessageToWX.Req buildWeixinMsg (String url,boolean isTimeline) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = this.getToServerTitle();
        msg.description = this.getShareContent(url);
        // The caller has confirmed that the thumbnail file exists before this decode. The bitmap
        // is recycled after its bytes are taken.
        Bitmap thumbBmp = BitmapFactory.decodeFile(mThumbPath);
        msg.thumbData = HKCommonUtils.bmpToByteArray(thumbBmp, true);
        thumbBmp.recycle();
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The timeline scene posts to the friend circle, and the session scene sends to a chat.
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
                
        return req;
    }
    
    private int checkToQQ() {
        waitingDialogDismiss();
        Bundle params = new Bundle();
        params.putString("title", this.getToServerTitle());/*标题*/
        params.putString("targetUrl", mUrl);/*目标链接*/
        params.putString("summary", this.getShareContent(mUrl));/*摘要*/
        // The thumbnail is passed as a local file path, not a web address.
        params.putString("imageUrl", mThumbPath);/*小图*/
        params.putString("appName", this.getString(R.string.app_name));/*app标识*/
        params.putInt("req_type", 1);
        params.putInt("cflag", 0);
        mTencent.shareToQQ(this, params, qqShareListener);
        HKLog.trace(TAG, "start to qq ");
        // Always returns 0. The outcome arrives through qqShareListener.
        return 0;
    }
    
    private int checkToQQZone() {
        waitingDialogDismiss();
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", this.getToServerTitle());
        params.putString("summary", this.getShareContent(mUrl));
        params.putString("targetUrl", mUrl);
        // QQ zone takes its image as a list, holding just the one thumbnail path here.
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(mThumbPath);
        params.putStringArrayList("imageUrl", imageUrls);
        mTencent.shareToQzone(this, params, qqShareListener);
        HKLog.trace(TAG, "start to qzone ");
        return 0;
    }
    
    /**
     * Shared by QQ and QQ zone. Only a completed share closes the activity, while cancel and error
     * just toast.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            Toast.makeText(mContext, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onError(UiError e) {
            Toast.makeText(mContext, R.string.errcode_deny, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onComplete(Object response) {
            Toast.makeText(mContext, R.string.errcode_success, Toast.LENGTH_SHORT).show();
            finish();
        }
    };
    
    private void registerWeiXinReceiver() {
        // Unregistering first means a repeated call replaces the receiver instead of registering a
        // second one.
        unregisterWeiXinReceiver();
        mWeiXinReceiver = new WeiXinReceiver();
        IntentFilter filter  = new IntentFilter();
        filter.addAction(WeiXinReceiver.HK_WX_RSP);
        this.registerReceiver(mWeiXinReceiver, filter);
    }
    
    private void unregisterWeiXinReceiver() {
        if (mWeiXinReceiver != null) {
            this.unregisterReceiver(mWeiXinReceiver);
            mWeiXinReceiver = null;
        }
    }
    
    public class WeiXinReceiver extends BroadcastReceiver {
        /**
         * Action of the broadcast that carries a WeiXin result in the "key_err_code" extra.
         */
        public static final String HK_WX_RSP = "com.dalvotro.com.wx.rsp";
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.compareTo(HK_WX_RSP) == 0) {
                        // A missing extra defaults to -5, which shows the unsupported toast.
                        int errCode = intent.getIntExtra("key_err_code", -5);
                        Message msg = mHandler.obtainMessage(HKShowGraphicActivity.HANDLE_MSG_WHAT_WEIXIN);
                        msg.arg1 = errCodeConvert(errCode);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
        
        // maps the WeiXin SDK error code to the handler's result code
        private int errCodeConvert(int errCode) {
            // Codes outside 0 to -5 also become UNSUPPORT. For example, 3 falls through the switch
            // and -5 is returned.
            int result = HANDLE_WEIXIN_ERR_UNSUPPORT;
            switch (errCode) {
                case 0 :
                    result = HKShowGraphicActivity.HANDLE_WEIXIN_ERR_OK;
                    break;
                case -1 :
                    result = HKShowGraphicActivity.HANDLE_WEIXIN_ERR_COMM;
                    break;
                case -2 :
                    result = HKShowGraphicActivity.HANDLE_WEIXIN_ERR_USER_CANCEL;
                    break;
                case -3 :
                    result = HKShowGraphicActivity.HANDLE_WEIXIN_ERR_SENT_FAILED;
                    break;
                case -4 :
                    result = HKShowGraphicActivity.HANDLE_WEIXIN_ERR_AUTH_DENIED;
                    break;
                case -5 :
                    result = HKShowGraphicActivity.HANDLE_WEIXIN_ERR_UNSUPPORT;
                    break;
            }
            return result;
        }
    }
    
}
