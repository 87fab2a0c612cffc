/*
 * Collects a due date, a birthday and a name, pre-filled from HKConfig, and writes them back to
 * HKConfig once the next button passes validation. When launched with the "modify" extra set to
 * true, it shows a title bar with a back button. In that mode, saving clears the uploaded flag,
 * asks HKUserInfo to upload and closes the page. Otherwise saving records the registration status
 * and moves on to HKGuideActivity. Two date pickers are built lazily and cached in fields, and a
 * due date is accepted only from today up to HKConsts.TOTAL_DAYS days ahead.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Config.HKConsts;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.updown.HKUserInfo;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HKRegistrationActivity extends Activity {
    private Context mContext;

    private Button btnNext;
    private TextView tvBirthday;
    private TextView tvDate;
    private EditText etName;

    private FrameLayout mTitleLayout;

    /**
     * Read once from the "modify" intent extra, defaulting to false, and used to choose between
     * the edit path and the first-registration path.
     */
    private boolean isModify;

    private static String TAG = "HKRegistrationActivity";

    private LinearLayout lldate;
    private LinearLayout llBirthday;
    /**
     * Cached due-date picker; it is reset to null after a rejected date so that the next click
     * builds a fresh one.
     */
    private Dialog dialog = null;
    private Dialog birthdayDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HKLog.trace(TAG, "Enter user registration page");
        setContentView(R.layout.registration_layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContext = this;

        isModify = getIntent().getBooleanExtra("modify", false);
        mTitleLayout = ((FrameLayout) findViewById(R.id.title));
        if (isModify) {
            mTitleLayout.setVisibility(View.VISIBLE);
            Button backButton = ((Button) findViewById(R.id.regist_back));
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        } else {
            mTitleLayout.setVisibility(View.GONE);
        }

        tvDate = (TextView) findViewById(R.id.tv_date);
        tvDate.setText(HKConfig.getDueDate());
        tvBirthday = (TextView)findViewById(R.id.tv_birthday);
        tvBirthday.setText(HKConfig.getBirthday());

        etName = (EditText)findViewById(R.id.et_name);
        etName.setText(HKConfig.getUserName());

        etName.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Removing a character edits the Editable, which fires this watcher again. Pasted
                // text longer than 20 characters is therefore trimmed one character per call until
                // 20 remain, with a toast shown each time.
                if(s.length() > 20){
                    int newPos = s.length()-1;
                    s.delete(newPos,newPos+1);
                    Toast.makeText(HKRegistrationActivity.this, R.string.global_name_isMaxLength, Toast.LENGTH_SHORT).show();
                }
            }
        });

        lldate = (LinearLayout) findViewById(R.id.ll_date);
        lldate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HKLog.trace(TAG, "Click the date selction item");
                onCreateDialog();
            }
        });

        llBirthday = (LinearLayout) findViewById(R.id.ll_birthday);
        llBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HKLog.trace(TAG, "Click the birthday selction item");
                showBirthdayDialog();
            }
        });

        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HKLog.trace(TAG, "Click the next button");
                // Nothing is written to HKConfig unless all three fields are non-empty.
                if(!checkInputParam()){
                    return;
                }
                HKConfig.setDueDate(tvDate.getText().toString());
                HKConfig.setBirthday(tvBirthday.getText().toString());
                HKConfig.setUserName(etName.getText().toString());
                if(isModify){
                    // The uploaded flag is cleared before the upload is requested.
                    HKConfig.setUserInfoUpload(false);
                    HKUserInfo.getInstance().upload(true);
                    finish();
                }else{
                    enterGuidePage();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session is opened here and closed in onPause, so the two calls stay paired
        // with the page's visible lifetime.
        MobclickAgent.onResume(this);
        HKARAbnormalUtil.getInstance().start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();
    }

    private void enterGuidePage(){
        if (checkInputParam()) {
            // The status is stored before leaving. FLAG_ACTIVITY_CLEAR_TOP together with finish()
            // keeps this page from remaining beneath the guide page.
            HKConfig.setRegistrationStatus(1);
            Intent intent = new Intent(this, HKGuideActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Fields are checked in the order due date, name, birthday, and only the first empty one
     * produces a toast.
     */
    private boolean checkInputParam(){
        boolean valid = false;
        if(TextUtils.isEmpty(tvDate.getText().toString())){
            Toast.makeText(this, R.string.regist_date_isempty, Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(etName.getText().toString())){
            Toast.makeText(this, R.string.global_name_isempty, Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(tvBirthday.getText().toString())){
            Toast.makeText(this, R.string.mama_birthday_isempty, Toast.LENGTH_SHORT).show();
        }else{
            valid = true;
        }
        return valid;
    }

    //日期选择框
    private void onCreateDialog() {
        // The picker is created on first use, opening at the current date, and later clicks reuse
        // the same dialog.
        if (dialog == null) {
            Calendar calendar = Calendar.getInstance();
            dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    HKLog.trace(TAG, "Set the due date:"+year+"-"+(monthOfYear + 1)+"-"+dayOfMonth);
                    // The picker's month is zero-based, so it is shifted by one before display;
                    // March arrives as 2 and is stored as 3.
                    setDueDate(year, monthOfYear + 1, dayOfMonth);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        dialog.show();
    }

    //日期选择框
    private void showBirthdayDialog() {
        // This picker is never reset, so unlike the due-date picker it reopens with whatever was
        // last chosen.
        if (birthdayDialog == null) {
            Calendar calendar = Calendar.getInstance();
            birthdayDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    HKLog.trace(TAG, "Set the birthday:" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                    setBirthday(year, monthOfYear + 1, dayOfMonth);
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
        birthdayDialog.show();
    }

    private void setBirthday(int year, int month, int day) {
        // Parts are joined without zero padding, so month 3 and day 5 give "...-3-5".
        tvBirthday.setText(year + "-" + month + "-" + day);
    }

    private void setDueDate(int year, int month, int day) {
        final String datemsg = year + "-" + month + "-" + day;
        // The text is shown only if the date passes the range check.
        if(checkDueDateParam(datemsg)){
            tvDate.setText(year + "-" + month + "-" + day);
        }else{
            // Dropping the cached dialog makes the next click open a new picker at today's date
            // instead of the rejected one.
            dialog = null;
            Toast.makeText(this, R.string.global_date_isInvidate, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean checkDueDateParam(String dueDate){
        boolean valid = false;
        try {
            // Both the picked date and today's date are parsed through the same pattern, so the
            // time of day is dropped and the difference is a whole number of days in milliseconds.
            // For example, a date three days ahead gives 259,200,000 ms, which divided by
            // 86,400,000 is 3. A past date gives a negative difference and is rejected.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(dueDate);

            Date d = new Date();
            String nowTime = sdf.format(d);
            Date now = sdf.parse(nowTime);

            long diff = date.getTime() - now.getTime();
            if(diff >= 0 && diff/(24 * 60 * 60 * 1000)<=HKConsts.TOTAL_DAYS){
                valid = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            HKLog.error(TAG, "ParseException error:"+e.getMessage());
        }
        return valid;
    }

    @Override
    public void onBackPressed() {
        HKLog.trace(TAG, "On press back key");
    }
}
