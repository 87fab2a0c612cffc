/*
 * Fills each news list row from a database cursor. CursorAdapter calls newView to inflate a row
 * and bindView to fill it. bindView reads the row's columns, loads the category icon and up to two
 * thumbnails through one shared image fetcher, and sets a relative time label made by
 * getTimeString. Taps on the summary or on either image go to an optional
 * OnNewsListAdapterListener with that row's values, and getItem packs the text columns into an
 * HKNewsMessageData object.
 */
package com.dalvotro.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvotro.R;
import com.dalvotro.imgwork.ImageCache;
import com.dalvotro.imgwork.ImageFetcher;
import com.dalvotro.imgwork.ImageResizer;
import com.dalvotro.provider.HKNewsApi;
import com.dalvotro.provider.HKNewsMessageData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HKNewsListAdapter extends CursorAdapter{
	
	private Context mContext;
	
	public interface OnNewsListAdapterListener {
		
		/**
		 * When user click one summary string
		 * @param url
		 * @param name
		 * @param title
		 * @param summary
		 */
		public void onSummaryClick(String url, String name, String title, String summary);
		
		/**
		 * When user click the first image icon
		 * @param url
		 * @param name
		 * @param title
		 * @param summary
		 */		
		public void onImg1Click(String url, String name, String title, String summary);
		
		/**
		 * When user click the second image icon
		 * @param thumbUrl
		 * @param imgUrl
		 */		
		public void onImg2Click(String thumbUrl, String imgUrl);
		
	}
	
	private OnNewsListAdapterListener mListener;
	
	public void setListener(OnNewsListAdapterListener listener) {
		mListener = listener;
	}
	
	private LayoutInflater mInflater;
	
	private static final String TAG = "HKNewsListAdapter";

	private ImageResizer mImageWorker;	

	/**
	 * Every row shares a single image worker. It is given the cache from
	 * ImageCache.findOrCreateCache and no loading placeholder.
	 */
	public HKNewsListAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		
		mImageWorker = new ImageFetcher(mContext, 0);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache());
		mImageWorker.setLoadingImage(null);		
	}
	
	@Override
	public Object getItem(int position) {
		// Moves the cursor to position minus one, so position 3 reads row 2. Only url, name, title
		// and summary are copied into the result.
		HKNewsMessageData data = new HKNewsMessageData();
		Cursor cursor = getCursor();
		cursor.moveToPosition(position - 1);
		
		String url = cursor.getString(cursor.getColumnIndex("url"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String summary = cursor.getString(cursor.getColumnIndex("summary"));
		
		data.setUrl(url);
		data.setName(name);
		data.setTitle(title);
		data.setSummary(summary);
		
		return data;
	}

	@Override
	public void bindView(View v, final Context context, Cursor cursor) {
		// The row values are captured as final locals, so each click handler reports the row it
		// was bound with. Recycled views get new handlers on every bind.
		if (v != null) {
			final String url = cursor.getString(cursor.getColumnIndex("url"));
			final String name = cursor.getString(cursor.getColumnIndex("name"));
			final String title = cursor.getString(cursor.getColumnIndex("title"));
			final String summary = cursor.getString(cursor.getColumnIndex("summary"));
			final String thumbUrl2 = cursor.getString(cursor.getColumnIndex("thumbUrl2"));
			final String imgUrl2 = cursor.getString(cursor.getColumnIndex("imageUrl2"));
			
			ImageView icon = (ImageView)v.findViewById(R.id.msg_icon);
			TextView ti = (TextView)v.findViewById(R.id.msg_title);
			TextView time = (TextView)v.findViewById(R.id.msg_time);
			TextView src = (TextView)v.findViewById(R.id.msg_src);
			TextView summaryTxt = (TextView)v.findViewById(R.id.msg_summary);
			summaryTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mListener != null) {
						mListener.onSummaryClick(url, name, title, summary);
					}
				}
			});
			ImageView img1 = (ImageView)v.findViewById(R.id.msg_img1);
			img1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mListener != null) {
						mListener.onImg1Click(url, name, title, summary);
					}					
				}
			});
			ImageView img2 = (ImageView)v.findViewById(R.id.msg_img2);
			img2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mListener != null) {
						mListener.onImg2Click(thumbUrl2, imgUrl2);
					}					
				}
			});
			
			// The category id selects the icon URL through HKNewsApi and also decides below
			// whether the time label is shown.
			int cgyId = cursor.getInt(cursor.getColumnIndex("category_id"));			
			String iconUrl = HKNewsApi.getCgyUrlViaCgyId(mContext, cgyId);	
			mImageWorker.loadImage(iconUrl, icon);
			
			// The header shows the name column, or the title when the name is null or empty.
			if(TextUtils.isEmpty(name)) {
				ti.setText(title);
			} else {
				ti.setText(name);
			}
			// Rows in categories 1 and 2 hide the time label.
			if((cgyId == 1) || (cgyId == 2)) {
				time.setVisibility(View.GONE);
			} else {
				// The timestamp column holds seconds, so it is multiplied by 1000 to get the
				// milliseconds Date expects.
				final String timeStr = getTimeString(cursor.getLong(cursor.getColumnIndex("timestamp")) * 1000);
				time.setVisibility(View.VISIBLE);
				time.setText(timeStr);
			}
			final String source = cursor.getString(cursor.getColumnIndex("source"));
			src.setText(mContext.getString(R.string.news_source_prefix) + " " + source);
			summaryTxt.setText(summary);
			
			final String thumbUrl1 = cursor.getString(cursor.getColumnIndex("thumbUrl1"));
			// Each thumbnail view is hidden when its URL is empty. When it is hidden, no image is
			// loaded.
			if(TextUtils.isEmpty(thumbUrl1)) {
				img1.setVisibility(View.GONE);
			} else {
				img1.setVisibility(View.VISIBLE);
				mImageWorker.loadImage(thumbUrl1, img1);
			}
			if(TextUtils.isEmpty(thumbUrl2)) {
				img2.setVisibility(View.GONE);
			} else {
				img2.setVisibility(View.VISIBLE);
				mImageWorker.loadImage(thumbUrl2, img2);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return  mInflater.inflate(R.layout.news_list_item, parent, false);
	}
	
	/**
	 * Formats a millisecond timestamp relative to now. Both times are printed as
	 * "yyyy-MM-dd-HH-mm" and split on "-" into year, month, day, hour and minute fields, which are
	 * then compared as strings. Only the local date fields decide which branch runs.
	 */
	private String getTimeString(long timeStamp) {
		//Get current date time
		Date nDate = new Date();
        SimpleDateFormat nSdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm"); 
        String nStr = nSdf.format(nDate);
        // Get new add message created time
        Date tDate = new Date(timeStamp);
        SimpleDateFormat tSdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        String tStr = tSdf.format(tDate); 
        // Compare current year month day and target year month day
        String[] nStrs = nStr.split("-");
        String[] tStrs = tStr.split("-");
        String result = "";
        SimpleDateFormat spf = null;
        //
        // Case1: located in different year
        //
        if(!nStrs[0].equalsIgnoreCase(tStrs[0])){
        	spf = new SimpleDateFormat("yyyy" + mContext.getResources().getString(R.string.global_yyyy) +
        			"MM" + mContext.getResources().getString(R.string.global_mm) +
        			"dd" + mContext.getResources().getString(R.string.global_dd));
        	result = spf.format(tDate);
        } else if(!(nStrs[1].equalsIgnoreCase(tStrs[1]) && nStrs[2].equalsIgnoreCase(tStrs[2]))) { 
        	//
        	// Case2: located in same year different month or day
        	//
        	spf = new SimpleDateFormat("MM" + mContext.getResources().getString(R.string.global_mm) +
        			"dd" + mContext.getResources().getString(R.string.global_dd));
        	result = spf.format(tDate);
        } else {
        	//
        	// Case3: located in same year/month/day 
        	//        	
        	// Calculate hour and minute
        	int nMin = Integer.parseInt(nStrs[3]) * 60 + Integer.parseInt(nStrs[4]);
        	int tMin = Integer.parseInt(tStrs[3]) * 60 + Integer.parseInt(tStrs[4]);
        	// If greater than 1 hour
        	if((nMin - tMin) >= 60) {
        		result = (nMin - tMin) / 60 + mContext.getResources().getString(R.string.global_hour) + mContext.getResources().getString(R.string.global_before);
        	} else if(((nMin - tMin) < 60) && ((nMin - tMin) >= 1)){
        		// Less than 1 hour and more than 1 minute
        		result = nMin - tMin + mContext.getResources().getString(R.string.global_min) + mContext.getResources().getString(R.string.global_before);
        	} else {
        		// Less than 1 minute
        		if(((nMin - tMin) < 1) && ((nMin - tMin) >= 0)) {
        			result = (nMin - tMin) + mContext.getResources().getString(R.string.global_gg);
        		} else {
        			spf = new SimpleDateFormat("HH:mm");
        	        result = spf.format(tDate);
        		}
        	}
        }
        return result;		
	}

}
