/*
 * Shows the app's settings screen: a preference list loaded from XML whose items open other
 * activities, switch stored options, or run actions such as an update check, a feedback email and
 * a full data wipe. onCreate builds the view and calls initialize, which looks up each preference
 * by key, seeds checkboxes from HKConfig and attaches listeners. Each listener writes the new
 * value back to HKConfig and often logs an analytics event. Settings state lives in HKConfig
 * rather than in the activity, so the screen re-reads it where needed, as updateActivationItem
 * does on every resume. Some items are removed from the screen depending on stored modes or on
 * which apps are installed.
 */
package com.dalvotro;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.text.InputFilter.LengthFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Config.HKConsts;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.Utils.HKUmengUpdateAgent;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKGender;
import com.dalvotro.provider.HKGraphic;
import com.dalvotro.provider.HKMovement;
import com.dalvotro.provider.HKNewsCategory;
import com.dalvotro.provider.HKNewsMessage;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.updown.HKDataInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Each Preference field is filled in initialize by key lookup, and each CheckBoxPreference field's
 * checked state mirrors a value kept in HKConfig.
 */
public class HKSettingActivity extends PreferenceActivity {
	private static String TAG = "HKSettingActivity";
	/**
	 * Holds this activity so anonymous listeners can pass a Context, since inside them `this`
	 * refers to the listener object.
	 */
	private Context mContext;
	private Preference mProfile;
	private Preference mRemind;
	private Preference mSuggest;
	private Preference mQuestion;
	private Preference mUpdate;
	private Preference mAbout;
	private Preference mReset;
	private Preference mActivation;
	private Preference mGuide;
	private Preference mShopping;
	private Preference mScore;
	private Preference mFindHeart;
	private CheckBoxPreference mDevelopment;
	private CheckBoxPreference mBroadcast;
	private CheckBoxPreference mMode;
	private CheckBoxPreference mAutoBackup;
	private CheckBoxPreference mWiFiBackup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is added, which is why this
		// comes ahead of setContentView; the platform throws if it comes later.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		HKLog.trace(TAG, "enter the more page");
		this.setContentView(R.layout.setting_layout);
		mContext = this;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Button btnBack = (Button) findViewById(R.id.setting_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HKLog.trace(TAG, "Click the back button");
				HKSettingActivity.this.finish();
			}
		});
		// The preferences go into the custom layout set above, and initialize looks up every key
		// it uses in this XML, so each of those keys must exist there.
		addPreferencesFromResource(R.xml.setting_preference);
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Started here and stopped in onPause, so it runs only while this screen is in the
		// foreground, alongside the analytics session calls.
		HKARAbnormalUtil.getInstance().start();
		// Re-run on each resume so that returning from the activation page shows the new status;
		// on first launch it runs twice, once from initialize and once here.
		updateActivationItem();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		HKARAbnormalUtil.getInstance().stop();
	}

	/**
	 * Prefills the field with the stored remind time in whole minutes; HKConfig keeps it in
	 * seconds, so 90 seconds shows as 1 because of integer division.
	 */
	private void showRemindDialog() {
		final EditText etTime = new EditText(this);
		etTime.setFilters(new InputFilter[] { new LengthFilter(20) });
		int mintue = HKConfig.getRemindTime() / 60;
		String summary = String.valueOf(mintue);
		// String.valueOf of an int is never empty, so the text is always set and the cursor is
		// placed after the last digit.
		if (!TextUtils.isEmpty(summary)) {
			etTime.setText(summary);
			etTime.setSelection(summary.length());
		}
		// Only the OK button applies the input; cancel has a null listener, so the dialog just
		// closes and the stored value stays.
		new AlertDialog.Builder(this)
				.setTitle(R.string.setting_edit_time)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(etTime)
				.setPositiveButton(R.string.global_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								updateRemindTime(etTime.getText().toString());
							}
						}).setNegativeButton(R.string.global_cancel, null)
				.show();
	}

	/**
	 * Accepts only a non-empty, all-digit string, entered in minutes and stored in seconds, so
	 * "15" becomes 900. Anything else, including an empty field, keeps the old value and shows a
	 * toast.
	 */
	private void updateRemindTime(String time) {
		if (!TextUtils.isEmpty(time) && TextUtils.isDigitsOnly(time)) {
			HashMap<String, String> hm = new HashMap<String, String>();
			hm.put("remind_time", time);
			MobclickAgent.onEvent(mContext, "modify_remind_time", hm);
			// The summary is updated from the raw typed text before the config write.
			mRemind.setSummary(time + getText(R.string.setting_time_minute));
			HKConfig.setRemindTime(Integer.parseInt(time) * 60);
		} else {
			Toast.makeText(HKSettingActivity.this,
					R.string.setting_time_isempty, Toast.LENGTH_SHORT).show();
		}
	}

	private void initialize() {
		mFindHeart = findPreference("findheart_setting");
		// Click listeners in this method return false, so the click is not marked as handled and
		// the preference's default click handling still runs after the custom action.
		mFindHeart.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click the find heart item");
				enterFindHeartPage();
				return false;
			}
		});
		mProfile = findPreference("profile_setting");
		mProfile.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click the edit due date item");
				enterProfilePage();
				return false;
			}
		});
		mShopping = findPreference("buy_setting");
		mShopping.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click the shopping product item");
				enterShoppingPage();
				return false;
			}
		});
		mGuide = findPreference("guide_setting");
		mGuide.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click to view guide item");
				enterGuidePage();
				return false;
			}
		});
		mQuestion = findPreference("question_setting");
		mQuestion.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click to view FAQ item");
				enterQuestionPage();
				return false;
			}
		});
		mAbout = findPreference("about_setting");
		mAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click the about item");
				enterAboutPage();
				return false;
			}
		});
		mSuggest = findPreference("suggest_setting");
		mSuggest.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click to send email item");
				enterFeedbackPage();
				return false;
			}
		});
		mDevelopment = (CheckBoxPreference) findPreference("development_setting");
		// Development mode is stored as an int where 1 means on and 2 means off, so any other
		// stored value also leaves the box unchecked.
		mDevelopment.setChecked(HKConfig.getDevelopmentMode() == 1);
		mDevelopment
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new checkbox value arrives as a Boolean object; returning true lets
						// the preference accept and keep the change.
						Boolean flag = (Boolean) newValue;
						HKLog.trace(TAG, "Change the development option:" + flag);
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("debug_switch_flag", Boolean.toString(flag));
						MobclickAgent.onEvent(mContext, "debug_switch", hm);
						HKConfig
								.setDevelopmentMode(flag ? 1 : 2);
						// Turning development mode on opens the log with level argument 0, and
						// turning it off closes the log whatever the broadcast toggle is set to.
						if (flag) {
							HKLog.openLog(0);
						} else {
							HKLog.closeLog();
						}
						return true;
					}
				});

		mBroadcast = (CheckBoxPreference) findPreference("broadcast_setting");
		// Seeded from the stored flag so the checkbox matches the saved state before any change.
		mBroadcast.setChecked(HKConfig.getBroadCastMode());
		mBroadcast
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						Boolean flag = (Boolean) newValue;
						HKLog.trace(TAG, "Change the broadcast share option:" + flag);
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("broadcast_switch", Boolean.toString(flag));
						MobclickAgent.onEvent(mContext, "broadcast_switch", hm);
						HKConfig.setBroadCastMode(flag);
						// This toggle also opens the log, and closes it only while development
						// mode is off, so the development switch keeps it open.
						if (flag) {
							HKLog.openLog(0);
						} else if (HKConfig.getDevelopmentMode() != 1) {
							HKLog.closeLog();
						}
						return true;
					}
				});
		// Auto backup decides whether the Wi-Fi backup option appears at all; turning it off
		// removes that item from the screen but leaves its stored value unchanged.
		mAutoBackup = (CheckBoxPreference) findPreference("auto_backup_setting");
		mAutoBackup.setChecked(HKConfig.getAutoBackupMode());
		mAutoBackup
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						HKLog.trace(TAG, "Change the auto backup mode:" + newValue);
						HKConfig.setAutoBackupMode((Boolean) newValue);
						if ((Boolean) newValue) {
							getPreferenceScreen().addPreference(mWiFiBackup);
						} else {
							getPreferenceScreen().removePreference(mWiFiBackup);
						}
						return true;
					}
				});
		// The reference is taken before the conditional removal below; once the item is removed,
		// findPreference can no longer find it, so this saved field is what lets the auto backup
		// listener add it back.
		mWiFiBackup = (CheckBoxPreference) findPreference("wifi_backup_setting");
		mWiFiBackup.setChecked(HKConfig.getNoWifiBackupMode());
		mWiFiBackup
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						HKLog.trace(TAG, "Change the wifi backup mode:" + newValue);
						HKConfig.setNoWifiBackupMode((Boolean) newValue);
						return true;
					}
				});
		// Applies the same show and hide rule as the listener, once at startup, from the stored
		// setting.
		if (HKConfig.getAutoBackupMode()) {
			getPreferenceScreen().addPreference(mWiFiBackup);
		} else {
			getPreferenceScreen().removePreference(mWiFiBackup);
		}

		// Adult mode is a plain stored boolean; the change is logged as an analytics event with
		// the flag as a string.
		mMode = (CheckBoxPreference) findPreference("mode_setting");
		mMode.setChecked(HKConfig.getAdultMode());
		mMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				HKLog.trace(TAG, "Change the adult mode:" + newValue);
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("adult_mode_switch_flag", Boolean
						.toString(((Boolean) newValue).booleanValue()));
				MobclickAgent.onEvent(mContext, "adult_mode_switch", hm);
				HKConfig.setAdultMode((Boolean) newValue);
				return true;
			}
		});

		mRemind = findPreference("remind_setting");
		// The stored value is in seconds and the summary shows whole minutes, so 300 shows as 5.
		int mintue = HKConfig.getRemindTime() / 60;
		mRemind.setSummary("" + mintue + getText(R.string.setting_time_minute));
		mRemind.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click the remind week item");
				showRemindDialog();
				return false;
			}
		});
		getPreferenceScreen().removePreference(mRemind);
		mScore = findPreference("score_setting");
		mScore.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click the score item");
				openScore();
				return false;
			}
		});

		// Hide the score item when no market app can open the details page
		PackageManager pm = getPackageManager();
		// openScore uses this same market URI, so the item stays only when at least one activity
		// resolves it with default-category matching, and the later startActivity then has a
		// handler.
		Uri uri = Uri.parse("market://details?id=com.dalvotro");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfos == null || resolveInfos.size() == 0) {
			getPreferenceScreen().removePreference(mScore);
		}

		mUpdate = findPreference("update_setting");
		mUpdate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click to update version item");
				MobclickAgent.onEvent(mContext, "more_check_update");
				// A new agent and listener are created on each click, so repeated clicks start
				// separate update checks, each reporting through its own toasts.
				HKUmengUpdateAgent updateAgent = new HKUmengUpdateAgent(
						mContext, 1);
				updateAgent
						.setUpdateAgentListener(new HKUmengUpdateAgent.OnUpdateAgentListener() {
							@Override
							public void onUpdateAgentTimeOut() {
								Toast.makeText(mContext,
										R.string.update_time_out,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onUpdateAgentNoWifi() {
								Toast.makeText(mContext,
										R.string.update_no_wifi,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onUpdateAgentNoUpdate() {
								Toast.makeText(mContext,
										R.string.update_no_update,
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onUpdateAgentDownload(
									int downloadStatus) {
								// A download status of 0 counts as failure and any other value as
								// success.
								int hintId = (downloadStatus == 0) ? R.string.update_failed
										: R.string.update_successful;
								Toast.makeText(mContext, hintId,
										Toast.LENGTH_SHORT).show();
							}
						});
				updateAgent.checkUpdate();
				return false;
			}
		});

		mReset = findPreference("clear_setting");
		mReset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				HKLog.trace(TAG, "Click to clear data item");
				showClearDataDialog();
				return false;
			}
		});

		// Runs after every other item is set up; onResume calls it again.
		updateActivationItem();
	}

	/**
	 * Looks the item up again on each call. When activated, only the summary changes. Otherwise
	 * the summary shows the off status and a click opens the activation page.
	 */
	private void updateActivationItem() {
		mActivation = (Preference) findPreference("activation_setting");
		if (HKConfig.getActivation()) {
			mActivation.setSummary(R.string.setting_feedback_extra_status_on);
		} else {
			mActivation
					.setSummary(R.string.setting_feedback_extra_status_off);
			mActivation
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							enterActivationPage();
							return false;
						}
					});
		}
	}

	private void enterAboutPage() {
		MobclickAgent.onEvent(mContext, "about");
		Intent intent = new Intent(this, HKAboutActivity.class);
		startActivity(intent);
	}

	private void enterActivationPage() {
		Intent intent = new Intent(this, HKActivationActivity.class);
		startActivity(intent);
	}

	private void enterGuidePage() {
		MobclickAgent.onEvent(mContext, "review_guide");
		Intent intent = new Intent(this, HKGuideActivity.class);
		intent.putExtra("flag_page", 1);
		startActivity(intent);
	}
	
	private void enterShoppingPage() {
		MobclickAgent.onEvent(mContext, "more_purchase");
		String url = "http://www.vendor.example/client4.html";
		// The shop page URL travels to HKAlipayActivity as the "url" extra.
		Intent intent = new Intent(this, HKAlipayActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	
	private void enterFindHeartPage() {
		MobclickAgent.onEvent(mContext, "findheart_purchase");
		Intent intent = new Intent(this, HKFindHeartActivity.class);
		startActivity(intent);
	}

	/**
	 * Reached only when the score item survived the resolve check in initialize.
	 */
	private void openScore() {
		MobclickAgent.onEvent(mContext, "grade");
		Uri uri = Uri.parse("market://details?id=com.dalvotro");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}
	
	private void enterQuestionPage() {
		MobclickAgent.onEvent(mContext, "review_userguide");
		Intent intent = new Intent(this, HKQuestionActivity.class);
		startActivity(intent);
	}

	/**
	 * The subject is the feedback title, a dash, the phone number and a slash when activated, then
	 * model, release and app version, for example title-phone/model release/version.
	 */
	private void enterFeedbackPage() {
		MobclickAgent.onEvent(mContext, "feedback");
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String time = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss").format(new Date());
		StringBuilder subject = new StringBuilder(getString(R.string.setting_feedback_subject));
		subject.append("-");
		if (HKConfig.getActivation()) {
			subject.append(HKConfig.getPhoneNum()).append("/");
		}
		subject.append(Build.MODEL).append(" ").append(Build.VERSION.RELEASE).append("/" + HKConsts.SOFTWARE_VERSION);
		String[] extra = new String[] { "feedback@vendor.example" };
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
		emailIntent.putExtra(Intent.EXTRA_EMAIL, extra);
		// The message/rfc822 type narrows the chooser to apps that handle email.
		emailIntent.setType("message/rfc822");
		// In development mode the zipped logs are attached, and a block after a divider gives the
		// time, device, version and activation details. If zipping gives no path, a toast is
		// shown, but the chooser still opens with no attachment and no body text.
		if (HKConfig.getDevelopmentMode() == 1) {
			String path = HKLog.zipLogFiles();
			if (!TextUtils.isEmpty(path)) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				String message = "\n\n------------------------------\n";
				message += (getString(R.string.setting_feedback_extra_time) + time + "\n");
				message += (getString(R.string.setting_feedback_extra_mode) + Build.MODEL
						+ " " + Build.VERSION.RELEASE + "\n");
				message += (getString(R.string.setting_feedback_extra_version) + HKConsts.SOFTWARE_VERSION + "\n");
				message += (getString(R.string.setting_feedback_extra_status) + (HKConfig
						.getActivation() ? getString(R.string.setting_feedback_extra_status_on)
						: getString(R.string.setting_feedback_extra_status_off)) + "\n");
				// The serial number, phone number and activation time are added only when
				// activated.
				if (HKConfig.getActivation()) {
					message = message + getString(R.string.setting_feedback_extra_serial_num) 
							+ HKConfig.getSerialNum() + "\n";
					message = message + getString(R.string.setting_feedback_extra_phone_num)
							+ HKConfig.getPhoneNum() + "\n";
					message = message + getString(R.string.setting_feedback_extra_activation_time)
							+ HKConfig.getActivationTime();
				}
				emailIntent.putExtra(Intent.EXTRA_TEXT, message);
			} else {
				Toast.makeText(HKSettingActivity.this, R.string.errcode_unsupport, Toast.LENGTH_SHORT).show();
			}
		}
		// createChooser shows the app picker with this title each time instead of going straight
		// to a default mail app.
		startActivity(Intent.createChooser(emailIntent, getText(R.string.setting_select_client)));
	}

	private boolean checkDueDateParam(String dueDate) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd");
			Date d1 = sdf.parse(dueDate);
			String nowTime = sdf.format(new Date());
			Date d2 = sdf.parse(nowTime);
			// 当前日期到预产期时间段在280天以内为合格时段
			if (d1.getTime() - d2.getTime() >= 0
					&& (d1.getTime() - d2.getTime()) / 86400000L <= HKConsts.TOTAL_DAYS) {
				return true;
			}
		} catch (ParseException e) {
			HKLog.printExceptionStackTrace(e);
		}
		return false;
	}

	private void enterProfilePage() {
		Intent intent = new Intent(mContext, HKRegistrationActivity.class);
		intent.putExtra("modify", true);
		startActivity(intent);
	}

	/**
	 * Asks for confirmation before the wipe; cancel has a null listener, so the dialog just
	 * closes.
	 */
	private void showClearDataDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.setting_clear_data_title)
				.setMessage(R.string.setting_clear_data_msg)
				.setPositiveButton(R.string.global_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								HKLog.trace(TAG, "Click to clear all application data");
								MobclickAgent.onEvent(mContext, "clear_date");
								clearData();
							}
						}).setNegativeButton(R.string.global_cancel, null)
				.create().show();
	}

	/**
	 * Wipes in a fixed order: stored config first, then the HKDataInfo store, then every row of
	 * each content provider table (a null selection matches all rows), then the audio folder. A
	 * failed folder delete is logged and the wipe goes on.
	 */
	private void clearData() {
		HKCommonUtils.clearAllConfig();
		HKDataInfo.getInstance().deleteAll();
		ContentResolver resolver = this.getContentResolver();
		resolver.delete(HKBase.CONTENT_URI, null, null);
		resolver.delete(HKRecording.CONTENT_URI, null, null);
		resolver.delete(HKGender.CONTENT_URI, null, null);
		resolver.delete(HKMovement.CONTENT_URI, null, null);
		resolver.delete(HKGraphic.CONTENT_URI, null, null);
		resolver.delete(HKNewsMessage.CONTENT_URI, null, null);
		resolver.delete(HKNewsCategory.CONTENT_URI, null, null);
		String audioPath = HKCommonUtils.getAudioPath();
		try {
			HKCommonUtils.deleteFolderFile(audioPath, true);
		} catch (IOException e) {
			e.printStackTrace();
			HKLog.trace(TAG, "Delete file error:" + e.getMessage());
		}
		// Runs after the config was cleared, so the setting options are initialised again from a
		// blank state.
		HKCommonUtils.initSettingOption();

		// CLEAR_TOP means that if the logo activity is already in the task, every activity above
		// it, this one included, is finished and it comes to the front.
		Intent intent = new Intent(this, HKLogoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
