package com.dalvotro.Utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Config.HKConsts;
import com.dalvotro.HKApplication;
import com.dalvotro.R;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKRecording;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 主要用于存放一些通用的工具函数的类
 */
public class HKCommonUtils {
	
	/** 开发者模式开关是否打开*/
	public static final int DEVELOP_ON = 1;
	/** 开发者模式开关是否关闭*/
	public static final int DEVELOP_OFF = 2;
	
	//class variables
	//---------------------------------------------------------------
	private static final String TAG = "CommonUtils";
	
	
	//class functions
	//---------------------------------------------------------------
	// methods for Sdcard
	/**
	 * 检查目录文件是否存在, 包含sdcard checking
	 * @param dir
	 */
	public static void checkDirectory(String dir) {
		if (dir == null || dir.isEmpty()) {
			return;
		}
		// Nothing is created unless external storage is mounted.
		if (isExternalStorageWriteable()) {
			File f = new File(dir);
			if (!f.exists()) {
				// An absolute path splits with an empty first segment. That segment becomes the
				// leading separator, so the rebuilt path stays absolute.
				String[] pathSeg = dir.split(File.separator);
				String path = "";
				for (String temp : pathSeg) {
					if (TextUtils.isEmpty(temp)) {
						path += File.separator;
						continue;
					} else {
						path += temp + File.separator;
					}
					File tempPath = new File(path);
					// A plain file sitting where a directory level belongs is deleted, so mkdirs
					// can create the directory in its place.
					if (tempPath.exists() && !tempPath.isDirectory()) {
						tempPath.delete();
					}
					tempPath.mkdirs();
				}
			} else if (!f.isDirectory()) {
				f.delete();
				f.mkdirs();
			}
		}
	}
	
	/**
	 * 删除文件夹的内容
	 * @param filePath 文件夹路径
	 * @param deleteThisPath 是否删除本身的路径
	 * @throws IOException
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath)
			throws IOException {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			// Children are removed first. The directory itself is deleted below only if it ended
			// up empty.
			if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFolderFile(files[i].getAbsolutePath(), true);
				}
			}
			if (deleteThisPath) {
				if (!file.isDirectory()) {
					file.delete();
				} else {
					if (file.listFiles().length == 0) {
						file.delete();
					}
				}
			}
		}
	}
	
	/**
	 * get audio path to save wav file
	 * audio path is at /sdcard/FetalBeat/Audio
	 * @return Returns the absolute path for audio files
	 */
	public static String getAudioPath() {
		String sdcard = getExternalStoragePath();
		String audioPath = null;
		if (sdcard != null && !sdcard.isEmpty()) {
			audioPath =  sdcard + File.separator + HKConsts.APP_ROOT_DIRECTORY
					+ File.separator + HKConsts.APP_AUDIO_DIRECTORY;
			checkDirectory(audioPath);
		}
		return audioPath;
	}
	
	/**
	 * get graphic path to save image files
	 * Image path is at /sdcard/FetalBeat/Graphic
	 * @return Returns the absolute path for graphic files
	 */
	public static String getGraphicPath() {
		String sdcard = getExternalStoragePath();
		String graphicPath = null;
		if (sdcard != null && !sdcard.isEmpty()) {
			graphicPath = sdcard + File.separator + HKConsts.APP_ROOT_DIRECTORY
					+ File.separator + HKConsts.APP_GRAPHIC_DIRECTORY;
			checkDirectory(graphicPath);
		}
		return graphicPath;
		
	}
	
	/**
	 * Check SD status and return the absolute path of external sd card
	 * @return the path of sd card
	 */
	public static String getExternalStoragePath() {
		String sdcard = null;
		if (isExternalStorageWriteable()) {
			sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		}else {
			HKLog.warn(TAG, "external storage is not writeable!");
		}
		
		return sdcard;
	}

	
	/**
	 * Return internal storage path for application
	 * @return internal storage path
	 */
	public static String getInternalStoragePath() {
		String sdcard = null;
		sdcard = HKApplication.getAppContext().getFilesDir().getAbsolutePath();

		return sdcard;
	}
	
	/**
	 * Checks if external storage is available for read and write
	 * @return true if writable, false otherwise
	 */
	public static boolean isExternalStorageWriteable() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 获得要播放音乐的标题
	 * @param context
	 * @param timestamp
	 * @return
	 */
	public static String getPlayTitle(Context context, long timestamp){
		//根据预产期计算怀孕天数
		String dueDate = HKConfig.getDueDate();
		long dd = getTimeStampFromString(dueDate);
		long date1 = getMidnightTime(dd)/1000;
		long date2 = getMidnightTime(timestamp)/1000;
		// Whole days from the due date to the timestamp. This is negative before the due date,
		// e.g. -10 when the timestamp falls ten days earlier.
		long week = (date2-date1)/HKConsts.ONE_DAY;
		// The due date counts as day 280 (40 weeks). Ten days before it gives 270, which is week
		// 38, day 4.
		int totalDay = (int)(HKConsts.TOTAL_DAYS + week);
		//总天数
		int tmp;
		
		tmp = totalDay / HKConsts.ONE_WEEK;
		int dayNum = totalDay % HKConsts.ONE_WEEK;
		
		// Only weeks 0 to 49 are shown. A zero due-date timestamp sends present-day timestamps far
		// past 49, so they get the invalid-date text.
		if(tmp < 50 && tmp >= 0){
			return String.format(context.getResources().getString(R.string.play_title_format),tmp,dayNum);
		}else {
			return context.getString(R.string.history_date_invalid);	
		}
	}
	
	/**
	 * Parse a yyyy-MM-dd date string into a timestamp
	 * @return the timestamp, or 0 if the string is empty or invalid
	 */
	private static long getTimeStampFromString(String timeString) {
		long timeStamp = 0;
		if (!TextUtils.isEmpty(timeString)) {
			// An empty or unparseable due date leaves the result at 0, so callers measure days
			// from the epoch rather than from a due date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");
			Date date = null;
			try {
				date = sdf.parse(timeString);
				if (date == null) {
					return timeStamp;
				}
			} catch (ParseException e) {
				e.printStackTrace();
				return timeStamp;
			}
			timeStamp = date.getTime();
		}
		return timeStamp;
	}
	
	/**
	 * 根据时间戳，获得该时间当天的周数(e.g. 23+4)以SpannableStringBuilder的形式表示
	 * @param context 上下文
	 * @param timestamp 所需要换算的时间戳
	 * @return 当天的周数，表示以SpannableStringBuilder的形式
	 */
	public static SpannableStringBuilder getWeekText(Context context, long timestamp) {
		
		String dueDate = HKConfig.getDueDate();
		long dd = getTimeStampFromString(dueDate);
		long date1 = getMidnightTime(dd)/1000;
		long date2 = getMidnightTime(timestamp)/1000;
		// Same day arithmetic as getPlayTitle, but with no range check. Out-of-range weeks are
		// returned as they are.
		long week = (date2-date1)/HKConsts.ONE_DAY;
		int totalDay = (int)(HKConsts.TOTAL_DAYS + week);
		//总天数
		int tmp;
		
		tmp = totalDay / HKConsts.ONE_WEEK;
		int dayNum = totalDay % HKConsts.ONE_WEEK;

		String str = tmp+"+"+dayNum;
		SpannableStringBuilder temp = new SpannableStringBuilder(str);

		// Shrinks the "+" and the day part to 60% size, so "38+4" shows the day smaller than the
		// week.
		temp.setSpan(new RelativeSizeSpan(0.6f), str.indexOf("+"), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
		return temp;
	}
	
	/**
	 * 根据时间戳，获得该时间当天处于孕期的第几周
	 * @param timestamp 所需要换算的时间戳
	 * @return 当天处于孕期的第几周
	 */
	public static int getWeekNum(long timestamp) {
		
		String dueDate = HKConfig.getDueDate();
		long dd = getTimeStampFromString(dueDate);
		long date1 = getMidnightTime(dd)/1000;
		long date2 = getMidnightTime(timestamp)/1000;
		long week = (date2-date1)/HKConsts.ONE_DAY;
		int totalDay = (int)(HKConsts.TOTAL_DAYS + week);
		//总天数
		int tmp = 0;
		
		tmp = totalDay / HKConsts.ONE_WEEK;

		return tmp;
	}
	
	
	/**
	 * 根据时间戳，获得该时间当天处于孕期的第几天
	 * @param timestamp 所需要换算的时间戳
	 * @return 当天处于孕期的第几天，相对于周来说
	 */
	public static int getWeekDay(long timestamp) {
		
		String dueDate = HKConfig.getDueDate();
		long dd = getTimeStampFromString(dueDate);
		long date1 = getMidnightTime(dd)/1000;
		long date2 = getMidnightTime(timestamp)/1000;
		long week = (date2-date1)/HKConsts.ONE_DAY;
		int totalDay = (int)(HKConsts.TOTAL_DAYS + week);
		//总天数
		
		return totalDay % HKConsts.ONE_WEEK;
	}
	
	/**
	 * get Midnight date by timestamp.
	 * @param timestamp
	 * @return
	 */
	public static long getMidnightTime(long timestamp){
		// Setting the hour to 24 rolls the date to 00:00 of the following day in the local time
		// zone. The result is the start of the next day, not of the same day. Both sides of every
		// day difference go through this method, so the offset cancels out.
		Date date = new Date(timestamp);
		date.setHours(24);
		date.setMinutes(0);
		date.setSeconds(0);
		return date.getTime();
	}
	
	/** 将Bitmap转化为byte array */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) { 
		ByteArrayOutputStream output = new ByteArrayOutputStream(); 
		// JPEG at quality 80, so the bytes are lossy and carry no alpha channel.
		bmp.compress(Bitmap.CompressFormat.JPEG, 80, output); 
		// Recycling happens after compress, which still has to read the pixels.
		if (needRecycle) { 
		 bmp.recycle(); 
		} 
	    
		// The bytes are taken before close. Closing a ByteArrayOutputStream does not discard its
		// buffer either way.
		byte[] result = output.toByteArray(); 
		try {
		 output.close();
		} catch (Exception e) {
		 e.printStackTrace();
		}
	    
		return result; 
	}
	
	/**
	 * Copy some sample to a specified location.
	 * @param rsId The id of raw resource which is the sample
	 * @param context  The resource to generate InputStream
	 * @param dst The destination path of sample
	 */
	public static void copyRawSampleFile(int rsId, Context context, String dst) {
		File toFile=new File(dst);  
		// Never overwrites: it returns without copying if the destination already exists or its
		// parent directory is missing.
		if(!toFile.getParentFile().exists() || toFile.exists())
			return;
		try (InputStream is = context.getResources().openRawResource(rsId);
		    FileOutputStream fos = new FileOutputStream(dst)) {
	        byte[] buffer = new byte[8192];     		      
            int count = 0;    
            while (( count = is.read(buffer)) > 0) {   
            	fos.write(buffer, 0, count);               
            }    
		} catch (Exception e) {
			HKLog.printExceptionStackTrace(e);
		}      
	}
	
	/**
	 * Copy part or all file to another file
	 * @param src Source file path
	 * @param dst Destination file path
	 * @param length length to copy(from the head of src), if the length is 0, which means copy the whole file
	 */
	private static void copyPartFile(String src, String dst, long length)	{  
		if(TextUtils.isEmpty(src) || TextUtils.isEmpty(dst))	{
			return;
		}
			
		File fromFile = new File(src);
		File toFile = new File(dst);
			if(!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead() 
					|| !toFile.getParentFile().exists())	{
			return;	 
					}
			// An existing destination is removed first, so the copy always starts from an empty
			// file.
			if(toFile.exists())	{		  
				toFile.delete();	 
			}  
       try (FileInputStream fosfrom = new FileInputStream(fromFile);
            FileOutputStream fosto = new FileOutputStream(toFile)) {
            byte bt[] = new byte[1024];    
            int c;
            int len = 0;
            // Stops before writing the read that would push the total past length, so the copy is
            // never longer than length. A length of 0 disables the limit and copies everything.
            while ((c = fosfrom.read(bt)) > 0) {
                len = len + c;
                // With 512000 and full 1024-byte reads, 500 reads are written (512000 bytes). The
                // 501st read makes 513024 and ends the loop unwritten.
                if(len > length && length != 0)	{
                	break;
                }
                fosto.write(bt, 0, c);    
            }    
        } catch(Exception ex) {    
        	HKLog.printExceptionStackTrace(ex);    
        } 
	}
	
	/**
	 * Copy the whole file to another file
	 * @param src Source file path
	 * @param dst Destination file path
	 */
	public static void copyFile(String src, String dst)	{
		copyPartFile(src, dst, 0);
	}
	
	/**
	 * Copy the first 500k part of file to another file
	 * @param src Source file path
	 * @param dst Destination file path
	 */
	public static void copyAndCutFile(String src, String dst)	{
		// 512000 bytes is 500 × 1024, the "500k" in the comment above.
		copyPartFile(src, dst, 512000L);
	}
	
	//helper
	
	/**
	 * Format a millisecond to secon, using a specific string format
	 * @param milliseconds
	 * @param timeFormatString
	 * @return
	 */
	public static String getTimeString(long milliseconds, String timeFormatString) {
		String result = null;
		try {
			SimpleDateFormat sdf;
			// The default pattern gives a 14-digit string with no separators. An invalid pattern
			// is caught and the method returns null.
			if (TextUtils.isEmpty(timeFormatString) )
				sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			else
				sdf = new SimpleDateFormat(timeFormatString);
			// A zero or negative time formats the current moment instead.
			if (milliseconds <= 0)
				result = sdf.format(new Date());
			else
				result = sdf.format(new Date(milliseconds));
		} catch (Exception e) {
			HKLog.printExceptionStackTrace(e);
		}
		
		return result;
	}
	
	/**
	 * 初始化开发者选项
	 */
	public static void initSettingOption() {
		//检查提醒默认值
		if (HKConfig.getRemindTime() <= 0) {
			// Seven days expressed in seconds (604800).
			HKConfig.setRemindTime(7 * 24 * 3600);
		}
		
		//检查开发者模式 
		if(HKConfig.getDevelopmentMode() <= 0) {
			HKConfig.setDevelopmentMode(DEVELOP_OFF);
			HKLog.closeLog();
		} else {
			if (HKConfig.getDevelopmentMode() == DEVELOP_ON) {
				HKLog.openLog(0);
			} else {
				HKLog.closeLog();
			}
		}
	}
	
	/**
	 * Check whether file whith the path exists
	 * @param fileName
	 * @return true if file exists, otherwise return false.
	 */
	public static boolean isFileExist(String fileName) {
		boolean result = false;
		if (TextUtils.isEmpty(fileName))
			return false;
		File file = new File(fileName);
		result = file.exists();
		return result;
	}
	
	/**
	 * Get file size
	 * @param fileName
	 * @return 0 if file does not exist or is not valid path
	 */
	public static long getFileSize(String fileName) {
		long result =0;
		if (TextUtils.isEmpty(fileName))
			return result;
		File file = new File(fileName);
		// File.length gives 0 for a path that does not exist.
		result = file.length();
		return result;
	}
	
	/**
	 * 删除某个文件
	 * @param filePath 文件路径
	 */
	public static void deleteFile(String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			File file = new File(filePath);
			file.delete();
		}
	}
	
	public static long getSDcardAvailaleSize() {
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Available bytes converted to whole megabytes. 262144 free blocks of 4096 bytes gives
		// 1024.
		return availableBlocks * blockSize / 1024 / 1024;
	}
	
	/**
	 * 返回特定路径图片的Orientation角度
	 * @param filePath 图片的存储路径
	 * @return 图片的角度
	 */
	public static int getExifOrientation (String filePath) {
		int degree = 0;

		if (TextUtils.isEmpty(filePath)) return degree;
		
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filePath);
		} catch (IOException ex) {
			HKLog.printExceptionStackTrace(ex);
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				// Only the three pure rotations map to a degree. Normal, flipped and missing
				// orientations all give 0.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}
		return degree;
	}
	
	/**
	 * Rotate the Bitmap watching the orientation EXIF attribute
	 * @param b The Bitmap to rotate
	 * @param degrees The rotation degree
	 * @return Suitable Bitmap result
	 */
	public static Bitmap rotateBitmap (Bitmap b, int degrees) {
		if (degrees != 0 && b != null) {
			Matrix m = new Matrix();
			m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
			try {
				Bitmap rotated = Bitmap.createBitmap(
						b, 0, 0, b.getWidth(), b.getHeight(), m, true);
				// createBitmap may return the same object when nothing changes. The input is
				// recycled only when a distinct bitmap came back. Callers must use the returned
				// bitmap, not the one they passed in.
				if (b != rotated) {
					b.recycle();
					b = rotated;
				}
			} catch (OutOfMemoryError ex) {
				// We have no memory to rotate. Return the original bitmap.
				HKLog.error(TAG, "We have no memory to rotate. Return the original bitmap.");
			}
		}
		return b;
	}
	
	/**
	 * Resize specific image to output resolution
	 * @param bitmap Input bitmap
	 * @param w Output width
	 * @param h Output height
	 * @param needRecycle Need recycle the input bitmap or not
	 * @return Return the output bitmap, otherwise return null if error happened.
	 */
	public static Bitmap resizeImage(Bitmap bitmap,int w, int h,boolean needRecycle)
	{
		if (bitmap == null) return null;
		Bitmap BitmapOrg = bitmap;
		int width = BitmapOrg.getWidth();
		int height = BitmapOrg.getHeight();
		int newWidth =w;
		int newHeight = h;
		// Independent scale per axis, so the aspect ratio is not kept. Resizing 200×100 to 100×100
		// scales by 0.5 and 1.0.
		float scaleWidth = ((float)newWidth)/width;
		float scaleHeight = ((float)newHeight)/height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(BitmapOrg, 0, 0,
		                          width, height, matrix, true);
		// The input is recycled only on request, when it is still live and is not the object
		// returned.
		if (needRecycle && !BitmapOrg.isRecycled() && resizedBitmap != BitmapOrg)
			BitmapOrg.recycle();
		
		return  resizedBitmap;

	}
	
	/**
	 * Save the Bitmap object to file
	 * @param bitmap Input bitmap
	 * @param filePath Output file path, should be valid path
	 * @return Return true if the operation was successful, otherwise return false.
	 */
	public static boolean saveBitmap2file(Bitmap bitmap, String filePath){
		boolean result = false;
		if (bitmap == null || TextUtils.isEmpty(filePath)) return result;
		OutputStream outputStream = null; 
		// Always written as PNG at quality 100. For PNG, compress ignores the quality value.
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG; 
		int quality = 100; 
		try { 
			outputStream = new FileOutputStream(filePath); 
			result = bitmap.compress(format, quality, outputStream); 
		} catch (FileNotFoundException ex) { 
			HKLog.printExceptionStackTrace(ex);
		} finally { 
			if (outputStream != null) { 
				try { 
					outputStream.close(); 
				} catch (IOException ex) { 
					HKLog.printExceptionStackTrace(ex);
				} 
			} 
		} 
		return result;
	}
	
	/**
	 * Save the byte array to specific path
	 * @param stream data to save
	 * @param filepath valid file path
	 */
	public static void saveStream2File(byte[] stream, String filepath) {
		if(stream == null || TextUtils.isEmpty(filepath)) return;
		FileOutputStream outputStream = null;
		try {
			File f = new File(filepath);
			// Missing parent directories are created, and an existing file is replaced rather than
			// appended to.
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			if (f.exists()) {
				f.delete();
			}
			f.createNewFile();
			
			outputStream = new FileOutputStream(f);
			outputStream.write(stream);
			outputStream.flush();
		} catch (IOException ex) {
			HKLog.printExceptionStackTrace(ex);
		} finally {
			if (outputStream != null) { 
				try { 
					outputStream.close(); 
				} catch (IOException ex) { 
					HKLog.printExceptionStackTrace(ex);
				} 
			} 
		}
	}
	
	/**
	 * 判断飞行模式是否打开
	 * @param context 上下文
	 * @return 如果打开返回true
	 * 否则返回false
	 */
	public static boolean isAirModeOn(Context context) {
		  int result = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
		  // Any stored value other than 1, including the default 0, means airplane mode is off.
		  return result == 1;
		
	}
	
	/**
	 * 设置飞行模式
	 * @param context 上下文
	 * @param enabling 是否启用飞行模式
	 * 若为true，则启用飞行模式 
	 * 若为false，则解除飞行模式
	 */
	public static void setAirplaneMode(Context context, boolean enabling){
		 Settings.System.putInt(
				   context.getContentResolver(),
				   Settings.System.AIRPLANE_MODE_ON, enabling?1:0);//设置  
		 Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		
		 // The broadcast carries the new state under the key "state", matching the value just
		 // stored.
		 intent.putExtra("state", enabling);//设置数据  
		
		 context.sendBroadcast(intent);//发送广播
	}
	
	
	/** ---------- for development */
	public static void addSample(Context context) {
		// The array is read positionally: duration in seconds, average rate, beat values, then
		// beat times.
		String[] datas = context.getResources().getStringArray(R.array.sample_data);
		// Seconds are converted to milliseconds for duration_time.
		long duration = Long.valueOf(datas[0]) * 1000;
		int avg = Integer.valueOf(datas[1]);
		String beatValue = datas[2];
		String beatTime = datas[3];
		
		String pathfirst = getAudioPath() + File.separator + "sample.wav";
		copyRawSampleFile(R.raw.sample, context, pathfirst);
		ContentValues values = new ContentValues();
		values.put("type", HKRecording.TYPE_SAMPLE);
		values.put("avg_heart_rate", avg);
		String time = "1361138400000";//yyyy-mm-dd HH:mm:ss SSS (2013-02-18 06:00:00 000)
		long curTime = Long.parseLong(time);
		values.put("record_time", curTime);
		values.put("duration_time", duration);
		values.put("beat_value", beatValue);
		values.put("beat_time", beatTime);
		values.put("path1", pathfirst);
		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(
				HKRecording.CONTENT_URI, values);
		// The second row links to the first through remote_id. It is written only if the first
		// insert returned a URI.
		if (uri != null) {
			int id = (int) ContentUris.parseId(uri);
			ContentValues baseValues = new ContentValues();
			baseValues.put("type", HKRecording.TYPE_SAMPLE);
			baseValues.put("record_time", curTime);
			baseValues.put("remote_id", id);
			baseValues.put("title", avg);
			resolver.insert(HKBase.CONTENT_URI, baseValues);
		}
	}
	
	public static void copyRawMusic(Context context) {
		// Without writable external storage no music is copied. Each file is copied only if it is
		// not already present.
		if (getAudioPath() == null) return;
		
		String musicpath1 = getAudioPath() + File.separator + context.getString(R.string.PLEASURE_MUSIC_1) + ".mp3";
		String musicpath2 = getAudioPath() + File.separator + context.getString(R.string.PLEASURE_MUSIC_2) + ".mp3";
		String musicpath3 = getAudioPath() + File.separator + context.getString(R.string.PLEASURE_MUSIC_3) + ".mp3";
		if (!isFileExist(musicpath1)) {
			copyRawSampleFile(R.raw.yaolan_1, context, musicpath1);
		}
		if (!isFileExist(musicpath2)) {
			copyRawSampleFile(R.raw.yaolan_2, context, musicpath2);
		}
		if (!isFileExist(musicpath3)) {
			copyRawSampleFile(R.raw.yaolan_3, context, musicpath3);
		}
	}
	
	/*
	 * Clear the current configuration, usually be used to quit application
	 */
	public static void clearAllConfig() {
		HKConfig.setRegistrationStatus(0);
		HKConfig.setDueDate("");
		HKConfig.setBirthday("");
		HKConfig.setUserName("");
		HKConfig.setFlightModeFlag(true);
		HKConfig.setWeek(0);
		HKConfig.setNeedCreateSample(true);
		HKConfig.setSinaToken("");
		HKConfig.setSinaExpiresTime(0L);
		// Runs after the resets above, so the remind time and development mode defaults are
		// reapplied. The development mode itself is not reset here.
		initSettingOption();
		
		HKConfig.setAdultMode(false);
		HKConfig.setAutoBackupMode(true);
		HKConfig.setNoWifiBackupMode(false);
		HKConfig.setNoLongerNotice(true);
		
		HKConfig.setServerVersion("");
		HKConfig.setNoNotifyHowUseFlag(false);
		HKConfig.setMixBabyNoNotifyFlag(false);
		HKConfig.setMixMamaNoNotifyFlag(false);
		HKConfig.setWeiBoFoucs(true);
		HKConfig.setPushTime(0L);
		HKConfig.setPushTitle("");
		HKConfig.setPushContent("");
		HKConfig.setPushUrl("");
		
		HKConfig.setVoiceMode(false);
		HKConfig.setBroadCastMode(true);
		
		HKConfig.setMusicTip(true);
		HKConfig.setSleepTip(true);
		HKConfig.setSexTip(true);
		HKConfig.setRemindKey(true);
	}
	
	// TODO put in a new type for string utils
	/**
	 * Get the suffix name of the path String given
	 * @param string The path String given
	 * @return The suffix of the string, min size is 2, which equals the begin of '.', return empty string if string invalid
	 */
	public static String getSuffixName (String string) {
		String suffix = "";
		if (TextUtils.isEmpty(string)) {
			return suffix;
		} else {
			// Returns the text after the last dot. "a.b.mp3" gives "mp3", and a trailing dot gives
			// "".
			if (!string.contains(".")) {
				return suffix;
			} else if (string.length() < 2) {
				return suffix;
			} else {
				try {
					suffix = string.substring(string.lastIndexOf(".") + 1);//取最后一个.之后的字符串
				} catch (Exception ex) {
					HKLog.printExceptionStackTrace(ex);
				}	
			}
		}
		return suffix;
	}
	
	/**
	 * Check whether the string end with given suffix or not
	 * @param string
	 * @param suffix
	 * @param ignoreCase
	 * @return If ignoreCase is set true, then return whether the lowercase string ends with lowercase suffix or not
	 */
	public static boolean checkStringSuffix (String string, String suffix, boolean ignoreCase) {
		boolean result = false;
		// An empty string is never reported as having a suffix, even an empty one.
		if (!TextUtils.isEmpty(string)) {
			String str = string;
			String sff = suffix;
			if (ignoreCase) {
				str = string.toLowerCase();
				sff = suffix.toLowerCase();
			}
			result = str.endsWith(sff);
		}
		return result;
	}
	
	/**
	 * 替换字符串中存在的oldstring，替换为newstring
	 * @param source
	 * @param oldstring
	 * @param newstring
	 * @return
	 */
	public static String IgnoreCaseReplace(final String source,final String oldstring,final String newstring){
		
		 // oldstring is compiled as a regular expression, so characters such as "." or "*" act as
		 // patterns. In newstring, "$" and "\" are treated specially by replaceAll.
		 Pattern p = Pattern.compile(oldstring,Pattern.CASE_INSENSITIVE);
		 Matcher m = p.matcher(source);
	
		 String ret = m.replaceAll(newstring);
				 
		 return ret;
	}
	
	/**
	 * 判断是否连接对应wifi
	 * @param context
	 * @return 连接结果，true 已连接wifi   false 未连接wifi
	 */
	public static boolean isWifiConnected(Context context){
		// A null context falls back to the application context.
		if(context == null)
			context = HKApplication.getAppContext();
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * 判断是否使用gprs 联网
	 * @param context
	 * @return 联网结果，true 使用gprs联网  false 未使用gprs联网
	 */
	public static boolean isGprsConnected(Context context)	{
		if(context == null)
			context = HKApplication.getAppContext();
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return networkInfo != null && networkInfo.isConnected();
	}
	
	/**
	 * 判断是否连接网络
	 * @param context
	 * @return  连接网络结果，如果连接网络返回true，否则返回false
	 */
	public static boolean isNetworkConnected(Context context)	{
		boolean isOK = false;
		
		if(context == null)
			context = HKApplication.getAppContext();
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State currentState = networkInfo == null ? null : networkInfo.getState();	// 获取wifi连接状态

		boolean isWifiOK = false;
		// Only Wi-Fi and mobile networks are checked. Other connection types count as not
		// connected.
		if(NetworkInfo.State.CONNECTED == currentState)	{
			isWifiOK = true;
		}
		
		boolean isGprsOK = false;
		networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		currentState = networkInfo == null ? null : networkInfo.getState(); 
		if(NetworkInfo.State.CONNECTED == currentState)
		{
			isGprsOK = true;
		}
		
		if(isGprsOK || isWifiOK)	{
			isOK = true;
		}
		
		return isOK;
	}
	
	/**
	 * Convert dip to px
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dip2px(Context context, float dpValue) {  
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    // The 0.5 rounds positive results to the nearest pixel. 3 dp at density 1.5 is 4.5, which
	    // gives 5.
	    return (int) (dpValue * scale + 0.5f);  
	}  
	
	
	/** 
	 * Convert px to dip
	 */  
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse. 5 px at density 1.5 is 3.33, which gives 3.
		return (int) (pxValue / scale + 0.5f);
	}
}
