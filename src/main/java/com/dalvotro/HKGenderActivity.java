/*
 * Runs a timed, staged analysis screen and then records a gender guess. Tapping start shows the
 * progress view and calls updateProcessText, which shows a tip and posts the next step to the
 * handler after a delay, until step 4 calls saveData. saveData reuses the guess stored in the
 * first gender row when the baby-recording and movement counts are unchanged, and otherwise picks
 * a random one. It then inserts a gender row and a linked base row, triggers an upload and opens
 * the result page. resetState cancels pending steps and restores the start view; it runs on
 * resume, on pause and before saving.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKGender;
import com.dalvotro.provider.HKMovement;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.updown.HKDataInfo;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class HKGenderActivity extends Activity{
	private static String TAG = HKGenderActivity.class.getSimpleName();
	private Context mContext;
	private LinearLayout mProcessView;
	private TextView mDescription;
	private ImageView mProcessAnim;
	private TextView mProcessText;
	private Button mStartBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.gender_layout);
		HKLog.trace(TAG, "Enter the about detail page");
		mContext = this;
		Button btnBack = (Button)findViewById(R.id.setting_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//go back
				HKLog.trace(TAG, "Click the back button");
				finish();
			}
		});
		
		mProcessView = (LinearLayout)findViewById(R.id.ll_process);
		mDescription = (TextView)findViewById(R.id.tv_description);
		mProcessAnim = (ImageView)findViewById(R.id.iv_process);
		mProcessText = (TextView)findViewById(R.id.tv_process);
		
		mStartBtn = (Button)findViewById(R.id.btn_start);
		mStartBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//start the analysis animation
				mStartBtn.setClickable(false);
				mProcessView.setVisibility(View.VISIBLE);
				mDescription.setVisibility(View.GONE);
				// The drawable in iv_process must implement Animatable, or this cast throws.
				Animatable animatable = (Animatable)mProcessAnim.getDrawable();
				animatable.start();
				updateProcessText(PROCESS_1);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		HKARAbnormalUtil.getInstance().start();
		// Resetting on every resume means a page left mid-analysis starts over from the
		// description.
		resetState();
	}
	
	/**
	 * Step ids double as Handler message codes; handleMessage passes msg.what straight back to
	 * updateProcessText.
	 */
	private final int PROCESS_1 = 1;
	private final int PROCESS_2 = 2;
	private final int PROCESS_3 = 3;
	private final int PROCESS_4 = 4;

	private void updateProcessText(int step){
		String textString = "";
		Random random = new Random();
		// randNum is 10 to 29 and is drawn anew on each call. Step 1 waits a fixed 1.5 s, step 2
		// waits (randNum + 15) * 100 ms (2.5 to 4.4 s), and step 3 waits (randNum + 20) * 100 ms
		// (3.0 to 4.9 s). For example, randNum 12 gives 2.7 s after step 2.
		int randNum = random.nextInt(20) + 10;
		switch (step){
		case PROCESS_1:
			textString = getString(R.string.gender_tip_1);
			handler.sendEmptyMessageDelayed(PROCESS_2, 1500);
			break;
		case PROCESS_2:
			textString = getString(R.string.gender_tip_2);
			handler.sendEmptyMessageDelayed(PROCESS_3, (randNum + 15)*100);
			break;
		case PROCESS_3:
			textString = getString(R.string.gender_tip_3);
			handler.sendEmptyMessageDelayed(PROCESS_4, (randNum + 20)*100);
			break;
		case PROCESS_4:
			// Step 4 has no tip, so the text is set to empty after saving.
			saveData();
			break;
		}
		mProcessText.setText(textString);
	}
	
	private void saveData(){
		// Clears any queued step messages and restores the start view before writing.
		resetState();
		
		int gender_type = HKGender.GENDER_TYPE_BOY;
		float probability = 0.51f;
		int fetal_count = 0;
		int move_count = 0;
		
		ContentResolver resolver = getContentResolver();
		Cursor genderCursor = resolver.query(HKGender.CONTENT_URI, null, null, null, null);
		
		Cursor recordingCursor = resolver.query(HKRecording.CONTENT_URI, null, "type=" + HKRecording.TYPE_BABY, null, null);
		Cursor movementCursor = resolver.query(HKMovement.CONTENT_URI, null, null, null, null);
		
		// An empty cursor leaves the count at 0.
		if(recordingCursor.moveToFirst()){
			fetal_count = recordingCursor.getCount();
		}
		if(movementCursor.moveToFirst()) {
			move_count = movementCursor.getCount();
		}
		
		// Only the first row the gender query returns is compared. Its guess is reused only if
		// both stored counts equal the current ones, so any added recording or movement yields a
		// fresh guess.
		if(genderCursor.moveToFirst()){
			int fetal_temp = genderCursor.getInt(genderCursor.getColumnIndex("fetal_count"));
			int move_temp = genderCursor.getInt(genderCursor.getColumnIndex("move_count"));
			
			if(fetal_temp == fetal_count && move_count == move_temp){
				//data without changed
				gender_type = genderCursor.getInt(genderCursor.getColumnIndex("gender_type"));
				probability = genderCursor.getFloat(genderCursor.getColumnIndex("probability"));
			}else{
				//random
				Random random = new Random();
				// gender_type is 1 or 2, and probability is 0.51 to 0.70 in steps of 0.01.
				gender_type = random.nextInt(2) + 1;
				probability = (float)(random.nextInt(20) + 51) / 100;
			}
		}else{
			//random
			Random random = new Random();
			gender_type = random.nextInt(2) + 1;
			probability = (float)(random.nextInt(20) + 51) / 100;
		}
		genderCursor.close();
		recordingCursor.close();
		movementCursor.close();
		
		ContentValues genderValues = new ContentValues();
		genderValues.put("type", HKRecording.TYPE_GENDER);
		long recordTime = System.currentTimeMillis();
		genderValues.put("record_time", recordTime);
		genderValues.put("probability", probability);
		genderValues.put("fetal_count", fetal_count);
		genderValues.put("move_count", move_count);
		// gender_type is written as a string here, and again as the base row's title.
		genderValues.put("gender_type", String.valueOf(gender_type));
		Uri genderUri = resolver.insert(HKGender.CONTENT_URI, genderValues);
		// If either insert returns null, no upload happens and the page stays open with the start
		// view already reset.
		if(genderUri != null){
			// The base row's remote_id points at this gender row, and both rows share TYPE_GENDER and
			// record_time.
			int genderIndex = (int)ContentUris.parseId(genderUri);
			
			ContentValues baseValues = new ContentValues();
			baseValues.put("type", HKRecording.TYPE_GENDER);
			baseValues.put("record_time", recordTime);
			baseValues.put("remote_id", genderIndex);
			baseValues.put("title", String.valueOf(gender_type));
			// The summary holds the probability as a whole percentage, with the fraction dropped
			// by the int cast.
			baseValues.put("summary", String.valueOf(((int) (probability * 100))));
			Uri baseUri = resolver.insert(HKBase.CONTENT_URI, baseValues);
			if(baseUri != null){
				HKDataInfo.getInstance().upload();
				// The result activity is started after finish() and receives the new gender row id
				// as gender_index.
				finish();
				gotoGenderResult(genderIndex);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		HKARAbnormalUtil.getInstance().stop();
		resetState();
	}
	
	private void resetState(){
		// Passing null removes every pending step message.
		handler.removeCallbacksAndMessages(null);
		mStartBtn.setClickable(true);
		mProcessView.setVisibility(View.GONE);
		mDescription.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so the steps run there and may
	 * update views.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			updateProcessText(msg.what);
		}
	};
	
	private void gotoGenderResult(int position){
		Intent intent = new Intent(this, HKGenderResultActivity.class).putExtra("gender_index", position);
		startActivity(intent);
	}
}
