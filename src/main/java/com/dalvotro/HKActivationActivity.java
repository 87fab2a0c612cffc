/*
 * Runs a multi-step device activation screen that swaps one text field and two buttons between a
 * serial page, two phone pages, a verification-code page and a final success step, tracked in
 * mCurrentMode and mPrevMode. Each submit builds mParams with timestamped doEncrypt values and
 * posts them through HKAsyncHttpRunner, with this activity as the listener. onComplete parses the
 * JSON reply, stores the returned phone, serial and code fields, and hands status and msgid to
 * mHandler. The handler calls updateUi, which picks the next mode for update(). On success,
 * HKConfig stores the activation and HKPreVideoActivity opens.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpParameters;
import com.dalvotro.net.HKHttpRequestListener;
import com.dalvotro.net.HKHttpUtils;
import com.dalvotro.updown.HKUserInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own HKHttpRequestListener, so every request's onComplete, onIOException or onError
 * lands back here and ends up in mHandler.
 */
public class HKActivationActivity extends Activity implements HKHttpRequestListener {

    private static String TAG = HKActivationActivity.class.getSimpleName();
    /**
     * Length caps applied per mode by setFilter; the phone and verify caps also serve as minimum
     * lengths in submitPhoneNum and submitResult, so those inputs must be exactly 11 and 6
     * characters.
     */
    private final int MAX_SERIAL_LENGTH = 15;
    private final int MAX_PHONE_LENGTH = 11;
    private final int MAX_VERIFY_LENGTH = 6;

    private EditText mContent;
    private TextView mTopText;
    private TextView mBottomText;
    private Button mLeftButton;
    private Button mRightButton;
    private Button mFetchVerify;
    private Button mBack;
    private Context mContext;
    private InputMethodManager imm;
    /**
     * The screen starts on the serial page; mPrevMode is overwritten by update() on every real
     * mode change.
     */
    private int mCurrentMode = 0;
    private int mPrevMode = 2;

    /**
     * These values name the pages and are also sent as the request's mode value; onComplete and
     * updateUi compare the response's msgid against the same constants.
     */
    private static final int MODE_SUBMIT_SERIAL = 0;
    private static final int MODE_SUBMIT_PHONE = 1;
    private static final int MODE_SUBMIT_FORGET_SERIAL = 2;
    private static final int MODE_SUBMIT_RESULT = 3;
    private static final int MODE_FINISH = 4;

    /**
     * Status values a serial check reply can carry, compared against the JSON "status" field.
     */
    private static class serialnumRespCode {
        public static int invalid_serialnum = 0;
        public static int active_serialnum = 1;
        public static int unactive_serialnum = 2;
    };

    /**
     * Status values for phone replies; statuses 1, 2 and 4 all count as success in onComplete and
     * updateUi.
     */
    private static class phoneRespCode {
        public static int invalid_serialnum = 0;
        public static int active_serialnum = 1;
        public static int unactive_serialnum = 2;
        public static int not_exist_phone = 3;
        public static int active_phone = 4;
    };

    /**
     * Status values for the final result reply; only 1 moves the screen to MODE_FINISH.
     */
    private static class resultRespCode {
        public static int failed = 0;
        public static int successful = 1;
    };

    /**
     * Requests go to main_url plus a page name; the serial check uses the literal "cpi.php"
     * instead of serial_url.
     */
    private final String main_url = "http://www.activation-service.example/hekang/";
    private final String serial_url = "";
    private final String phone_url = "phone.php";
    private final String result_url = "result.php";
    /**
     * Set fresh before each request and passed to doEncrypt with every field of that request, then
     * sent as "time".
     */
    private long timeStamp = 0;
    /**
     * mSerialNum, mPhoneNum and mVerifyCode are filled only from server replies in onComplete,
     * while mSerialInput and mPhoneInput keep what the user typed so returning to a page refills
     * the field.
     */
    private String mSerialNum = "";
    private String mPhoneNum = "";
    private String mVerifyCode = "";
    private String mSerialInput = "";
    private String mPhoneInput = "";
    /**
     * Sent as the serial when fetchVerifyCode resends a code from the forget-serial flow.
     */
    private final String defaultSerialNum = "000000000000000";
    /**
     * One parameter set reused by every request; the right-button click clears it before a submit
     * adds new entries.
     */
    private HKHttpParameters mParams = new HKHttpParameters();
    /**
     * Seconds the resend button stays disabled after entering the verify page or pressing resend.
     */
    private final int WAIT_TIME = 60;
    /**
     * Every network outcome is posted here, so dialogs and page changes run on the thread that
     * created this handler, the activity's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message answers a request that opened a wait dialog, so the dialog is closed
            // before the outcome is shown.
            mWaitDialog.cancel();
            int code = msg.what;

            // For a completed reply, arg1 carries the status and arg2 the msgid, as packed in
            // onComplete.
            if (code == code_complete) {
                updateUi(msg.arg1, msg.arg2);
            } else if (code == code_io_err) {
                // An IO failure and a network error or timeout show the same network warning.
                String str = getString(R.string.activation_net_err);
                showWarnDialog(str);
            } else if (code == code_net_err) {
                String str = getString(R.string.activation_net_err);
                showWarnDialog(str);
            } else {
                HKLog.error(TAG, "handle unknown code");
            }
        }
    };
    /**
     * Replaced by each showWaitDialog call and cancelled by mHandler when the reply arrives.
     */
    private ProgressDialog mWaitDialog;
    /**
     * Message codes for mHandler; code_net_err also covers replies whose JSON could not be parsed.
     */
    private static final int code_complete = 0;
    private static final int code_io_err = 1;
    private static final int code_net_err = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locked to portrait, so the activity is not rebuilt on rotation and the typed text and
        // mode survive.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activation_layout);
        mContext = this;
        HKLog.trace(TAG, "Enter activation page");
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs imm, which showKeyBoard uses, to be set first.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session and the HKARAbnormalUtil instance are started here and stopped in
        // onPause, so they run only while the page is visible.
        MobclickAgent.onResume(this);
        HKARAbnormalUtil.getInstance().start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();
    }

    /**
     * Focuses the field and asks for the soft keyboard; it does nothing before initialize has
     * bound mContent.
     */
    private void showKeyBoard() {
        if (null != mContent) {
            mContent.requestFocus();
            imm.showSoftInputFromInputMethod(mContent.getApplicationWindowToken(), 0);
        }
    }

    /**
     * Binds the views and wires the three buttons by mode. The serial page labels are set directly
     * at the end because update(MODE_SUBMIT_SERIAL) would do nothing while mCurrentMode is already
     * 0.
     */
    private void initialize() {
        mBack = (Button) findViewById(R.id.activation_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HKLog.trace(TAG, "Click the back button");
                finish();
            }
        });

        mContent = (EditText) findViewById(R.id.input_content);
        setFilter(mContent);


        mTopText = (TextView) findViewById(R.id.top_text);
        mBottomText = (TextView) findViewById(R.id.bottom_text);
        mLeftButton = (Button) findViewById(R.id.left_bt);
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button moves back or sideways: serial goes to forget-serial, phone and
                // result return to mPrevMode, and forget-serial returns to serial. The text typed
                // so far is saved first so it reappears later.
                if (mCurrentMode == MODE_SUBMIT_SERIAL) {
                    MobclickAgent.onEvent(mContext, "act_activated");
                    mSerialInput = mContent.getText().toString();
                    update(MODE_SUBMIT_FORGET_SERIAL);
                } else if (mCurrentMode == MODE_SUBMIT_PHONE) {
                    mPhoneInput = mContent.getText().toString();
                    update(mPrevMode);
                } else if (mCurrentMode == MODE_SUBMIT_RESULT) {
                    // Stops the resend countdown so it does not keep changing the hidden button
                    // after leaving the verify page.
                    mHandler.removeCallbacks(mWaitFetchCode);
                    update(mPrevMode);
                } else if (mCurrentMode == MODE_SUBMIT_FORGET_SERIAL) {
                    update(MODE_SUBMIT_SERIAL);
                }
            }
        });

        mRightButton = (Button) findViewById(R.id.right_bt);
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared once per click, so each submit sends only the parameters it adds.
                mParams.clear();
                if (mCurrentMode == MODE_SUBMIT_SERIAL) {
                    submitSerialNum();
                } else if (mCurrentMode == MODE_SUBMIT_PHONE
                        || mCurrentMode == MODE_SUBMIT_FORGET_SERIAL) {
                    submitPhoneNum();
                } else if (mCurrentMode == MODE_SUBMIT_RESULT) {
                    submitResult();
                } else {
                    HKLog.error(TAG, "invalid mode: " + mCurrentMode);
                }
            }
        });

        mFetchVerify = (Button) findViewById(R.id.fetch_verify_code);
        mFetchVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the countdown at 60 and runs its first tick at once, then asks for a
                // new code.
                waitTime = WAIT_TIME;
                mHandler.post(mWaitFetchCode);
                fetchVerifyCode();
            }
        });

        showKeyBoard();
        mTopText.setText(R.string.activation_serial_summary);
        mBottomText.setText(R.string.activation_serial_tip);
        mLeftButton.setText(R.string.activation_forget_serial);
        mRightButton.setText(R.string.activation_next);
        mFetchVerify.setVisibility(View.GONE);
        mContent.setText(mSerialInput);
    }

    /**
     * Rejects only an empty serial; length is capped by setFilter, and the server judges validity.
     */
    private void submitSerialNum() {
        String text = mContent.getText().toString();

        if (TextUtils.isEmpty(text)) {
            HKLog.error(TAG, "the invalid serial num");
            String msg = getString(R.string.activation_invalid_input);
            showWarnDialog(msg);
            umengCheckSerial(false);
        } else {
            mSerialInput = text;
            sendSerialRequest(text);
        }
    }

    /**
     * Sends the serial check; the reply's msgid is then routed through the MODE_SUBMIT_SERIAL
     * branches of onComplete and updateUi.
     */
    private void sendSerialRequest(String serial) {
        timeStamp = System.currentTimeMillis();
        mParams.add("serial_number", HKHttpUtils.doEncrypt(serial, timeStamp));
        mParams.add("time", timeStamp);
        mParams.add("", MODE_SUBMIT_SERIAL);

        String msg = getString(R.string.activation_verify_serial);
        showWaitDialog(msg);
        HKAsyncHttpRunner.request(main_url + "cpi.php", mParams, this);
    }

    // Counts the resend button down once per second until waitTime reaches zero
    private Runnable mWaitFetchCode = new Runnable() {
        @Override
        public void run() {
            // Shows the remaining seconds, or re-enables the button when the count reaches zero.
            updateFetchButton();

            // Starting from 60, the runnable runs at 60, 59 and so on down to 0, for 61 ticks a
            // second apart; the tick at 0 enables the button and does not repost.
            if (waitTime != 0) {
                mHandler.postDelayed(mWaitFetchCode, 1000);
            }

            // Leaves waitTime at -1 after the last tick until a click or update() resets it to
            // WAIT_TIME.
            waitTime--;
        }
    };

    /**
     * Resends using the page that led to the verify page. mCurrentMode is set back to mPrevMode
     * without update(), so the labels stay on the verify page while the request carries that
     * earlier mode. The reply's update(MODE_SUBMIT_RESULT) then counts as a change and restarts
     * the countdown.
     */
    private void fetchVerifyCode() {
        mCurrentMode = mPrevMode;

        // The forget-serial path sends defaultSerialNum with the saved phone, the phone path sends
        // both saved inputs, and the serial path repeats the serial check.
        if (mPrevMode == MODE_SUBMIT_FORGET_SERIAL) {
            String serial = defaultSerialNum;
            String num = mPhoneInput;
            sendSubmitPhoneRequest(serial, num);
        } else if (mPrevMode == MODE_SUBMIT_PHONE){
            String serial = mSerialInput;
            String num = mPhoneInput;
            sendSubmitPhoneRequest(serial, num);
        } else if (mPrevMode == MODE_SUBMIT_SERIAL) {
            String serial = mSerialInput;
            sendSerialRequest(serial);
        }
    }

    /**
     * After the length filter the field holds at most 11 characters, so the check below accepts
     * only exactly 11 non-empty characters.
     */
    private void submitPhoneNum() {
        String text = mContent.getText().toString();

        if (TextUtils.isEmpty(text) || (text.length() < MAX_PHONE_LENGTH)) {
            HKLog.error(TAG, "the invalid phone num");
            String msg = getString(R.string.activation_invalid_input);
            showWarnDialog(msg);
        } else {
            mPhoneInput = text;
            String serial = mSerialInput;
            // In the forget-serial flow no serial has been typed for this request, so an empty
            // serial is encrypted and sent.
            if (mCurrentMode == MODE_SUBMIT_FORGET_SERIAL) {
                serial = "";
            }
            sendSubmitPhoneRequest(serial, text);
        }
    }

    /**
     * mCurrentMode is PHONE or FORGET_SERIAL here and goes out as the mode value, which decides
     * the branch in onComplete and updateUi.
     */
    private void sendSubmitPhoneRequest(String serial, String phone) {
        timeStamp = System.currentTimeMillis();
        mParams.add("serial_number", HKHttpUtils.doEncrypt(serial, timeStamp));
        mParams.add("phone_number", HKHttpUtils.doEncrypt(phone, timeStamp));
        mParams.add("time", timeStamp);
        mParams.add("", mCurrentMode);

        String msg = getString(R.string.activation_fetch_verify_process);
        showWaitDialog(msg);
        HKAsyncHttpRunner.request(main_url + phone_url, mParams, this);
    }

    /**
     * The typed code must be exactly 6 characters and equal mVerifyCode from the last reply before
     * the final request goes out.
     */
    private void submitResult() {
        String text = mContent.getText().toString();

        if (TextUtils.isEmpty(text) || (text.length() < MAX_VERIFY_LENGTH)) {
            HKLog.error(TAG, "the input text is invalid verify code");
            umengCheckVerifyCode(false);
            String msg = getString(R.string.activation_invalid_input);
            showWarnDialog(msg);
        } else if (!text.equals(mVerifyCode)) {
            HKLog.error(TAG, "the invalid verify code");
            umengCheckVerifyCode(false);
            String msg = getString(R.string.activation_invalid_verify);
            showWarnDialog(msg);
        } else {
            // Sends the serial and phone values returned by the server, not the user's raw inputs.
            timeStamp = System.currentTimeMillis();
            mParams.add("serial_number", HKHttpUtils.doEncrypt(mSerialNum, timeStamp));
            mParams.add("phone_number", HKHttpUtils.doEncrypt(mPhoneNum, timeStamp));
            mParams.add("time", timeStamp);
            mParams.add("", MODE_SUBMIT_RESULT);

            // An empty message leaves the progress dialog without text, because showWaitDialog
            // skips setMessage for empty strings.
            showWaitDialog("");
            HKAsyncHttpRunner.request(main_url + result_url, mParams, this);
        }
    }

    /**
     * Maps a reply's status and msgid to the next page. mode starts at MODE_SUBMIT_SERIAL, so a
     * failed result reply or an unknown msgid sends the user back to the serial page.
     */
    private void updateUi(int status, int respcode) {
        int mode = MODE_SUBMIT_SERIAL;

        if (respcode == MODE_SUBMIT_SERIAL) {
            if (status == serialnumRespCode.active_serialnum) {
                umengCheckSerial(true);
                // Masks the phone by keeping its first seven characters, so "12345678901" is shown
                // as "1234567****"; a phone shorter than seven characters makes substring throw.
                String num = mPhoneNum.substring(0, 7) + "****";
                String msg = String.format(getString(R.string.activation_sendverify_tip), num);
                showWarnDialog(msg);
                mode = MODE_SUBMIT_RESULT;
            } else if (status == serialnumRespCode.unactive_serialnum) {
                // An unactivated serial leads to the phone page, where a phone must be registered.
                showKeyBoard();
                mode = MODE_SUBMIT_PHONE;
            } else {
                umengCheckSerial(false);
                String msg = getString(R.string.activation_invalid_serial);
                showWarnDialog(msg);
                mode = MODE_SUBMIT_SERIAL;
            }
        } else if ((respcode == MODE_SUBMIT_PHONE)
                || (respcode == MODE_SUBMIT_FORGET_SERIAL)) {


            // Active phone, unactive serial and active serial all count as a code sent, and move
            // to the verify page.
            if ((status == phoneRespCode.active_phone)
                    || (status == phoneRespCode.unactive_serialnum)
                    || (status == phoneRespCode.active_serialnum)) {
                umengCheckSerial(true);
                String msg = String.format(getString(R.string.activation_sendverify_tip), mPhoneNum);
                showWarnDialog(msg);
                mode = MODE_SUBMIT_RESULT;
            } else {
                String msg = getString(R.string.activation_invalid_phone);
                showWarnDialog(msg);

                // A rejected phone keeps the user on the phone page they submitted from.
                if (respcode == MODE_SUBMIT_PHONE) {
                    mode = MODE_SUBMIT_PHONE;
                } else {
                    mode = MODE_SUBMIT_FORGET_SERIAL;
                }
            }
        } else if (respcode == MODE_SUBMIT_RESULT) {
            if (status == resultRespCode.successful) {
                umengCheckVerifyCode(true);
                mode = MODE_FINISH;
            }
        }

        // update() ignores a mode equal to the current one, so repeated failures on the same page
        // change no labels.
        update(mode);
    }

    /**
     * Only cancelling the dialog, for example with the back key, reopens the keyboard; the OK
     * button has no listener and only dismisses.
     */
    private void showWarnDialog(String msg) {
        new AlertDialog.Builder(mContext)
                                    .setTitle(R.string.activation_dialog_title)
                                    .setMessage(msg)
                                    .setPositiveButton(R.string.activation_dialog_ok, null)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            showKeyBoard();
                                        }
                                    })
                                    .create()
                                    .show();
    }

    /**
     * Acts only on a real change; mPrevMode records the page being left, which the left button and
     * fetchVerifyCode later return to.
     */
    private void update(int mode) {
        if (mCurrentMode != mode) {
            mPrevMode = mCurrentMode;
            mCurrentMode = mode;

            if (mCurrentMode == MODE_SUBMIT_SERIAL) {
                mTopText.setText(R.string.activation_serial_summary);
                mBottomText.setText(R.string.activation_serial_tip);
                mLeftButton.setText(R.string.activation_forget_serial);
                mRightButton.setText(R.string.activation_next);
                mFetchVerify.setVisibility(View.GONE);
                mContent.setText(mSerialInput);
            } else if (mCurrentMode == MODE_SUBMIT_PHONE) {
                mTopText.setText(R.string.activation_phone_summary);
                mBottomText.setText(R.string.activation_phone_tip);
                mLeftButton.setText(R.string.activation_prev);
                mRightButton.setText(R.string.activation_next);
                mFetchVerify.setVisibility(View.GONE);
                mContent.setText(mPhoneInput);
            } else if (mCurrentMode == MODE_SUBMIT_FORGET_SERIAL) {
                mTopText.setText(R.string.activation_phone_summary);
                mBottomText.setText(R.string.activation_forget_serial_tip);
                mLeftButton.setText(R.string.activation_prev);
                mRightButton.setText(R.string.activation_next);
                mFetchVerify.setVisibility(View.GONE);
                mContent.setText(mPhoneInput);
            } else if (mCurrentMode == MODE_SUBMIT_RESULT) {
                mTopText.setText(R.string.activation_verify_summary);
                mBottomText.setText(R.string.activation_verify_tip);
                mLeftButton.setText(R.string.activation_prev);
                mRightButton.setText(R.string.activation_next);
                mFetchVerify.setVisibility(View.VISIBLE);
                // Entering the verify page resets and starts the 60-second countdown and clears
                // the field for the new code.
                waitTime = WAIT_TIME;
                mHandler.post(mWaitFetchCode);
                mFetchVerify.setText(R.string.activation_fetch_verify);
                mContent.setText("");
            } else if (mCurrentMode == MODE_FINISH) {
                // The finish step only shows the dialog; saving the activation waits for its OK
                // button.
                showSuccessfulDialog();
            }
        }
    }

    /**
     * Shared by the resend click, update() and mWaitFetchCode.
     */
    private int waitTime = WAIT_TIME;

    private void updateFetchButton() {
        if (waitTime == 0) {
            MobclickAgent.onEvent(mContext, "act_retry_verify_code");
            mFetchVerify.setEnabled(true);
            mFetchVerify.setText(R.string.activation_fetch_verify);
            // Removes any pending tick as well, so at zero the countdown stops even if a second
            // runner was posted.
            mHandler.removeCallbacks(mWaitFetchCode);
        } else {
            mFetchVerify.setEnabled(false);
            mFetchVerify.setText(String.valueOf(waitTime));
        }
    }

    /**
     * The dialog cannot be cancelled, so OK is the only exit. OK saves serial, phone and
     * activation time, marks the device activated, starts the user info upload, and then leaves
     * for the video page.
     */
    private void showSuccessfulDialog() {
        new AlertDialog.Builder(mContext)
                        .setMessage(R.string.activation_successful)
                        .setCancelable(false)
                        .setPositiveButton(R.string.activation_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HKConfig.setSerialNum(mSerialNum);
                                HKConfig.setPhoneNum(mPhoneNum);
                                // Stores the moment OK is pressed, formatted like "2024-01-31
                                // 08:05:09" by the given pattern.
                                HKConfig.setActivationTime(HKCommonUtils.getTimeString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
                                HKConfig.setActivation(true);
                                HKConfig.setUserInfoUpload(false);
                                HKUserInfo.getInstance().upload(true);
                                // finish() and then startActivity from the same activity; the new
                                // page still opens because this context is still valid during the
                                // click.
                                finish();
                                openVideoPage();
                            }
                        })
                        .create()
                        .show();
     }

    private void openVideoPage() {
        Intent intent = new Intent(this, HKPreVideoActivity.class);
        startActivity(intent);
    }

    /**
     * Caps the field by the current mode at every change: 15 for the serial, 11 for phone pages
     * and 6 for the verify code. A 20-character paste on the serial page is cut to 15, and a
     * cursor at 20 is moved to 15. The setText call fires this listener again, but the new length
     * is within the cap, so it stops.
     */
    private void setFilter(final EditText text) {
        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                Editable editable = text.getText();
                int len = editable.length();
                int maxlen = MAX_SERIAL_LENGTH;

                if (mCurrentMode == MODE_SUBMIT_SERIAL) {
                    maxlen = MAX_SERIAL_LENGTH;
                } else if ((mCurrentMode == MODE_SUBMIT_PHONE)
                        || (mCurrentMode == MODE_SUBMIT_FORGET_SERIAL)) {
                    maxlen = MAX_PHONE_LENGTH;
                } else if (mCurrentMode == MODE_SUBMIT_RESULT) {
                    maxlen = MAX_VERIFY_LENGTH;
                }

                if (len > maxlen) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String newStr = editable.toString().substring(0, maxlen);
                    text.setText(newStr);
                    editable = text.getText();

                    int newLen = editable.length();
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }
                    Selection.setSelection(editable, selEndIndex);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds a new indeterminate, non-cancellable dialog for each request, so only the reply
     * handler can close it.
     */
    private void showWaitDialog(String msg) {
        mWaitDialog = new ProgressDialog(mContext);
        mWaitDialog.setTitle(null);
        mWaitDialog.setIcon(null);

        if (!TextUtils.isEmpty(msg)) {
            mWaitDialog.setMessage(msg);
        }

        mWaitDialog.setCancelable(false);
        mWaitDialog.setIndeterminate(true);
        mWaitDialog.show();
    }

    /**
     * Parses status, time and msgid from the reply. On the success statuses of each msgid it reads
     * phonenum, verifycode and serialnum, URL-decodes them, and passes each through doEncrypt with
     * the server's time. A missing key makes a getter throw JSONException, which is reported as
     * code_net_err.
     */
    @Override
    public void onComplete(String response) {
        try {
            JSONObject object = new JSONObject(response);
            int status = object.getInt("status");
            long time = object.getLong("time");
            int resp_id = object.getInt("msgid");

            switch (resp_id) {
            case MODE_SUBMIT_SERIAL:
                if (status == serialnumRespCode.active_serialnum) {
                    String num = object.getString("phonenum");
                    if (!TextUtils.isEmpty(num)) {
                        // Uri.decode runs before doEncrypt; the empty check keeps an empty field
                        // from overwriting an earlier value.
                        num = Uri.decode(num);
                        mPhoneNum = HKHttpUtils.doEncrypt(num, time);
                    }
                    String verifyCode = object.getString("verifycode");
                    if (!TextUtils.isEmpty(verifyCode)) {
                        verifyCode = Uri.decode(verifyCode);
                        mVerifyCode = HKHttpUtils.doEncrypt(verifyCode, time);
                    }
                }
                break;

            case MODE_SUBMIT_PHONE:
            case MODE_SUBMIT_FORGET_SERIAL:
                if (status == phoneRespCode.active_serialnum
                        || status == phoneRespCode.active_phone
                        || status == phoneRespCode.unactive_serialnum) {
                    String num = object.getString("phonenum");
                    if (!TextUtils.isEmpty(num)) {
                        num = Uri.decode(num);
                        mPhoneNum = HKHttpUtils.doEncrypt(num, time);
                    }
                    String verifyCode = object.getString("verifycode");
                    if (!TextUtils.isEmpty(verifyCode)) {
                        verifyCode = Uri.decode(verifyCode);
                        mVerifyCode = HKHttpUtils.doEncrypt(verifyCode, time);
                    }
                    // Phone replies also set mSerialNum, which submitResult sends, so the
                    // forget-serial flow gets its serial from here.
                    String serialnum = object.getString("serialnum");
                    if (!TextUtils.isEmpty(serialnum)) {
                        serialnum = Uri.decode(serialnum);
                        mSerialNum = HKHttpUtils.doEncrypt(serialnum,time);
                    }
                }
                break;

            case MODE_SUBMIT_RESULT:
                if (status == resultRespCode.successful) {
                    String num = object.getString("phonenum");
                    if (!TextUtils.isEmpty(num)) {
                        num = Uri.decode(num);
                        mPhoneNum = HKHttpUtils.doEncrypt(num, time);
                    }

                    String serialnum = object.getString("serialnum");
                    if (!TextUtils.isEmpty(serialnum)) {
                        serialnum = Uri.decode(serialnum);
                        mSerialNum = HKHttpUtils.doEncrypt(serialnum, time);
                    }
                }
                break;

            default:
                break;
            }

            // Logs after the switch, so the values shown are the ones updateUi will use.
            HKLog.trace(TAG, "msgid: " + resp_id + " status: " + status
                    + " serialnum: " + mSerialNum + " number: " + mPhoneNum);
            // Packs status into arg1 and msgid into arg2, the order updateUi(status, respcode)
            // expects.
            Message msg = mHandler.obtainMessage(code_complete, status, resp_id);
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            HKLog.printExceptionStackTrace(e);
            mHandler.sendEmptyMessage(code_net_err);
        }
    }

    /**
     * Only signals the handler, which closes the wait dialog and shows the network warning.
     */
    @Override
    public void onIOException(IOException e) {
        HKLog.error(TAG, "net err happen");
        mHandler.sendEmptyMessage(code_io_err);
    }

    @Override
    public void onError(HKHttpException e) {
        // Treated the same as a bad JSON reply: the wait dialog closes and a network warning
        // appears.
        HKLog.error(TAG, "net err or timeout happen");
        mHandler.sendEmptyMessage(code_net_err);
    }

    /**
     * Reports one analytics event per serial check, with the outcome as a "true" or "false" string
     * attribute.
     */
    private void umengCheckSerial(boolean flag) {
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("act_check_serial_num_flag", Boolean.toString(flag));
        MobclickAgent.onEvent(mContext, "act_check_serial_num", hm);
    }

    /**
     * Reports the outcome of each verification code check, both local rejections and a successful
     * final reply.
     */
    private void umengCheckVerifyCode(boolean flag) {
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("act_check_verify_code_flag", Boolean.toString(flag));
        MobclickAgent.onEvent(mContext, "act_check_verify_code", hm);
    }
}
