/*
 * Shows one news image: the thumbnail loads through an ImageFetcher with the shared cache, while a
 * background thread downloads the full image to a file. That thread always posts HANDLER_DONE with
 * the file path, or null if there is no URL or the download fails. doDone runs on the UI thread,
 * hides the progress bar and swaps in the decoded full image when there is one. Back returns
 * RESULT_OK, which lets the news list keep its adapter and scroll position.
 */
package com.dalvotro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvotro.Utils.HKLog;
import com.dalvotro.imgwork.ImageCache;
import com.dalvotro.imgwork.ImageFetcher;
import com.dalvotro.imgwork.ImageResizer;

import java.io.File;

/**
 * Image Detail: shows the thumbnail first, then the full image once it is downloaded.
 */
public class HKNewsImageDetailActivity extends Activity {
	private static final String TAG = "HKNewsImageDetailActivity";
	
	private static final int HANDLER_DONE					= 1000;
	
	/**
	 * Extra keys the caller uses for the thumbnail and full image URLs.
	 */
	public static final String INTENT_KEY_THUMB_URL			= "key_thumb_url";
	public static final String INTENT_KEY_IMAGE_URL			= "key_image_url";
	
	private Context mContext;
	
	private ImageResizer mImageWorker;
	private ImageView mImageView;
	private ProgressBar mProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_layout);
		
		mContext = this;
		
		Intent intent = getIntent();
		final String thumbUrl = intent.getStringExtra(INTENT_KEY_THUMB_URL);
		final String imageUrl = intent.getStringExtra(INTENT_KEY_IMAGE_URL);
		
		mImageView = (ImageView) findViewById(R.id.news_iv);
		mProgressBar = (ProgressBar) findViewById(R.id.news_wait_pb);

		mImageWorker = new ImageFetcher(mContext, 0);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache());
		// With no loading image nothing shows until the thumbnail arrives.
		mImageWorker.setLoadingImage(null);
		
		mImageWorker.loadImage(thumbUrl, mImageView);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String filePath = null;
				// The message is posted even when the path stays null, so doDone always hides the
				// progress bar.
				if (!TextUtils.isEmpty(imageUrl)) {
					File file = ImageFetcher.downloadBitmap(mContext, imageUrl);
					if (file != null) {
						filePath = file.toString();
					}
				} else {
					HKLog.error(TAG, "imageUrl is null");
				}
				
				Message msg = mHandler.obtainMessage(HANDLER_DONE, filePath);
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	/**
	 * HANDLER
	 * */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			HKLog.trace(TAG, "handler received msg type: " + msg.what);

			switch (msg.what) {
			case HANDLER_DONE:
				doDone((String)msg.obj);
				break;
			}
		}
	};
	
	private void doDone(String filePah) {
		mProgressBar.setVisibility(ProgressBar.GONE);
		if (!TextUtils.isEmpty(filePah)) {
			Bitmap bitmap = ImageFetcher.decodeSampledBitmapFromFile(filePah, 0, 0);
			// If decoding fails, the thumbnail stays on screen.
			if (bitmap != null) {
				mImageView.setImageBitmap(bitmap);
			}
		}
	}
	
	private void back() {
		Intent intent = new Intent();
		// RESULT_OK with a non-null intent is what HKNewsActivity needs before it sets
		// mNeedSetAdapter to false.
		setResult(RESULT_OK, intent);
		finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back goes through back() so a result is always set; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
	
}
