/*
 * Shows news messages stored through HKNewsApi in a pull-to-refresh list and refreshes them from a
 * server. Category, top-list and content requests go out through HKAsyncHttpRunner with this
 * activity as the listener. Each reply is posted to mHandler as HANDLER_DATA_PARSE. doDataParse
 * picks a case method by the reply's msgId; that method writes rows and returns an error, empty or
 * ok result, which becomes a follow-up message that closes the waiting dialog and ends the list's
 * loading state. onResume re-queries the stored rows, and mNeedSetAdapter, set in onActivityResult
 * from the returning child screen, decides whether the adapter is rebuilt or only given the new
 * cursor.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.adapter.HKNewsListAdapter;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpParameters;
import com.dalvotro.net.HKHttpRequestListener;
import com.dalvotro.provider.HKNewsApi;
import com.dalvotro.provider.HKNewsCategoryData;
import com.dalvotro.provider.HKNewsMessage;
import com.dalvotro.provider.HKNewsMessageData;
import com.dalvotro.view.XListView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HKNewsActivity extends Activity implements XListView.IXListViewListener, HKHttpRequestListener, HKNewsListAdapter.OnNewsListAdapterListener {
	private static final String TAG = "HKNewsActivity";
	
	/**
	 * Each request sends one of these as "msgId", and doDataParse reads the same field back from
	 * the reply to choose a parser.
	 */
	private static final int MSGID_CATEGORY_INFO		= 1;
	private static final int MSGID_TOPLIST_INFO			= 2;
	private static final int MSGID_CONTENT_INFO			= 3;
	private static final int MSGID_UNREAD_INFO			= 4;
	
	/**
	 * Messages handled by mHandler: PARSE carries the raw reply text in msg.obj, and the other
	 * three are the outcomes doDataParse or the HTTP callbacks post afterwards.
	 */
	private static final int HANDLER_DATA_ERROR			= 1000;
	private static final int HANDLER_DATA_EMPTY			= 1001;
	private static final int HANDLER_DATA_READY			= 1002;
	private static final int HANDLER_DATA_PARSE			= 1003;
	
	/**
	 * Request codes for the child screens; onActivityResult uses them to set mNeedSetAdapter
	 * before the next onResume.
	 */
	public static final int ACTIVITY_REQ_CODE_NEWS_CGY	= 100;
	public static final int ACTIVITY_REQ_CODE_PUSH_CNT	= 101;
	public static final int ACTIVITY_REQ_CODE_IMG_DETAIL= 102;
	
	private Context mContext;
	
	private Button mLeftBtn;
	private ImageButton mRightBtn;
	
	private XListView mListView;
	private HKNewsListAdapter mListAdapter;
	/**
	 * Cursor behind the list, replaced on every onResume and closed in onDestroy.
	 */
	private Cursor mCursor;
	private ProgressDialog mWaitingDialog;
	/**
	 * Current category filter for the stored-row query and for content requests; both 0 and 99
	 * leave the onResume query unfiltered.
	 */
	private int mCurCgyId = 99; // Show ALL as default
	/**
	 * Starts true so the first onResume creates the adapter; onActivityResult sets it false after
	 * the content or image screens so the list keeps its scroll position.
	 */
	private boolean mNeedSetAdapter = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mContext = this;
		
		mLeftBtn = (Button)findViewById(R.id.news_left_btn);
		mLeftBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		mRightBtn = (ImageButton)findViewById(R.id.news_right_btn);
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openHistory();
			}
		});
		
		mListView = (XListView)findViewById(R.id.hk_list_view);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				startPushContentActivity((HKNewsMessageData)mListAdapter.getItem(pos));
			}
			
		});
		
		// Category replies are stored but post no outcome message, so they never close the dialog
		// or end a refresh.
		getCategoryInfo();
		
		// Fetches at start only when nothing is stored; otherwise onResume shows the stored rows
		// and the user pulls to refresh. With two requests in flight, the dialog closes on
		// whichever outcome is handled first.
		if (HKNewsApi.getMsgCount(mContext) == 0) {
			waitingDialogShow();
			getTopListInfo();
			getContentInfo(mCurCgyId, true);
		}
	}
	
	private void openHistory() {
		Intent intent = new Intent(mContext, HKHistoryActivity.class);
        intent.putExtra("show_back", true);
        intent.putExtra("action_type", HKHistoryActivity.ACTION_SHARE);
        intent.putExtra("select_type", 0);
        startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onPause stopped managing the last cursor, so it is closed here.
		if (mCursor != null) {
			mCursor.close();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		String selection = null;
		// Example: mCurCgyId 5 gives "category_id=5", while 0 or 99 keep selection null and return
		// every stored message. Priority sorts first, so top-list rows (priority 1) come before
		// content rows (priority 0), newest first within each.
		if (mCurCgyId != 0 && mCurCgyId != 99) {
			selection = "category_id=" + mCurCgyId;
		}
		mCursor = getContentResolver().query(HKNewsMessage.CONTENT_URI, null,
				selection,
				null,
				"priority DESC, timestamp DESC");
		if (mCursor != null) {
			startManagingCursor(mCursor);
		}
		// When false, the existing adapter and its scroll position are kept and it takes the new
		// cursor. Either way the cursor it showed until now is closed.
		if (mNeedSetAdapter) {
			if (mListAdapter != null) {
				mListAdapter.changeCursor(null);
			}
			mListAdapter = new HKNewsListAdapter(mContext, mCursor, true);
			mListAdapter.setListener(this);
			mListView.setAdapter(mListAdapter);
		} else {
			mListAdapter.changeCursor(mCursor);
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mCursor != null) {
			// The cursor stays open while paused; the next onResume replaces it through the
			// adapter.
			stopManagingCursor(mCursor);
		}
		
	}
	
	private void waitingDialogShow() {
		// Any earlier dialog is dismissed first, so repeated calls, such as a category change,
		// leave one dialog and mWaitingDialog always refers to the shown one.
		waitingDialogDismiss();
		
		mWaitingDialog = new ProgressDialog(mContext);
		mWaitingDialog.setMessage(getString(R.string.news_refreshing));
		mWaitingDialog.setIndeterminate(true);
		mWaitingDialog.setCanceledOnTouchOutside(false);
		mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitingDialog.show();
	}
	
	private void waitingDialogDismiss() {
		// Does nothing when no dialog exists; clearing the field stops a later call from
		// dismissing the same dialog again.
		if (mWaitingDialog != null) {
            if (mWaitingDialog.isShowing()) {
            	mWaitingDialog.dismiss();
            }
            mWaitingDialog = null;
        }
	}
	
	/**
	 * Call backs of XList view
	 * */
	
	private void onLoad() {
        // Ends both pull-refresh and load-more states, whichever one started the request; every
        // outcome calls this.
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(System.currentTimeMillis());
    }

	@Override
	public void onRefresh() {
		HKLog.error(TAG, "onRefresh");
		getTopListInfo();
		getContentInfo(mCurCgyId, true);
	}

	@Override
	public void onLoadMore() {
		HKLog.error(TAG, "onLoadMore");
		getContentInfo(mCurCgyId, false);
	}
	
	/**
	 * Call backs for HKNewsListAdapterListener
	 * */

	@Override
	public void onSummaryClick(String url, String msgName, String msgTitle, String msgSummary) {
		startPushContentActivity(url, msgName, msgTitle, msgSummary);
	}

	@Override
	public void onImg1Click(String url, String msgName, String msgTitle, String msgSummary) {
		startPushContentActivity(url, msgName, msgTitle, msgSummary);
	}

	@Override
	public void onImg2Click(String thumbUrl, String imgUrl) {
		startImageDetailActivity(thumbUrl, imgUrl);
	}

	/**
	 * HANDLER
	 * */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			HKLog.trace(TAG, "handler received msg type: " + msg.what);
			
			switch(msg.what) {
			case HANDLER_DATA_READY:
				doDataReady();
				break;
			case HANDLER_DATA_EMPTY:
				doDataEmpty();
				break;
			case HANDLER_DATA_ERROR:
				doDataError();
				break;
				
			case HANDLER_DATA_PARSE:
				doDataParse((String)msg.obj);
				break;
			}
		}
	};
	
	/**
	 * Error and empty outcomes only close the dialog and end the list's loading states; the
	 * adapter is not notified.
	 */
	private void doDataError() {
		waitingDialogDismiss();
		onLoad();
	}
	
	private void doDataEmpty() {
		waitingDialogDismiss();
		onLoad();
	}
	
	/**
	 * Only a successful outcome notifies the adapter so the list redraws.
	 */
	private void doDataReady() {
		waitingDialogDismiss();
		onLoad();
		
		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Example: {"msgId":3,"errCode":0,...} with two news items makes caseContentInfo return 1 and
	 * posts READY. A reply without msgId throws and posts ERROR. An unknown msgId leaves result 0,
	 * and msgId 4 discards caseUnreadInfo's value, so both post EMPTY.
	 */
	private void doDataParse(String jsonData) {
		try {
			JSONObject jo = new JSONObject(jsonData);
			
			int msgId = jo.getInt("msgId");
			int result = 0;
			
			switch(msgId) {
			case MSGID_CATEGORY_INFO:
				result = caseCategoryInfo(jo);
				break;
				
			case MSGID_TOPLIST_INFO:
				result = caseTopListInfo(jo);
				break;
				
			case MSGID_CONTENT_INFO:
				result = caseContentInfo(jo);
				break;
				
			case MSGID_UNREAD_INFO:
				caseUnreadInfo(jo);
				break;
			}
			
			// Category replies are left out so only top-list and content replies close the dialog
			// and end a refresh.
			if (msgId != MSGID_CATEGORY_INFO) {
				if (result > 0) {
					HKLog.trace(TAG, "handler send msg, msg type: " + HANDLER_DATA_READY);
					mHandler.sendEmptyMessage(HANDLER_DATA_READY);
				} else if (result == 0) {
					HKLog.trace(TAG, "handler send msg, msg type: " + HANDLER_DATA_EMPTY);
					mHandler.sendEmptyMessage(HANDLER_DATA_EMPTY);
				} else {
					HKLog.trace(TAG, "handler send msg, msg type: " + HANDLER_DATA_ERROR);
					mHandler.sendEmptyMessage(HANDLER_DATA_ERROR);
				}
			}
		} catch (JSONException e) {
			HKLog.printExceptionStackTrace(e);
			HKLog.trace(TAG, "handler send msg, msg type: " + HANDLER_DATA_ERROR);
			mHandler.sendEmptyMessage(HANDLER_DATA_ERROR);
		}
	}
	
	/**
	 * Used by the adapter callbacks, which pass their strings as is; the overload below is used
	 * for list-row taps.
	 */
	private void startPushContentActivity(String url, String msgName, String msgTitle, String msgSummary) {
		Intent intent = new Intent();
		intent.putExtra("key_url", url);
		intent.putExtra("key_name", msgName);
		intent.putExtra("key_title", msgTitle);
		intent.putExtra("key_summary", msgSummary);
		intent.setClass(mContext, HKPushContentActivity.class);
		startActivityForResult(intent, ACTIVITY_REQ_CODE_PUSH_CNT);
	}
	
	private void startPushContentActivity(HKNewsMessageData data) {
		// Rows with a null or empty URL ignore taps.
		if (data != null && !TextUtils.isEmpty(data.getUrl())) {
			Intent intent = new Intent();
			intent.putExtra("key_url", data.getUrl());
			intent.putExtra("key_name", data.getName());
			intent.putExtra("key_title", data.getTitle());
			intent.putExtra("key_summary", data.getSummary());
			intent.setClass(mContext, HKPushContentActivity.class);
			startActivityForResult(intent, ACTIVITY_REQ_CODE_PUSH_CNT);
		}
	}
	
	private void startImageDetailActivity(String thumbUrl, String imgUrl) {
		Intent intent = new Intent();
		intent.putExtra(HKNewsImageDetailActivity.INTENT_KEY_THUMB_URL, thumbUrl);
		intent.putExtra(HKNewsImageDetailActivity.INTENT_KEY_IMAGE_URL, imgUrl);
		intent.setClass(mContext, HKNewsImageDetailActivity.class);
		startActivityForResult(intent, ACTIVITY_REQ_CODE_IMG_DETAIL);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A non-OK result or null data returns before mNeedSetAdapter is touched, so it keeps its
		// previous value.
		if (resultCode != RESULT_OK) {
			HKLog.error(TAG, "resultCode err.");
			return;
		}
		
		if (data == null) {
			return;
		}
		
		if (requestCode == ACTIVITY_REQ_CODE_NEWS_CGY) {
			// get category id and send message to server
			int cgyId = data.getIntExtra("key_cgy_id", 99);
			// A new category deletes every stored message (null selection) and fetches both lists
			// again; choosing the same category fetches nothing.
			if (mCurCgyId != cgyId) {
				waitingDialogShow();
				mCurCgyId = cgyId;
				HKNewsApi.delMsg(mContext, null, null);
				getTopListInfo();
				getContentInfo(mCurCgyId, true);
			}
			// Rebuilding the adapter makes the list start at the top after the category screen,
			// even when the category is unchanged.
			mNeedSetAdapter = true;
			
		} else if (requestCode == ACTIVITY_REQ_CODE_PUSH_CNT) {
			// Returning from the content or image screen keeps the adapter, so the list keeps its
			// position.
			mNeedSetAdapter = false;
		} else if (requestCode == ACTIVITY_REQ_CODE_IMG_DETAIL) {
			mNeedSetAdapter = false;
		}
	}
	
	/**
	 * Router
	 * */
	private void getCategoryInfo() {
		HKHttpParameters params = new HKHttpParameters();
		params.add("msgId", MSGID_CATEGORY_INFO);
		// The "sum" value comes from HKNewsApi.checkSumCgyId; caseCategoryInfo treats a reply with
		// update 0 as nothing to change.
		params.add("sum", HKNewsApi.checkSumCgyId(mContext));
		HKAsyncHttpRunner.request("http://www.news-server.example/app/userGetCategory.php", params,
                        this);
	}
	
	private void getTopListInfo() {
		// An empty serial is replaced by a fixed fallback so the parameter is always sent.
		String serialNum = HKConfig.getSerialNum();
		if (TextUtils.isEmpty(serialNum)) {
			serialNum = "000000000000000";
		}
		// The week sent is getWeekNum's result minus one, computed the same way in getContentInfo.
		int weekNum = HKCommonUtils.getWeekNum(System.currentTimeMillis()) - 1;
		HKHttpParameters params = new HKHttpParameters();
		params.add("msgId", MSGID_TOPLIST_INFO);
		params.add("serianNum", serialNum);
		params.add("week", weekNum);
		// The timestamp comes from HKNewsApi.getMsgTimestamp for category 0 with the first-page
		// flag set.
		params.add("timestamp", HKNewsApi.getMsgTimestamp(mContext, 0, true));
		HKAsyncHttpRunner.request("http://www.news-server.example/app/userGetTop.php", params,
                        this);
	}
	
	private void getContentInfo(int cgyId, boolean isFirst) {
		String serialNum = HKConfig.getSerialNum();
		if (TextUtils.isEmpty(serialNum)) {
			serialNum = "000000000000000";
		}
		int weekNum = HKCommonUtils.getWeekNum(System.currentTimeMillis()) - 1;
		// isFirst true gives forward 0 (refresh) and false gives 1 (load more); the same flag
		// selects the stored timestamp, and caseContentInfo reads forward back from the reply.
		int forward = isFirst ? 0 : 1;
		
		HKHttpParameters params = new HKHttpParameters();
		params.add("msgId", MSGID_CONTENT_INFO);
		params.add("serianNum", serialNum);
		params.add("week", weekNum);
		params.add("timestamp", HKNewsApi.getMsgTimestamp(mContext, cgyId, isFirst));
		params.add("forward", forward);
		params.add("categoryId", cgyId);
		HKAsyncHttpRunner.request("http://www.news-server.example/app/userGetContent.php", params,
                        this);
	}
	
	/**
	 * case function
	 * */
	private int caseCategoryInfo(JSONObject jo) {
		// Uses the same result convention as caseTopListInfo, but doDataParse does not act on it
		// for category replies.
		int result = -1;
		
		try {
			//parse result
			int errCode = jo.getInt("errCode");
			if (errCode == 0) {
				int update = jo.getInt("update");
				if (update == 0) {
					//do nothing
					result = 0;
				} else {
					//get informations and update
					JSONArray ja = jo.getJSONArray("category");
					
					// Stored categories are deleted only when the reply carries at least one, so
					// an empty list keeps the existing ones.
					if (ja.length() <= 0) {
						//message is empty
						result = 0;
					} else {
						//Delete All Old Categories
						HKNewsApi.delCgy(mContext, null, null);
						
						// A missing field throws inside the loop, leaving the categories inserted
						// so far and the result at -1.
						for (int i = 0; i < ja.length(); i++) {
							JSONObject cjo = ja.getJSONObject(i);
							int cgyId = cjo.getInt("categoryId");
							String cgyName = cjo.getString("categoryName");
							String cgyIcon = cjo.getString("iconUrl");
							int cgyRank = cjo.getInt("rank");
							
							HKNewsCategoryData data = new HKNewsCategoryData();
							data.setCategoryId(cgyId);
							data.setName(cgyName);
							data.setIconUrl(cgyIcon);
							data.setOrderNum(cgyRank);
							
							HKNewsApi.insertCgy(mContext, data);
						}
						
						result = 1;
					}
				}
			}
		} catch (JSONException e) {
			HKLog.printExceptionStackTrace(e);
		}
		
		return result;
	}
	/**
	 * @return
	 * 	<0 error
	 * 	=0 empty
	 *  >0 ok
	 * */
	private int caseTopListInfo(JSONObject jo) {
		int result = -1;
		
		try {
			int errCode = jo.getInt("errCode");
			if (errCode == 0) {
				JSONArray ja = jo.getJSONArray("news");
				
				// An empty news array returns 0 and leaves the stored top-list rows in place.
				if (ja.length() <= 0) {
					result = 0;
				} else {
					// Delete old Top News
					HKNewsApi.delMsg(mContext, 
							"category_id=1",
							null);
					
					for (int i = 0; i < ja.length(); i++) {
						JSONObject njo = ja.getJSONObject(i);
						long serverId = njo.getLong("serverId");
						int cgyId = njo.getInt("categoryId");
						int action = njo.getInt("action");
						String title = njo.getString("title");
						String name = njo.getString("name");
						String summary = njo.getString("summary");
						String source = njo.getString("source");
						String url = njo.getString("url");
						String iconUrl1 = njo.getString("iconUrl1");
						String iconUrl2 = njo.getString("iconUrl2");
						String imgUrl2 = njo.getString("imgUrl2");
						long updateTime = njo.getLong("updateTime");
						// Priority 1 puts these rows above content rows in onResume's "priority
						// DESC" order.
						int priority = 1;
						
						HKNewsMessageData data = new HKNewsMessageData();
						data.setServerId(serverId);
						data.setCategoryId(cgyId);
						data.setActionId(action);
						data.setTitle(title);
						data.setName(name);
						data.setSummary(summary);
						data.setSource(source);
						data.setUrl(url);
						data.setThumbUrl1(iconUrl1);
						data.setThumbUrl2(iconUrl2);
						data.setImageUrl2(imgUrl2);
						data.setTimestamp(updateTime);
						data.setPriority(priority);
						
						HKNewsApi.insertMsg(mContext, data);
					}
					result = 1;
				}
			}
		} catch (JSONException e) {
			HKLog.printExceptionStackTrace(e);
		}
		
		return result;
	}
	
	private int caseContentInfo(JSONObject jo) {
		int result = -1;
		
		try {
			int errCode = jo.getInt("errCode");
			if (errCode == 0) {
				JSONArray ja = jo.getJSONArray("news");
				
				if (ja.length() <= 0) {
					result = 0;
				} else {
					// Example: forward 0, total 30 and 20 items means 10 were missed, so every row
					// whose category_id is not 1 is deleted before the 20 are inserted. Replies
					// with forward 1 never delete.
					int forward = jo.getInt("forward");
					int total = jo.getInt("total");
					if (forward == 0 && total > ja.length()) {
						HKLog.trace(TAG, "need delete all news, missed count:" + (total - ja.length()));
						//missed too many news, delete all non-headline news
						HKNewsApi.delMsg(mContext, 
								"category_id!=1",
								null);
					}
					
					for (int i = 0; i < ja.length(); i++) {
						JSONObject dataJO = ja.getJSONObject(i);
						long serverId = dataJO.getLong("serverId");
						int cgyId = dataJO.getInt("categoryId");
						int action = dataJO.getInt("action");
						String title = dataJO.getString("title");
						String name = dataJO.getString("name");
						String summary = dataJO.getString("summary");
						String source = dataJO.getString("source");
						String url = dataJO.getString("url");
						String iconUrl1 = dataJO.getString("iconUrl1");
						String iconUrl2 = dataJO.getString("iconUrl2");
						String imgUrl2 = dataJO.getString("imgUrl2");
						long updateTime = dataJO.getLong("updateTime");
						// Priority 0 puts content rows below the top-list rows in the list order.
						int priority = 0;
						
						HKNewsMessageData data = new HKNewsMessageData();
						data.setServerId(serverId);
						data.setCategoryId(cgyId);
						data.setActionId(action);
						data.setTitle(title);
						data.setName(name);
						data.setSummary(summary);
						data.setSource(source);
						data.setUrl(url);
						data.setThumbUrl1(iconUrl1);
						data.setThumbUrl2(iconUrl2);
						data.setImageUrl2(imgUrl2);
						data.setTimestamp(updateTime);
						data.setPriority(priority);

						HKNewsApi.insertMsg(mContext, data);
					}
					result = 1;
				}
			}
		} catch (JSONException e) {
			HKLog.printExceptionStackTrace(e);
		}
		
		return result;
	}
	
	private int caseUnreadInfo(JSONObject jo) {
		int result = -1;
		
		return result;
	}
	
	/**
	 * Call backs of HKAsyncHttpRunner
	 * */
	@Override
	public void onComplete(String response) {
		// The reply is delivered to mHandler 500 ms later, and parsing and database writes happen
		// there rather than in this callback.
		Message msg = mHandler.obtainMessage(HANDLER_DATA_PARSE, response);
		mHandler.sendMessageDelayed(msg, 500);
	}

	@Override
	public void onIOException(IOException e) {
		// I/O and HTTP failures skip parsing and go straight to the error outcome.
		HKLog.trace(TAG, "handler send msg, msg type: " + HANDLER_DATA_ERROR);
		mHandler.sendEmptyMessage(HANDLER_DATA_ERROR);
	}

	@Override
	public void onError(HKHttpException e) {
		HKLog.trace(TAG, "handler send msg, msg type: " + HANDLER_DATA_ERROR);
		mHandler.sendEmptyMessage(HANDLER_DATA_ERROR);
	}
	
}
