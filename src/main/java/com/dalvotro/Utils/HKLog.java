/*
 * Writes app log lines to logcat and, once init() has opened it, to a log file on external
 * storage, and packs the log files into a zip. error, warn and trace check the shared level, echo
 * to logcat with the thread id, then pass a tagged line to appendLog, which timestamps it and
 * flushes it to a buffered writer. The writer and the file are static state. init, destroy and
 * appendLog change them under the class lock. A file that reaches MAX_SIZE is renamed to a single
 * backup and a fresh file is started, so at most the current log and one backup remain, and
 * zipLogFiles bundles those two.
 */
package com.dalvotro.Utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalvotro.Config.HKConsts;
import com.dalvotro.HKApplication;
import com.dalvotro.R;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class HKLog {
    /**
     * Rotation threshold in bytes: 512 * 1024 = 524288. It is checked when init() opens the file
     * and after every appended line.
     */
    public static final int MAX_SIZE = 512 * 1024;  // 512k
    private static final String LOG_NAME = "FetalBeat.log";
    /**
     * Holds the previous log after rotation; any older backup is deleted first, so only one
     * generation is kept.
     */
    private static final String LOG_BACKUP_NAME = "FetalBeat-Bak.log";
    public static final String DATE_FORMAT = "MM-dd HH:mm:ss";

    /**
     * A call logs when LOG_LEVEL is at or below its own level. So LEVEL_TRACE (0) lets trace, warn
     * and error through, LEVEL_ERROR (2) lets only error through, and LEVEL_KEYPATH (3) lets none
     * of these three through.
     */
    public static final int LEVEL_TRACE = 0;
    public static final int LEVEL_WARNING = 1;
    public static final int LEVEL_ERROR = 2;
    public static final int LEVEL_KEYPATH = 3;
    public static final int LEVEL_NO_LOG = 4;

    /**
     * SimpleDateFormat is not thread-safe; this shared instance is used only inside the
     * synchronized appendLog.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat(DATE_FORMAT);

    private static FileWriter mFileWriter = null;
    private static BufferedWriter mBufferedWriter = null;
    private static File mFile = null;
    /**
     * Path of the last zip built in this process, kept so the next zipLogFiles() call can delete
     * it before writing a new one.
     */
    private static String mZipFileName;

    private static int LOG_LEVEL = LEVEL_TRACE;
    public static final String TAG = "HKLog";

    /**
     * Returns storage/APP_ROOT_DIRECTORY/APP_LOG_DIRECTORY, or an empty string when no external
     * storage path is available; callers treat empty as failure.
     */
    private static String getLogPath() {
        // 1. check SD/TF card
        String storagePath = HKCommonUtils.getExternalStoragePath();

        String strPath = "";
        if (TextUtils.isEmpty(storagePath)) {
            Log.e(TAG, "storagePath is invalid!");
            return strPath;
        } else{
            strPath = storagePath + File.separator +
                    HKConsts.APP_ROOT_DIRECTORY + File.separator + HKConsts.APP_LOG_DIRECTORY;
        }
        return strPath;
    }
    /**
     * Logger类初始化函数。创建指定目录，指定目录下的日志文件。
     *
     */
    public static synchronized void init() {
        String strPath = getLogPath();
        if (TextUtils.isEmpty(strPath)) {
            Log.e(TAG, "init failed!");
            return;
        }
        // 2. check if directory has existed and create
        HKCommonUtils.checkDirectory(strPath);

        String strFile = strPath + File.separator + LOG_NAME;
        String strBakFile = strPath + File.separator + LOG_BACKUP_NAME;
        // Closes any writer left from an earlier init(), so calling init() again, as appendLog
        // does on rotation, does not leave a second stream open on the file.
        destroy();

        // Set only when a file is newly created, so the header is written once per file and not on
        // each start that appends to an existing log.
        Boolean isWriteHeader = false;
        try {
            mFile = new File(strFile);
            if (!mFile.exists()) {
                mFile.createNewFile();
                isWriteHeader = true;
            } else {
                long filesize = mFile.length();
                // Example: a 600000-byte log at start exceeds 524288, so it becomes the backup and
                // logging restarts in an empty file.
                if (filesize >= MAX_SIZE) {
                    File bakFile = new File(strBakFile);
                    if (bakFile.exists()) {
                        bakFile.delete();
                    }
                    mFile.renameTo(bakFile);

                    mFile = null;
                    mFile = new File(strFile);
                    mFile.createNewFile();

                    isWriteHeader = true;
                }
            }
            // Append mode, so lines from earlier runs stay in the file.
            mFileWriter = new FileWriter(mFile,true);
            mBufferedWriter = new BufferedWriter(mFileWriter);
            if(isWriteHeader) {
                // Goes through trace(), so the header is written only when the level lets trace
                // lines through.
                HKLog.trace(TAG, getHeaderInfo());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logger类退出函数。关闭日志文件输出流。
     *
     */
    public static synchronized void destroy() {
        // Afterwards appendLog sees a null writer and logs to logcat only, until init() runs
        // again.
        try {
            mFile = null;
            if (null != mFileWriter) {
                mFileWriter.close();
                mFileWriter = null;
            }
            if (null != mBufferedWriter) {
                mBufferedWriter.close();
                mBufferedWriter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从异常对象提取堆栈信息
     *
     * @param e 异常
     * @return 堆栈信息
     */
    public static String getExceptionStactTrace(Exception e) {
        // Returns null for a null exception. Otherwise it returns the exception's toString()
        // followed by each stack frame on its own line.
        String msg = null;

        if (e != null) {
            msg = e.toString();
            StackTraceElement[] stack = e.getStackTrace();
            for (int i = 0; stack != null && i < stack.length; i++) {
                msg += "\n" + stack[i].toString();
            }
        }

        return msg;
    }

    /**
     * 打印异常堆栈信息
     *
     * @param e 异常
     */
    public static void printExceptionStackTrace(Exception e) {
        if (e != null) {
            // Each frame goes out as its own error line, so each one gets a timestamp and thread
            // id in the file.
            error("Exception", "Exception: " + e.toString());

            StackTraceElement[] stack = e.getStackTrace();
            for (int i = 0; stack != null && i < stack.length; i++) {
                error("Exception", stack[i].toString());
            }
        }
    }

    private static synchronized void appendLog(String text, String level) {
        // Without a successful init(), lines reach logcat only. One thread at a time writes, formats
        // the date and rotates.
        if(null == mBufferedWriter) {
            Log.e(TAG, "mBufferedWriter is null");
        } else {
            StringBuffer tmp = new StringBuffer();
            // Line layout for a trace from thread 12 with tag HKLog: "<MM-dd HH:mm:ss>\t
            // i\t12\tHKLog\t<content>\r\n".
            tmp.append(SDF.format(new Date()))
                    .append("\t ").append(level)
                    .append("\t").append(Thread.currentThread().getId())
                    .append("\t").append(text).append("\r\n");
            try {
                mBufferedWriter.write(tmp.toString());
                // Flushing every line keeps the file current for zipLogFiles() and for the length
                // check below.
                mBufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Once the file reaches MAX_SIZE, init() rotates it; the header trace it writes
                // goes into the new small file, and the log is closed first, so a line that init()
                // logs before it reopens (e.g. an unmounted card) reaches logcat only and does not loop.
                if(mFile != null && mFile.length() >= MAX_SIZE) {
                    destroy();
                    init();
                }
            }
        }

    }

    /**
     * error, warn and trace differ only in threshold, logcat priority and the level letter stored
     * in the file (e, w, i).
     */
    public static void error(final String tag, final String content) {
        if (LOG_LEVEL <= LEVEL_ERROR) {
            Log.e(tag, Thread.currentThread().getId() + "  " + content);
            appendLog(tag + '\t' + content, "e");
        }
    }
    public static void warn(final String tag, final String content) {
        if (LOG_LEVEL <= LEVEL_WARNING) {
            Log.w(tag, Thread.currentThread().getId() + "  " + content);
            appendLog(tag + '\t' + content, "w");
        }
    }
    public static void trace(final String tag, final String content) {
        if (LOG_LEVEL <= LEVEL_TRACE) {
            Log.i(tag, Thread.currentThread().getId() + "  " + content);
            appendLog(tag + '\t' + content, "i");
        }
    }

    /**
     * Logger类日志等级设置函数。可以设置的等级包括LEVEL_TRACE, LEVEL_WARNING, LEVEL_ERROR,
     * LEVEL_KEYPATH和LEVEL_NO_LOG。其中设置为LEVEL_NO_LOG相当于关闭LOG开关。
     *
     * @param priority 日志等级
     * @return void
     */
    private static void setPriority(int priority) {
        LOG_LEVEL = priority;
    }
    public static int getPriority() {
        return LOG_LEVEL;
    }
    /**
     * Accepts LEVEL_TRACE through LEVEL_KEYPATH (0 to 3). LEVEL_NO_LOG or any other value returns
     * false and leaves the level unchanged.
     */
    public static boolean openLog(int priority) {
        if(priority < LEVEL_NO_LOG && priority >= LEVEL_TRACE) {
            setPriority(priority);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Drops back to errors only rather than to LEVEL_NO_LOG, so error() still reaches logcat and
     * the file.
     */
    public static void closeLog() {
        setPriority(LEVEL_ERROR);
    }
    private static String getHeaderInfo() {
        // Device model, Android release, then the app's software and hardware versions, joined
        // with dashes.
        String HeaderInfo = Build.MODEL + "-" + Build.VERSION.RELEASE + "-" + HKConsts.SOFTWARE_VERSION + "-" + HKConsts.HARDWARE_VERSION;
        return HeaderInfo;
    }
    public static String zipLogFiles() {
        // 1. check if logPath is valid
        String logPath = getLogPath();
        if (TextUtils.isEmpty(logPath)) {
            error(TAG, "zipLogFiles | logPath is invalid!");
            return "";
        }
        // 2. if exists, delete zip file
        if (!TextUtils.isEmpty(mZipFileName)) {
            File fileTmp = new File(mZipFileName);
            if (fileTmp.exists()) {
                fileTmp.delete();
            }
        }
        // 3. assemble dump zip file's name
        mZipFileName = logPath + File.separator +
                HKApplication.getAppContext().getResources().getString(R.string.log_zip_name);
        // 4. log文件列表，当前log文件 + 最后一个备份文件
        String filelist[] = {
                logPath + File.separator + LOG_NAME,      // 当前log文件
                logPath + File.separator + LOG_BACKUP_NAME// 备份log文件
        };

        // 5. start to zip files
        try {
            // Logged before the streams open, so this line ends up inside the zipped current log.
            trace(TAG, "zip log attach start");

            File zipFile = new File(mZipFileName);
            final ZipOutputStream zos = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(zipFile)));
            int readLen = 4096;
            byte[] buffer = new byte[readLen];
            for (int i = 0; i < filelist.length; i++) {
                String entryName;
                FileInputStream fis;
                try {
                    if (filelist[i] == null || filelist[i].isEmpty()) {
                        continue;
                    }
                    File srcFile = new File(filelist[i]);
                    entryName = srcFile.getName();
                    fis = new FileInputStream(srcFile);
                } catch (Exception e) {
                    // skip files that cannot be opened, e.g. a missing backup log
                    printExceptionStackTrace(e);
                    continue;
                }
                // Entries are named by file name only, so the archive is flat.
                zos.putNextEntry(new ZipEntry(entryName));
                for (int len = fis.read(buffer, 0, readLen); len != -1; len = fis.read(buffer, 0, readLen)) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
                zos.closeEntry();
            }
            zos.close();

            trace(TAG, "zip end: feedback attach length: " + zipFile.length());
        } catch (Exception e) {
            printExceptionStackTrace(e);
            // A failure after the zip is opened returns an empty string, the same value as a
            // missing log path, so callers check for empty.
            return "";
        }

        return mZipFileName;
    }
}
