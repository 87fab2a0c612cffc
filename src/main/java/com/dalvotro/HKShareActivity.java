/*
 * Lets the user edit a text, optionally add a second photo from the camera or gallery, and share a
 * prepared image, audio clip and thumbnail to Weibo, WeiXin chat or timeline, QQ or Qzone. The
 * send button first posts the non-empty fields and the existing files as one multipart request to
 * the app's server, and the server's reply body is taken as the page URL that the chosen platform
 * then shares. The server upload, the Weibo upload and the WeiXin response broadcast each report
 * back as a Message on mHandler. The handler dismisses the waiting dialog, shows a toast and, on
 * success, finishes the activity. QQ and Qzone results, and Weibo single sign-on results, come
 * back through onActivityResult instead, and onDestroy deletes the passed-in files and the
 * temporary photo.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKAccessTokenKeeper;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.imgwork.ImageResizer;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpRequestListener;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HKShareActivity extends Activity
{
    /**
     * Values of the key_action extra, kept in mActon. They choose the target platform, the default
     * text, the source field and the share path in every switch below.
     */
    public static final int ACTION_SHARE_TO_WEIBO = 0x00;
    public static final int ACTION_SHARE_TO_WEIXIN = 0x01;
    public static final int ACTION_SHARE_TO_WEIXINQUAN = 0x02;
    public static final int ACTION_SHARE_TO_QQ = 0x03;
    public static final int ACTION_SHARE_TO_QQZONE = 0x04;

    /**
     * Values of the key_type extra, kept in mType. Each maps to a server title, a category id and
     * a default text.
     */
    public static final int TYPE_SHARE_FETAL = 0x00;
    public static final int TYPE_SHARE_BABY = 0x01;
    public static final int TYPE_SHARE_MAMA = 0x02;
    public static final int TYPE_SHARE_GENDER = 0x03;
    public static final int TYPE_SHARE_MOVEMENT = 0x04;

    /**
     * Request codes for the camera and gallery pickers. onActivityResult treats both alike and
     * tells the results apart only by whether they carry a content URI.
     */
    public static final int ACTIVITY_REQ_CODE_TAKE_PHOTO = 0x64;
    public static final int ACTIVITY_REQ_CODE_PICK_PHOTO = 0x65;

    /**
     * Lowest value of getWXAppSupportAPI() for which a timeline share is attempted; it is compared
     * only for timeline shares.
     */
    private static final int WX_TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private static String TAG = "HKShareActivity";

    /**
     * Handler message codes: what names the source and arg1 the outcome. The arg1 constants of
     * different sources reuse the same numbers and are only read under their own what.
     */
    private static final int HANDLE_MSG_WHAT_SERVER = 0x00;
    private static final int HANDLE_SERVER_IO_ERR = 0x00;
    private static final int HANDLE_SERVER_TIME_OUT = 0x01;
    private static final int HANDLE_SERVER_DONE = 0x02;

    private static final int HANDLE_MSG_WHAT_WEIBO = 0x01;
    private static final int HANDLE_WEIBO_IO_ERR = 0x00;
    private static final int HANDLE_WEIBO_CONNECT_EXCEPT = 0x01;
    private static final int HANDLE_WEIBO_AUTH_EXCEPT = 0x02;
    private static final int HANDLE_WEIBO_REPEAT_EXCEPT = 0x03;
    private static final int HANDLE_WEIBO_SEND_COMPOLETE = 0x04;

    private static final int HANDLE_MSG_WHAT_WEIXIN = 0x02;
    /**
     * Negative values, one per WeiXin result code that WeiXinReceiver delivers.
     */
    private static final int HANDLE_WEIXIN_ERR_OK = 0x00;
    private static final int HANDLE_WEIXIN_ERR_COMM = -1;
    private static final int HANDLE_WEIXIN_ERR_USER_CANCEL = -2;
    private static final int HANDLE_WEIXIN_ERR_SENT_FAILED = -3;
    private static final int HANDLE_WEIXIN_ERR_AUTH_DENIED = -4;
    private static final int HANDLE_WEIXIN_ERR_UNSUPPORT = -5;

    private Button mBackBtn;
    private Button mShareBtn;
    private EditText mEditText;
    private ImageView mImageView;
    private ImageView mImageView2;
    private CheckBox mCheckBox;
    /**
     * At most one waiting dialog exists at a time; waitingDialogShow replaces it and
     * waitingDialogDismiss clears it.
     */
    private ProgressDialog mWaitingDialog;

    private IWXAPI mWXApi;
    private HKWeibo mWeibo;
    private HKWeiboSsoHandler mWeiboSsoHandler;
    /**
     * Replaced by a freshly read token in checkToSina and by the token from a completed login.
     * sendToSina builds its API object from it.
     */
    private HKWeiboOauth2AccessToken mWeiboAccessToken;

    private Context mContext;
    /**
     * File URI of the shared image, used only to open it in a viewer; it stays null when key_img
     * is empty.
     */
    private Uri mImageUri;

    /**
     * Stays -1 when the extra is missing, which matches no action: the default text is empty and
     * the source falls back to share_source_other.
     */
    private int mActon;
    private int mType;
    private int mWeek;
    private int mDay;
    /**
     * Target side in pixels for decoding both preview thumbnails, computed in onCreate.
     */
    private int mImageSize;
    private String mImagePath;
    /**
     * Temporary file holding the user's own photo as JPEG; it is uploaded as image2 only when the
     * file exists.
     */
    private String mImagePath2;
    private String mAudioPath;
    /**
     * Page URL returned by the server, used as the link by every platform share.
     */
    private String mUrl;
    /**
     * Small image attached to WeiXin, QQ and Qzone shares; a WeiXin share is refused when this
     * file does not exist.
     */
    private String mThumbPath;
    private boolean mIsFetalAdult;

    private WeiXinReceiver mWeiXinReceiver;
    private Tencent mTencent;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity. Listeners post here, so toasts, the dialog and finish() run on that thread
     * whatever thread calls the listener.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case HANDLE_MSG_WHAT_SERVER:
                // An I/O failure and an HTTP error (posted as HANDLE_SERVER_TIME_OUT) show the
                // same message and leave the activity open so the user can press send again.
                if (msg.arg1 == HANDLE_SERVER_IO_ERR)
                {
                    Toast.makeText(mContext, R.string.share_server_failed, Toast.LENGTH_SHORT).show();
                    waitingDialogDismiss();
                }
                else if (msg.arg1 == HANDLE_SERVER_TIME_OUT)
                {
                    Toast.makeText(mContext, R.string.share_server_failed, Toast.LENGTH_SHORT).show();
                    waitingDialogDismiss();
                }
                else if (msg.arg1 == HANDLE_SERVER_DONE)
                {
                    // The whole response body is taken as the share URL, and an empty body counts
                    // as a failure. On success the dialog stays up until the platform step or its
                    // result message dismisses it.
                    String url = (String) msg.obj;
                    if (TextUtils.isEmpty(url))
                    {
                        Toast.makeText(mContext, R.string.share_server_failed, Toast.LENGTH_SHORT).show();
                        waitingDialogDismiss();
                    }
                    else
                    {
                        doSend2ServerDone(url);
                    }
                }

                break;

            case HANDLE_MSG_WHAT_WEIBO:
                // Every Weibo outcome ends the wait. Only a completed upload closes the activity;
                // the error cases keep it open for another try.
                waitingDialogDismiss();
                if (msg.arg1 == HANDLE_WEIBO_SEND_COMPOLETE)
                {
                    Toast.makeText(mContext, R.string.share_success, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (msg.arg1 == HANDLE_WEIBO_AUTH_EXCEPT)
                {
                    Toast.makeText(mContext, R.string.sina_err_login_failed, Toast.LENGTH_SHORT).show();
                }
                else if (msg.arg1 == HANDLE_WEIBO_CONNECT_EXCEPT)
                {
                    Toast.makeText(mContext, R.string.sina_err_connect_failed, Toast.LENGTH_SHORT).show();
                }
                else if (msg.arg1 == HANDLE_WEIBO_REPEAT_EXCEPT)
                {
                    Toast.makeText(mContext, R.string.sina_err_repeat_failed, Toast.LENGTH_SHORT).show();
                }
                break;

            case HANDLE_MSG_WHAT_WEIXIN:
                // Success, general, send-failed, denied and unsupported results all close the
                // activity after the toast; only a user cancel keeps it open.
                waitingDialogDismiss();
                if (msg.arg1 == HANDLE_WEIXIN_ERR_OK)
                {
                    Toast.makeText(mContext, R.string.share_success, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (msg.arg1 == HANDLE_WEIXIN_ERR_COMM)
                {
                    Toast.makeText(mContext, R.string.errcode_comm, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (msg.arg1 == HANDLE_WEIXIN_ERR_USER_CANCEL)
                {
                    Toast.makeText(mContext, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
                }
                else if (msg.arg1 == HANDLE_WEIXIN_ERR_SENT_FAILED)
                {
                    Toast.makeText(mContext, R.string.errcode_wx_failed, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (msg.arg1 == HANDLE_WEIXIN_ERR_AUTH_DENIED)
                {
                    Toast.makeText(mContext, R.string.errcode_deny, Toast.LENGTH_SHORT).show();
                    finish();
                }
                else if (msg.arg1 == HANDLE_WEIXIN_ERR_UNSUPPORT)
                {
                    Toast.makeText(mContext, R.string.errcode_unsupport, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            default:
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.share_layout);
        mContext = this;

        // initialize
        Intent intent = getIntent();
        // Missing extras leave action and type at -1, week and day at 0, the paths null and the
        // adult flag false.
        mActon = intent.getIntExtra("key_action", -1);
        mType = intent.getIntExtra("key_type", -1);
        mWeek = intent.getIntExtra("key_week", 0);
        mDay = intent.getIntExtra("key_day", 0);
        mImagePath = intent.getStringExtra("key_img");
        mAudioPath = intent.getStringExtra("key_audio");
        mThumbPath = intent.getStringExtra("key_thumb");
        mIsFetalAdult = intent.getBooleanExtra("key_adult", false);

        // The URI is only needed by viewImage, so it is built only when a shared image path was
        // given.
        if (!TextUtils.isEmpty(mImagePath))
        {
            File imageFile = new File(mImagePath);
            mImageUri = Uri.fromFile(imageFile);
        }
        // A leftover temporary photo from an earlier run is removed here. Otherwise
        // getToServerImage2File would upload it even though the user picked no new photo.
        mImagePath2 = HKCommonUtils.getExternalStoragePath() + File.separator + "_temp~.png";
        HKCommonUtils.deleteFile(mImagePath2);

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Two previews and three 20dp gaps share the screen width. On a 1080-pixel screen where
        // 20dp converts to 60 pixels, this gives (1080 - 60 * 3) / 2 = 450.
        mImageSize = (width - HKCommonUtils.dip2px(mContext, 20.0f) * 3) / 2;

        // initUI must run after the extras and mImageSize are set, because it reads them for the
        // default text, the first preview and the check box.
        initUI();

        // share platforms
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        mWeibo = HKWeibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.sina.com.cn");
        // The stored Weibo token is read here, but checkToSina reads it again before each share.
        mWeiboAccessToken = HKAccessTokenKeeper.readAccessToken();
        mWXApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID", false);
        mWXApi.registerApp("YOUR_WEIXIN_APP_ID");

        // receiver
        registerWeiXinReceiver();
    }

    /**
     * Decodes the file scaled toward mImageSize and cuts out the largest centred square. For an
     * 800x600 bitmap, w = 600, x = (800 - 600) / 2 = 100 and y = 0; for 600x800, x = 0 and y =
     * 100. It returns null when the path is empty or decoding fails, which clears the ImageView
     * that receives it.
     */
    private Bitmap getInterceptImage(String path)
    {
        Bitmap result = null;
        if (TextUtils.isEmpty(path))
        {
            return result;
        }

        Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(path, mImageSize, mImageSize);

        if (bmp == null)
        {
            return result;
        }

        int height = bmp.getHeight();
        int width = bmp.getWidth();
        int x = 0, y = 0;
        int w = Math.min(height, width);

        if (width >= height)
        {
            x = (width - height) / 2;
            y = 0;
        }
        else
        {
            x = 0;
            y = (height - width) / 2;
        }

        result = Bitmap.createBitmap(bmp, x, y, w, w);
        return result;
    }

    private void interception()
    {
        mImageView = (ImageView) this.findViewById(R.id.share_image);

        Bitmap bp = BitmapFactory.decodeFile(mImagePath);

        int height = bp.getHeight();
        int width = bp.getWidth();
        int x = 0, y = 0;
        int w = 0;

        if (width >= height)
        {
            x = (width - height) / 2;
            y = 0;
            w = height;
        }
        else
        {
            x = 0;
            y = (height - width) / 2;
            w = width;
        }

        Bitmap b = Bitmap.createBitmap(bp, x, y, w, w);
        mImageView.setImageBitmap(b);
    }

    /**
     * Wires up the screen. Tapping the shared image opens it in a viewer, tapping the second image
     * offers camera or gallery, and the send button starts the server upload.
     */
    private void initUI()
    {
        // send button
        mShareBtn = (Button) findViewById(R.id.share_send);
        mShareBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                send2Server();
            }
        });

        // cancel button
        mBackBtn = (Button) findViewById(R.id.share_back);
        mBackBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // description
        mEditText = (EditText) findViewById(R.id.share_content);
        // The default text depends on action and type. Whatever the user leaves here is sent as
        // the description and reused in the platform text.
        mEditText.setText(getDefaultContent());

        // share image
        mImageView = (ImageView) findViewById(R.id.share_image);
        mImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                viewImage();
            }
        });
        mImageView.setImageBitmap(getInterceptImage(mImagePath));

        // user image
        mImageView2 = (ImageView) findViewById(R.id.share_image2);
        mImageView2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectImage();
            }
        });

        // focus button
        mCheckBox = (CheckBox) findViewById(R.id.share_foucs);
        // The follow check box is shown only for Weibo. Its state is stored through HKConfig and
        // read by sendToSina after the upload has been started.
        if (mActon == ACTION_SHARE_TO_WEIBO)
        {
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean flag)
                {
                    HKConfig.setWeiBoFoucs(flag);
                }
            });
        }
        else
        {
            mCheckBox.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Analytics and HKARAbnormalUtil are started here and stopped in onPause, so they run only
        // while the activity is in the foreground.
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

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The receiver is removed first. The input files and the temporary photo are then deleted
        // whatever the share outcome was.
        unregisterWeiXinReceiver();
        deleteShareFile();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        // Back closes the activity directly and returns false; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            this.finish();
            result = false;
        }
        else
        {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Deletes the three input files passed in by the caller as well as the temporary photo, so the
     * activity takes over the input files and they are gone after it closes.
     */
    private void deleteShareFile()
    {
        HKCommonUtils.deleteFile(mAudioPath);
        HKCommonUtils.deleteFile(mImagePath);
        HKCommonUtils.deleteFile(mThumbPath);
        HKCommonUtils.deleteFile(mImagePath2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Besides the Tencent branch below, camera and gallery results become the temporary photo.
        // Any other successful result with data goes to the Weibo single sign-on handler.
        super.onActivityResult(requestCode, resultCode, data);

        // 10104: result of a Tencent (QQ / Qzone) share request
        if (requestCode == 10104)
        {
            if (resultCode == RESULT_OK)
            {
                Tencent.handleResultData(data, qqShareListener);
            }
        }
        else
        {
            if (resultCode == RESULT_OK && data != null)
            {
                // Either request code is handled by what the result contains: a content URI, or a
                // bitmap in the extras.
                if (requestCode == ACTIVITY_REQ_CODE_TAKE_PHOTO
                        || requestCode == ACTIVITY_REQ_CODE_PICK_PHOTO)
                {
                    String imgPath = null;
                    Uri originalUri = data.getData();
                    if (originalUri != null)
                    {
                        // resolve the file path of the chosen image
                        Cursor cursor = this.getContentResolver().query(originalUri, null, null, null, null);
                        // The file path is read from the _data column. A provider that lacks that
                        // column or returns no row leaves imgPath empty, and the unsupported
                        // message is shown.
                        if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("_data") >= 0)
                        {
                            imgPath = cursor.getString(cursor.getColumnIndex("_data"));
                        }
                        if (cursor != null)
                        {
                            cursor.close();
                        }

                        if (TextUtils.isEmpty(imgPath))
                        {
                            Toast.makeText(mContext, getString(R.string.errcode_unsupport), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        else
                        {
                            // The picked photo is turned upright from its EXIF orientation and
                            // recompressed as JPEG at quality 30 before being written to
                            // mImagePath2.
                            Bitmap bmp = ImageResizer.decodeSampledBitmapFromFile(imgPath, 0, 0);
                            int orientation = HKCommonUtils.getExifOrientation(imgPath);
                            bmp = HKCommonUtils.rotateBitmap(bmp, orientation);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bmp.compress(Bitmap.CompressFormat.JPEG, 30, baos);

                            byte[] b = baos.toByteArray();
                            try
                            {
                                if (baos != null)
                                {
                                    baos.close();
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            // The old temporary photo is removed before the new bytes are written.
                            // The preview is then decoded from the saved file, so it shows exactly
                            // what will be uploaded.
                            HKCommonUtils.deleteFile(mImagePath2);
                            HKCommonUtils.saveStream2File(b, mImagePath2);
                            mImageView2.setImageBitmap(getInterceptImage(mImagePath2));
                        }
                    }
                    else
                    {
                        Bundle extra = data.getExtras();

                        if (extra != null)
                        {
                            // A camera started without an output URI returns only a small bitmap
                            // under the data extra. It is compressed the same way as a picked
                            // photo but is not rotated.
                            Bitmap camerabmp = (Bitmap) extra.get("data");

                            if (camerabmp != null)
                            {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                camerabmp.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                                byte[] b = baos.toByteArray();
                                try
                                {
                                    if (baos != null)
                                    {
                                        baos.close();
                                    }
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }

                                HKCommonUtils.deleteFile(mImagePath2);
                                HKCommonUtils.saveStream2File(b, mImagePath2);
                                mImageView2.setImageBitmap(getInterceptImage(mImagePath2));
                            }
                        }
                    }
                }
                else
                {
                    // Any other request code is taken as the Weibo single sign-on result. The
                    // handler exists only after loginSina has run, hence the null check.
                    waitingDialogDismiss();
                    if (mWeiboSsoHandler != null)
                    {
                        mWeiboSsoHandler.authorizeCallBack(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    /**
     * Dismisses any current dialog first, so only one is ever shown. It cannot be cancelled by
     * back or an outside touch, so it stays until a result path calls waitingDialogDismiss.
     */
    private void waitingDialogShow()
    {
        waitingDialogDismiss();
        mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setMessage(this.getString(R.string.global_doing));
        mWaitingDialog.setIndeterminate(true);
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitingDialog.show();
    }

    /**
     * Can be called when no dialog exists. The field is cleared, so a later call does nothing.
     */
    private void waitingDialogDismiss()
    {
        if (mWaitingDialog != null)
        {
            if (mWaitingDialog.isShowing())
            {
                mWaitingDialog.dismiss();
            }
            mWaitingDialog = null;
        }
    }

    /**
     * Stores the server URL and branches to the chosen platform. Only checkToWeiXin can return
     * non-zero, when WeiXin is missing, the thumbnail file is missing or the timeline is
     * unsupported; the activity then closes after the toast. Weibo, QQ and Qzone leave result at 0
     * and report later through their own callbacks.
     */
    private void doSend2ServerDone(String url)
    {
        if (!TextUtils.isEmpty(url))
        {
            mUrl = url;
            int result = 0;

            if (mActon == ACTION_SHARE_TO_WEIBO)
            {
                checkToSina();
            }
            else if (mActon == ACTION_SHARE_TO_WEIXIN)
            {
                result = checkToWeiXin(false);
            }
            else if (mActon == ACTION_SHARE_TO_WEIXINQUAN)
            {
                result = checkToWeiXin(true);
            }
            else if (mActon == ACTION_SHARE_TO_QQ)
            {
                result = checkToQQ();
            }
            else if (mActon == ACTION_SHARE_TO_QQZONE)
            {
                result = checkToQQZone();
            }

            if (result != 0)
            {
                finish();
            }
        }
    }

    private void viewImage()
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(mImageUri, "image/*");
            startActivity(intent);
        }
        catch (Exception e)
        {
            Toast.makeText(mContext, R.string.global_no_such_activity, Toast.LENGTH_SHORT).show();
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * The action given to the constructor is the same string as MediaStore.ACTION_IMAGE_CAPTURE,
     * which is set next. Any exception while starting the camera shows a toast.
     */
    private void takePhoto()
    {
        try
        {
            Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
            getImageByCamera.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            this.startActivityForResult(getImageByCamera, ACTIVITY_REQ_CODE_TAKE_PHOTO);
        }
        catch (Exception e)
        {
            Toast.makeText(mContext, R.string.global_no_such_activity, Toast.LENGTH_SHORT).show();
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * Unlike takePhoto, this catches only ActivityNotFoundException.
     */
    private void pickPhoto()
    {
        try
        {
            Intent getImage = new Intent();
            getImage.setType("image/*");
            getImage.setAction(Intent.ACTION_GET_CONTENT);
            this.startActivityForResult(getImage, ACTIVITY_REQ_CODE_PICK_PHOTO);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(mContext, R.string.global_no_such_activity, Toast.LENGTH_SHORT).show();
            HKLog.printExceptionStackTrace(e);
        }
    }

    /**
     * Item 0 of share_item_photo starts the camera and item 1 the gallery, so the order of the
     * array must match these cases.
     */
    private void selectImage()
    {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext).setItems(R.array.share_item_photo,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case 0:

                            takePhoto();
                            break;

                        case 1:
                            pickPhoto();
                            break;
                        }
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Weibo and the other four actions use the same texts, except for a non-adult fetal share.
     * That share gets share_content_fetal filled with mWeek, and WeiXin, timeline, QQ and Qzone
     * also append share_content_fetal_wx_suf. An unknown action or type yields an empty text.
     */
    private String getDefaultContent()
    {
        String result = "";

        switch (mActon)
        {
        case ACTION_SHARE_TO_WEIBO:
            if (mType == TYPE_SHARE_FETAL)
            {
                if (mIsFetalAdult)
                {
                    result = getString(R.string.share_content_fetal_adult);
                }
                else
                {
                    // mWeek is passed as an int argument into the format string, so week 12 fills
                    // the placeholder with 12.
                    result = String.format(getString(R.string.share_content_fetal), mWeek);
                }
            }
            else if (mType == TYPE_SHARE_BABY)
            {
                result = getString(R.string.share_content_baby);
            }
            else if (mType == TYPE_SHARE_MAMA)
            {
                result = getString(R.string.share_content_mama);
            }
            else if (mType == TYPE_SHARE_GENDER)
            {
                result = getString(R.string.share_content_gender);
            }
            else if (mType == TYPE_SHARE_MOVEMENT)
            {
                result = getString(R.string.share_content_movement);
            }
            break;

        case ACTION_SHARE_TO_WEIXIN:
        case ACTION_SHARE_TO_WEIXINQUAN:
        case ACTION_SHARE_TO_QQ:
        case ACTION_SHARE_TO_QQZONE:
            if (mType == TYPE_SHARE_FETAL)
            {
                if (mIsFetalAdult)
                {
                    result = getString(R.string.share_content_fetal_adult);
                }
                else
                {
                    result = String.format(getString(R.string.share_content_fetal), mWeek)
                            + getString(R.string.share_content_fetal_wx_suf);
                }
            }
            else if (mType == TYPE_SHARE_BABY)
            {
                result = getString(R.string.share_content_baby);
            }
            else if (mType == TYPE_SHARE_MAMA)
            {
                result = getString(R.string.share_content_mama);
            }
            else if (mType == TYPE_SHARE_GENDER)
            {
                result = getString(R.string.share_content_gender);
            }
            else if (mType == TYPE_SHARE_MOVEMENT)
            {
                result = getString(R.string.share_content_movement);
            }
            break;

        default:
            break;
        }

        return result;
    }

    /**
     * Builds the text that goes with the link. For Weibo it is the edited description, a newline
     * and a suffix formatted with the URL: share_content_gender_weibo_suf for gender and movement
     * shares, share_content_fetal_weibo_suf for all other types. WeiXin, timeline, QQ and Qzone
     * get the description alone, because their requests carry the URL in a separate field.
     */
    private String getShareContent(String url)
    {
        String result = getToServerDescription();

        switch (mActon)
        {
        case ACTION_SHARE_TO_WEIBO:
            result += "\n";
            if (mType == TYPE_SHARE_GENDER || mType == TYPE_SHARE_MOVEMENT)
            {
                result += String.format(getString(R.string.share_content_gender_weibo_suf), url);
            }
            else
            {
                result += String.format(getString(R.string.share_content_fetal_weibo_suf), url);
            }
            break;

        case ACTION_SHARE_TO_WEIXIN:
            result = getToServerDescription();
            break;

        case ACTION_SHARE_TO_WEIXINQUAN:
            result = getToServerDescription();
            break;

        case ACTION_SHARE_TO_QQ:
            break;

        case ACTION_SHARE_TO_QQZONE:
            break;

        default:
            break;
        }

        return result;
    }

    /**
     * An unknown type gives an empty title, which send2Server then leaves out of the request.
     */
    private String getToServerTitle()
    {
        String result = "";

        switch (mType)
        {
        case TYPE_SHARE_FETAL:
            result = getString(R.string.share_to_server_title3);
            break;

        case TYPE_SHARE_BABY:
            result = getString(R.string.share_to_server_title4);
            break;

        case TYPE_SHARE_MAMA:
            result = getString(R.string.share_to_server_title5);
            break;

        case TYPE_SHARE_GENDER:
            result = getString(R.string.share_to_server_title6);
            break;

        case TYPE_SHARE_MOVEMENT:
            result = getString(R.string.share_to_server_title7);
            break;

        default:
            break;
        }

        return result;
    }

    private String getToServerDescription()
    {
        return mEditText.getText().toString();
    }

    private String getToServerName()
    {
        return HKConfig.getUserName();
    }

    /**
     * Category ids sent to the server are 3, 4, 5, 6 and 9 for the five types. An unknown type
     * sends 0, so this field is always present.
     */
    private String getToServerCategoryId()
    {
        int result = 0;
        switch (mType)
        {
        case TYPE_SHARE_FETAL:
            result = 3;
            break;

        case TYPE_SHARE_BABY:
            result = 4;
            break;

        case TYPE_SHARE_MAMA:
            result = 5;
            break;

        case TYPE_SHARE_GENDER:
            result = 6;
            break;

        case TYPE_SHARE_MOVEMENT:
            result = 9;
            break;

        default:
            break;
        }

        return String.valueOf(result);
    }

    /**
     * Always non-empty, so week and day are sent even when the extras were missing, as 0.
     */
    private String getToServerWeek()
    {
        return String.valueOf(mWeek);
    }

    private String getToServerDay()
    {
        return String.valueOf(mDay);
    }

    private String getToServerSerialNum()
    {
        return HKConfig.getSerialNum();
    }

    /**
     * Sends 0 when HKConfig reports broadcast mode and 1 otherwise.
     */
    private String getToServerShareFlag()
    {
        return HKConfig.getBroadCastMode() ? "0" : "1";
    }

    /**
     * Unknown actions fall back to share_source_other.
     */
    private String getToServerSource()
    {
        String result = "";
        switch (mActon)
        {
        case ACTION_SHARE_TO_WEIBO:
            result = getString(R.string.share_source_weibo);
            break;

        case ACTION_SHARE_TO_WEIXIN:
            result = getString(R.string.share_source_weixin);
            break;

        case ACTION_SHARE_TO_WEIXINQUAN:
            result = getString(R.string.share_source_weixinquan);
            break;

        case ACTION_SHARE_TO_QQ:
            result = getString(R.string.share_source_qq);
            break;

        case ACTION_SHARE_TO_QQZONE:
            result = getString(R.string.share_source_qqzone);
            break;

        default:
            result = getString(R.string.share_source_other);
            break;
        }

        return result;
    }

    /**
     * Null when the file is missing, which drops the field from the upload.
     */
    private File getToServerImageFile()
    {
        File result = null;
        if (HKCommonUtils.isFileExist(mImagePath))
        {
            result = new File(mImagePath);
        }
        return result;
    }

    private File getToServerImage2File()
    {
        File result = null;
        if (HKCommonUtils.isFileExist(mImagePath2))
        {
            result = new File(mImagePath2);
        }
        return result;
    }

    /**
     * Unlike the two image getters, this checks only that the path is non-empty, not that the file
     * exists.
     */
    private File getToServerAudioFile()
    {
        File result = null;
        if (!TextUtils.isEmpty(mAudioPath))
        {
            result = new File(mAudioPath);
        }
        return result;
    }

    /**
     * Shows the waiting dialog, collects the fields and files, and posts them together in one
     * multipart request. Empty string fields and null files are left out, so the server receives
     * only what is known. Each listener callback only posts a message to mHandler, and the reply
     * body in onComplete becomes the share URL.
     */
    private void send2Server()
    {
        waitingDialogShow();

        final String title = getToServerTitle();
        final String desc = getToServerDescription();
        final String name = getToServerName();
        final String cID = getToServerCategoryId();
        final String week = getToServerWeek();
        final String day = getToServerDay();
        final String sNum = getToServerSerialNum();
        final String shared = getToServerShareFlag();
        final String source = getToServerSource();
        final File image = getToServerImageFile();
        final File image2 = getToServerImage2File();
        final File audio = getToServerAudioFile();

        Map<String, String> paramsString = new HashMap<String, String>();
        if (!TextUtils.isEmpty(title))
        {
            paramsString.put("title", title);
        }
        if (!TextUtils.isEmpty(desc))
        {
            paramsString.put("description", desc);
        }
        if (!TextUtils.isEmpty(name))
        {
            paramsString.put("name", name);
        }
        if (!TextUtils.isEmpty(cID))
        {
            paramsString.put("categoryId", cID);
        }
        if (!TextUtils.isEmpty(week))
        {
            paramsString.put("week", week);
        }
        if (!TextUtils.isEmpty(day))
        {
            paramsString.put("day", day);
        }
        if (!TextUtils.isEmpty(sNum))
        {
            paramsString.put("serialNum", sNum);
        }
        if (!TextUtils.isEmpty(shared))
        {
            paramsString.put("shared", shared);
        }
        if (!TextUtils.isEmpty(source))
        {
            paramsString.put("source", source);
        }

        Map<String, File> paramsFile = new HashMap<String, File>();
        if (image != null)
        {
            paramsFile.put("image", image);
        }
        if (image2 != null)
        {
            paramsFile.put("image2", image2);
        }
        if (audio != null)
        {
            paramsFile.put("audio", audio);
        }
        HKAsyncHttpRunner.postFile("http://203.0.113.10/share/receive.php", paramsString, paramsFile,
                new HKHttpRequestListener()
                {
                    @Override
                    public void onIOException(IOException e)
                    {
                        // Posted rather than handled here, so the toast and the dialog are handled
                        // on mHandler's thread.
                        Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_SERVER);
                        msg.arg1 = HANDLE_SERVER_IO_ERR;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(HKHttpException e)
                    {
                        // Every HKHttpException is reported with the timeout code, and the handler
                        // shows the same message for it as for I/O errors.
                        Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_SERVER);
                        msg.arg1 = HANDLE_SERVER_TIME_OUT;
                        mHandler.sendMessage(msg);
                    }

                    @Override
                    public void onComplete(String response)
                    {
                        Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_SERVER);
                        msg.arg1 = HANDLE_SERVER_DONE;
                        msg.obj = response;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * The stored token is read again on each share. With a valid session the upload starts at
     * once; otherwise loginSina runs and uploads after authorisation. The waiting dialog is left
     * up until a result arrives.
     */
    private void checkToSina()
    {
        HKWeiboOauth2AccessToken accessToken = HKAccessTokenKeeper.readAccessToken();
        if (accessToken.isSessionValid())
        {
            mWeiboAccessToken = accessToken;
            sendToSina(mUrl);
        }
        else
        {
            loginSina();
        }

    }

    /**
     * The SSO handler is kept in a field because its result arrives later through
     * onActivityResult, which forwards it to authorizeCallBack. Errors and cancel only log and
     * show a toast.
     */
    private void loginSina()
    {
        mWeiboSsoHandler = new HKWeiboSsoHandler((Activity) mContext, mWeibo);
        mWeiboSsoHandler.authorize(new HKWeiboAuthListener()
        {
            @Override
            public void onWeiboException(HKWeiboException e)
            {
                HKLog.error(TAG, "bind sina failed, auth exception");
                Toast.makeText(mContext, R.string.sina_err_login_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(HKWeiboDialogError e)
            {
                HKLog.error(TAG, "bind sina failed, auth dialog exception");
                Toast.makeText(mContext, R.string.sina_err_login_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onComplete(Bundle values)
            {
                // The token is built from the access_token and expires_in values. Only a valid
                // token is stored for next time, and the upload is attempted in either case.
                String token = values.getString("access_token");
                String expires_in = values.getString("expires_in");
                mWeiboAccessToken = new HKWeiboOauth2AccessToken(token, expires_in);
                if (mWeiboAccessToken.isSessionValid())
                {
                    HKAccessTokenKeeper.keepAccessToken(mWeiboAccessToken);
                }
                sendToSina(mUrl);
            }

            @Override
            public void onCancel()
            {
                HKLog.error(TAG, "bind sina failed, auth cancel exception");
                Toast.makeText(mContext, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uploads the share text and the shared image as one Weibo status, using the current token.
     * The parameter is the server URL, used only inside the text, and the outcome is posted to
     * mHandler under HANDLE_MSG_WHAT_WEIBO.
     */
    private void sendToSina(String response)
    {
        HKLog.trace(TAG, "share image to sina, path: " + mImagePath);

        HKWeiboStatusesAPI status = new HKWeiboStatusesAPI(mWeiboAccessToken);

        status.upload(getShareContent(response), mImagePath, "0", "0", new HKWeiboRequestListener()
        {
            @Override
            public void onIOException(IOException e)
            {
                HKLog.error(TAG, "share to sina failed, io exception");

                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_WEIBO);
                msg.arg1 = HANDLE_WEIBO_IO_ERR;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(HKWeiboException e)
            {
                HKLog.error(TAG, "share to sina failed, weibo exception");

                // String.valueOf turns a null message into the text null, so the checks below
                // never see null. The message is matched by substring: ConnectException first,
                // then auth, and anything else is reported as a repeat error.
                String err = String.valueOf(e.getMessage());
                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_WEIBO);
                if (err.contains("ConnectException"))
                {
                    msg.arg1 = HANDLE_WEIBO_CONNECT_EXCEPT;
                }
                else if (err.contains("auth"))
                {
                    msg.arg1 = HANDLE_WEIBO_AUTH_EXCEPT;
                }
                else
                {
                    msg.arg1 = HANDLE_WEIBO_REPEAT_EXCEPT;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onComplete(String response)
            {
                HKLog.trace(TAG, "share to sina compolete");

                Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_WEIBO);
                msg.arg1 = HANDLE_WEIBO_SEND_COMPOLETE;
                mHandler.sendMessage(msg);
            }
        });

        // The follow request is issued right after the upload call, without waiting for its
        // result, and only when the user ticked the check box.
        if (HKConfig.getWeiBoFoucs())
        {
            status.focusWeiBo("YOUR_WEIBO_UID");
        }
    }

    /**
     * A null API object counts as not installed; for the version it gives -1, which is below the
     * timeline threshold.
     */
    private boolean isWeiXinInstall()
    {
        return mWXApi == null ? false : mWXApi.isWXAppInstalled();
    }

    private int getWeiXinSdkVersion()
    {
        return mWXApi == null ? -1 : mWXApi.getWXAppSupportAPI();
    }

    /**
     * Makes a request tag from the type followed by the current time in milliseconds, or from the
     * time alone when type is null. Successive requests therefore get different tags unless they
     * fall in the same millisecond.
     */
    private String buildTransaction(final String type)
    {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Checks run in order: app installed, thumbnail file present, then timeline support for
     * timeline shares only. Returns 0 once a request has been handed to WeiXin and -1 when a check
     * fails, and doSend2ServerDone finishes the activity on -1. The share result itself comes back
     * later through WeiXinReceiver.
     */
    private int checkToWeiXin(boolean isQuan)
    {
        int result = -1;
        waitingDialogDismiss();

        if (!isWeiXinInstall())
        {
            HKLog.error(TAG, "weixin is not installed");
            Toast.makeText(mContext, R.string.errcode_wx_not_installed, Toast.LENGTH_SHORT).show();
        }
        else if (!HKCommonUtils.isFileExist(mThumbPath))
        {
            HKLog.error(TAG, "thumbPath path is empty");
            Toast.makeText(mContext, R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
        }
        else if (isQuan && getWeiXinSdkVersion() < WX_TIMELINE_SUPPORTED_VERSION)
        {
            HKLog.error(TAG, "this wx version is not support timeline");
            Toast.makeText(mContext, R.string.wx_not_support_timeline, Toast.LENGTH_SHORT).show();
        }
        else
        {
            SendMessageToWX.Req wxReq = buildWeixinMsg(mUrl, isQuan);
            // The boolean only records whether the request was handed over; it is logged and does
            // not change the result.
            boolean wxRsp = mWXApi.sendReq(wxReq);
            HKLog.trace(TAG, "start to weixin " + wxRsp);
            result = 0;
        }

        return result;
    }

    /**
     * Wraps the URL as a web page with the type title, the share text and the thumbnail bytes,
     * addressed to the timeline or to a chat. checkToWeiXin has already checked that the thumbnail
     * file exists.
     */
    private SendMessageToWX.Req buildWeixinMsg(String url, boolean isTimeline)
    {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = getToServerTitle();
        msg.description = getShareContent(url);

        Bitmap thumbBmp = BitmapFactory.decodeFile(mThumbPath);
        msg.thumbData = HKCommonUtils.bmpToByteArray(thumbBmp, true);
        thumbBmp.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = isTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        return req;
    }

    /**
     * Hands the title, link, text, local thumbnail path and app name to the Tencent SDK and
     * returns 0 at once. The outcome reaches qqShareListener through onActivityResult.
     */
    private int checkToQQ()
    {
        waitingDialogDismiss();
        Bundle params = new Bundle();
        params.putString("title", getToServerTitle());
        params.putString("targetUrl", mUrl);
        params.putString("summary", getShareContent(mUrl));
        params.putString("imageUrl", mThumbPath);
        params.putString("appName", getString(R.string.app_name));
        params.putInt("req_type", 1);
        params.putInt("cflag", 0);
        mTencent.shareToQQ(this, params, qqShareListener);
        HKLog.trace(TAG, "start to qq ");
        return 0;
    }

    /**
     * Works like the QQ share, but the image path goes in a list under imageUrl and no app name or
     * cflag is set.
     */
    private int checkToQQZone()
    {
        waitingDialogDismiss();
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", getToServerTitle());
        params.putString("summary", getShareContent(mUrl));
        params.putString("targetUrl", mUrl);
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(mThumbPath);
        params.putStringArrayList("imageUrl", imageUrls);
        mTencent.shareToQzone(this, params, qqShareListener);
        HKLog.trace(TAG, "start to qzone ");
        return 0;
    }

    /**
     * Shared by the QQ and Qzone shares. Only completion closes the activity; cancel and error
     * keep it open for another try.
     */
    IUiListener qqShareListener = new IUiListener()
    {
        @Override
        public void onCancel()
        {
            Toast.makeText(mContext, R.string.errcode_cancel, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError e)
        {
            Toast.makeText(mContext, R.string.errcode_deny, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response)
        {
            Toast.makeText(mContext, R.string.errcode_success, Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy. Unregistering first means a second call
     * never leaves two receivers registered.
     */
    private void registerWeiXinReceiver()
    {
        unregisterWeiXinReceiver();
        mWeiXinReceiver = new WeiXinReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(WeiXinReceiver.HK_WX_RSP);
        registerReceiver(mWeiXinReceiver, filter);
    }

    private void unregisterWeiXinReceiver()
    {
        if (mWeiXinReceiver != null)
        {
            unregisterReceiver(mWeiXinReceiver);
            mWeiXinReceiver = null;
        }
    }

    /**
     * Non-static, so it can reach mHandler; it turns the WeiXin result broadcast into a
     * HANDLE_MSG_WHAT_WEIXIN message.
     */
    public class WeiXinReceiver extends BroadcastReceiver
    {
        public static final String HK_WX_RSP = "com.dalvotro.com.wx.rsp";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                String action = intent.getAction();
                if (!TextUtils.isEmpty(action))
                {
                    // compareTo returning 0 means the action string matches exactly.
                    if (action.compareTo(HK_WX_RSP) == 0)
                    {
                        // A broadcast without key_err_code is treated as -5, the unsupported
                        // result.
                        int errCode = intent.getIntExtra("key_err_code", -5);

                        Message msg = mHandler.obtainMessage(HANDLE_MSG_WHAT_WEIXIN);
                        msg.arg1 = errCodeConvert(errCode);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }

        // maps the WeiXin response code to a handler code; unknown codes become "unsupported"
        private int errCodeConvert(int errCode)
        {
            int result = errCode;

            // Known codes pass through unchanged, as the HANDLE_WEIXIN_* constant of the same value
            // that the handler compares against.
            switch (errCode)
            {
            case 0:
                result = HANDLE_WEIXIN_ERR_OK;
                break;

            case -4:
                result = HANDLE_WEIXIN_ERR_AUTH_DENIED;
                break;

            case -1:
                result = HANDLE_WEIXIN_ERR_COMM;
                break;

            case -3:
                result = HANDLE_WEIXIN_ERR_SENT_FAILED;
                break;

            case -5:
                result = HANDLE_WEIXIN_ERR_UNSUPPORT;
                break;

            case -2:
                result = HANDLE_WEIXIN_ERR_USER_CANCEL;
                break;

            // Any code outside -5 to 0, for example -6, is reported as unsupported.
            default:
                result = HANDLE_WEIXIN_ERR_UNSUPPORT;
                break;
            }

            return result;
        }
    }
}
