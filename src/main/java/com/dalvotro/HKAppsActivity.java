/*
 * Shows a two-column grid of four built-in features, with a row of partner tiles fetched from a
 * server below it. onCreate wires up the grid, whose adapter sizes each cell from the screen
 * width, and then starts the partner request. The HTTP runner reports back through the
 * HKHttpRequestListener callbacks, and onComplete passes the response to doDataParse on the UI
 * thread. doDataParse turns each JSON partner entry into an HKPartnerData, and addPartnerView
 * builds a clickable tile for it whose icon is loaded by the shared ImageWorker. Tapping a tile
 * opens that partner's action URL in whichever app handles it.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.imgwork.ImageCache;
import com.dalvotro.imgwork.ImageFetcher;
import com.dalvotro.imgwork.ImageWorker;
import com.dalvotro.net.HKAsyncHttpRunner;
import com.dalvotro.net.HKHttpException;
import com.dalvotro.net.HKHttpParameters;
import com.dalvotro.net.HKHttpRequestListener;
import com.dalvotro.provider.HKPartnerData;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HKAppsActivity extends Activity implements HKHttpRequestListener{
	private static String TAG = HKAppsActivity.class.getSimpleName();
	private Context mContext;
	private GridView mAppsView;
	private HKAppsAdapter mAdapter;
	/** screen width **/
	private int screenWidth;
	private LinearLayout mPartnerView;
	/**
	 * Loads partner icons from their URLs into the tiles built by addPartnerView.
	 */
	private ImageWorker mImageWorker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.apps_layout);
		HKLog.trace(TAG, "Enter the apps detail page");
		mContext = this;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;// 获取屏幕分辨率宽度，
		Button btnBack = (Button)findViewById(R.id.app_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//go back
				HKLog.trace(TAG, "Click the back button");
				finish();
			}
		});
		mAppsView = (GridView)findViewById(R.id.apps_grid_view);
		// Grid labels come from apps_name_list, and the array order must match both position
		// switches: the click listener and getView each assume music, sleep, gender and movement
		// at positions 0 to 3.
		mAdapter = new HKAppsAdapter(mContext, getResources().getStringArray(R.array.apps_name_list));
		mAppsView.setAdapter(mAdapter);
		mAppsView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map to features in the same order that getView draws their icons, and
				// any position past 3 does nothing.
				switch (position) {
				case 0:
					//open musical
					openMusicalPage();
					break;
				case 1:
					//open sleep
					openSleepPage();
					break;
				case 2:
					//open gender
					openGenderPage();
					break;
				case 3:
					//open movement
					openMovementPage();
					break;
				default:
					break;
				}
			}
		});
		
		mPartnerView = (LinearLayout)findViewById(R.id.partner_view);
		// The loader and its cache are set up before getPartner, because addPartnerView calls
		// loadImage for every tile the response adds.
		mImageWorker = new ImageFetcher(mContext, 0);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache());
		// No placeholder image is shown while an icon downloads.
		mImageWorker.setLoadingImage(null);
		getPartner();
	}
	
	private void openSleepPage() {
		// The sleep and music entries both open HKMixingActivity and differ only in which extra
		// they pass, each set to false.
		Intent intent = new Intent(this, HKMixingActivity.class).putExtra("sleep_music", false);
		startActivity(intent);
	}

	private void openMusicalPage() {
		Intent intent = new Intent(this, HKMixingActivity.class).putExtra("isMaMaMode", false);
		startActivity(intent);
	}
	
	private void openGenderPage() {
		Intent intent = new Intent(mContext, HKGenderActivity.class);
		mContext.startActivity(intent);
	}

	private void openMovementPage() {
		Intent intent = new Intent(mContext, HKMovementActivity.class);
		mContext.startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Started here and stopped in onPause, so the analytics session and HKARAbnormalUtil are
		// active only while this page is in the foreground.
		MobclickAgent.onResume(this);
		HKARAbnormalUtil.getInstance().start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		HKARAbnormalUtil.getInstance().stop();
	}
	
	private void addPartnerView(HKPartnerData partner) {
		// A null partner is logged and skipped, so no tile is added for it.
		if(partner == null) {
			HKLog.error(TAG, "partner is null");
			return ;
		}
		int width = getResources().getDimensionPixelOffset(R.dimen.partner_item_width);
		int topMargin = getResources().getDimensionPixelOffset(R.dimen.global_padding_top) / 2;
		LinearLayout bgLayout = new LinearLayout(mContext);
		// Each tile is a square of partner_item_width pixels, centred horizontally, with
		// global_grid_space as its left margin.
		LayoutParams params = new LayoutParams(width, width);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins(getResources().getDimensionPixelOffset(R.dimen.global_grid_space), 0, 0, 0);
		bgLayout.setLayoutParams(params);
		bgLayout.setOrientation(LinearLayout.VERTICAL);
		bgLayout.setBackgroundResource(R.drawable.partner_item_selector);
		ImageView icon = new ImageView(mContext);
		// The icon's height is two thirds of the tile's, with weight 2 against the label's 1. For
		// example, a 90 px tile gives a 60 px icon with a top margin of half global_padding_top.
		LayoutParams paramsImg = new LayoutParams(LayoutParams.MATCH_PARENT, width * 2 / 3);
		paramsImg.topMargin = topMargin;
		paramsImg.weight = 2.0f;
		paramsImg.gravity = Gravity.CENTER;
		icon.setLayoutParams(paramsImg);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mImageWorker.loadImage(partner.getIconUrl(), icon);
		bgLayout.addView(icon);
		TextView text = new TextView(mContext);
		LayoutParams paramsText = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		paramsText.weight = 1.0f;
		paramsText.gravity = Gravity.CENTER;
		text.setLayoutParams(paramsText);
		text.setGravity(Gravity.CENTER);
		// The label size is half of the apps_item_name_size dimension, as getDimension returns it
		// in pixels.
		text.setTextSize(getResources().getDimension(R.dimen.apps_item_name_size) / 2);
		text.setTextColor(getResources().getColor(R.color.partner_name_color));
		text.setText(partner.getName());
		bgLayout.addView(text);
		bgLayout.setClickable(true);
		// The listener captures this partner, so each tile opens its own entry's action URL.
		bgLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//go to partner page
				openUrl(partner);
			}
		});
		// Tiles are appended in the order doDataParse delivers them, which is the JSON array
		// order; rank is stored on the data but not used for placement.
		mPartnerView.addView(bgLayout);
	}
	
	private void openUrl(HKPartnerData partner) {
		Intent intent = new Intent();
		// A generic VIEW intent lets the system choose the app for the URL, such as a browser for
		// a web address.
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(partner.getActionUrl());
		intent.setData(content_url);
		startActivity(intent);
	}
	
	private void getPartner() {
		HKHttpParameters params = new HKHttpParameters();
		// msgId 5 tags the request, and doDataParse accepts only a reply that carries the same
		// msgId.
		params.add("msgId", 5);
		params.add("sum", 0);
		// The request is asynchronous; the result arrives at this activity through onComplete,
		// onIOException or onError.
		HKAsyncHttpRunner.request("https://partner.example/api/userGetPartner.php", params, this);
	}
	
	private void doDataParse(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// Replies with another msgId or a nonzero errCode are ignored, and no tiles are added.
			if(jsonObject.getInt("msgId") == 5) {
				int errCode = jsonObject.getInt("errCode");
				if(errCode == 0) {
					JSONArray jsonArray = jsonObject.getJSONArray("partner");
					if(jsonArray.length() > 0) {
		                // Each entry needs id, name, actionUrl, iconUrl and rank. A missing or
		                // mistyped key throws JSONException and ends the loop, so earlier entries
		                // keep their tiles and later ones are dropped.
		                for (int i = 0; i < jsonArray.length(); i++) {
		                    JSONObject partner = jsonArray.getJSONObject(i);
		                    HKPartnerData data = new HKPartnerData();
		                    data.setPartnerId(partner.getInt("id"));
		                    data.setName(partner.getString("name"));
		                    data.setActionUrl(partner.getString("actionUrl"));
		                    data.setIconUrl(partner.getString("iconUrl"));
		                    data.setRank(partner.getInt("rank"));
		                    addPartnerView(data);
		                }
					}
				}
			}
		} catch (JSONException e) {
			HKLog.printExceptionStackTrace(e);
		}
	}
	
	/**
	 * doDataParse adds views, so it runs on the UI thread.
	 */
	@Override
	public void onComplete(final String response) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doDataParse(response);
			}
		});
	}

	/**
	 * Network and protocol failures are only logged; the partner row stays empty and nothing
	 * retries.
	 */
	@Override
	public void onIOException(IOException e) {
		HKLog.printExceptionStackTrace(e);
	}

	@Override
	public void onError(HKHttpException e) {
		HKLog.printExceptionStackTrace(e);
	}

	/**
	 * Supplies the four feature cells. getItem returns null and getItemId returns 0 because the
	 * click listener works only from the position.
	 */
	public class HKAppsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private String[] mDataSource;

		public HKAppsAdapter(Context context, String[] array) {
			inflater = LayoutInflater.from(context);
			mDataSource = array;
		}

		@Override
		public int getCount() {
			// A null label array gives an empty grid.
			return mDataSource == null ? 0 : mDataSource.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Views are inflated and sized only on first use. Recycled views reuse the ViewHolder
			// stored in their tag, so the sizing is not redone.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.apps_grid_item, null);
				holder.llAppsBg = (LinearLayout) convertView.findViewById(R.id.apps_bg);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.apps_icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.apps_name);
				// The cell side is (screenWidth minus three 20-dp gaps) / 2, for two columns. For
				// example, with a 1080 px width and dip2px returning 60 for 20, each cell is (1080
				// - 180) / 2 = 450 px square.
				AbsListView.LayoutParams param = new AbsListView.LayoutParams((screenWidth - HKCommonUtils.dip2px(mContext, 20)*3)/2, (screenWidth - HKCommonUtils.dip2px(mContext, 20)*3)/2);
				// The icon is 3/7 of the cell width by 5/7 of its height; a 450 px cell gives 192
				// by 321 px after integer division.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(param.width * 3 / 7, param.height * 5 / 7);
				holder.ivIcon.setLayoutParams(params);
				convertView.setLayoutParams(param);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Background and icon are set on every call, including for recycled views, so a cell
			// at positions 0 to 3 always shows its own look.
			switch (position) {
			case 0:
				holder.llAppsBg.setBackgroundResource(R.drawable.apps_music_selector);
				holder.ivIcon.setImageResource(R.drawable.app_music_icon);
				break;
			case 1:
				holder.llAppsBg.setBackgroundResource(R.drawable.apps_sleep_selector);
				holder.ivIcon.setImageResource(R.drawable.app_sleep_icon);
				break;
			case 2:
				holder.llAppsBg.setBackgroundResource(R.drawable.apps_gender_selector);
				holder.ivIcon.setImageResource(R.drawable.app_gender_icon);
				break;
			case 3:
				holder.llAppsBg.setBackgroundResource(R.drawable.apps_movement_selector);
				holder.ivIcon.setImageResource(R.drawable.app_movement_icon);
				break;
			default:
				break;				
			}
			// The label is read straight from the array, so position must be within its length.
			holder.tvName.setText(mDataSource[position]);
			return convertView;
		}

		/**
		 * Holds the three child views found at inflation, so getView can skip findViewById when a
		 * view is reused.
		 */
		public final class ViewHolder {
			public LinearLayout llAppsBg;
			public ImageView ivIcon;
			public TextView tvName;
		}
	}
}
