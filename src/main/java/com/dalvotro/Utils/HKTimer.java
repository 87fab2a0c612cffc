package com.dalvotro.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dalvotro.HKApplication;

/**
 * This class provides timers which are using AlarmManager statically.
 */
public final class HKTimer {
    public static final String TAG = "HKTimer";

    public static final int HPNS_TIMER_RESULT_OK = 0;
    public static final int HPNS_TIMER_RESULT_EXIST = -1;
    public static final int HPNS_TIMER_RESULT_ERROR = -2;

    /* alarm manager */
    private static AlarmManager mAM = null;
    /* first alarm id */
    private static final int HK_TIMERID_START = 0;

    /**
     * Valid ids run from HK_TIMERID_START up to, but excluding, HK_TIMERID_END; TIMER_NAME is
     * indexed by id.
     */
    public static final int HK_TIMERID_REMIND_NOTIFY = HK_TIMERID_START;  /* <0>remind */
    /* the total of alarms (exclusive upper bound of ids) */
    private static final int HK_TIMERID_END = 1;

    private static final String[] TIMER_NAME = new String[] {
            "REMIND_NOTIFY",     /* <0>remind */
            "ALL_MAX"
    };

    // alarm intent prefix
    private static final String INTENT_TIMER_PREFIX = "HK.";
    // signature permission (declared in the manifest) a sender needs below API 33
    private static final String TIMER_PERMISSION = "com.dalvotro.permission.TIMER";

    /**
     * Timer affair.
     */
    private static HKTimerObj[] mTimerObj = null;
    /**
     * Creates all HK_TIMERID_END slots on first use; index is not checked here, so callers must
     * validate it.
     */
    private static HKTimerObj getTimerObj(int index) {
        if (null == mTimerObj || mTimerObj.length == 0) {
            mTimerObj = new HKTimerObj[HK_TIMERID_END];
            for (int i = 0; i < mTimerObj.length; i++) {
                mTimerObj[i] = new HKTimerObj();
                mTimerObj[i].flag = false;
            }
        }
        return mTimerObj[index];
    }
    private static class HKTimerObj {
        /**
         * whether the alarm has been set in alarm manager
         */
        public boolean flag = false;

        /**
         * Pendingintent is an intent(containing packagename and class name) and
         * users or system can fetch it later.
         */
        public PendingIntent sender;
        // intent是闹铃广播所用的intent
        public Intent intent;
        // the context mReceiver is registered with for this id
        public Context receiverContext;
    }

    /**
     * This class is used for receiving the alarms when the alarm time is come.
     */
    private static class AlarmRecevier extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (null == context || null == intent) {
                HKLog.error(TAG, "onReceive | context/intent is/are null!");
                return;
            }

            final String category = intent.getAction();
            if (TextUtils.isEmpty(category)) {
                HKLog.error(TAG, "onReceive | category is empty!");
                return;
            }

            // The action has the form "HK." + id, so "HK.0" yields id 0 after the prefix is
            // stripped.
            if (!category.contains(INTENT_TIMER_PREFIX)) {
                HKLog.warn(TAG, "onReceive | category does not contain: " + INTENT_TIMER_PREFIX);
                return;
            }

            HKLog.trace(TAG, "timer expired, catetory: " + category);
            int timerId = HKConverter.string2Int(category.replace(INTENT_TIMER_PREFIX, ""));

            // Rejects ids that do not index mTimerObj or TIMER_NAME.
            if (timerId < HK_TIMERID_START || timerId >= HK_TIMERID_END) {
                HKLog.error(TAG, "timerId(" + timerId + ") is invalid!");
                return;
            }

            HKLog.trace(TAG, "timer " + TIMER_NAME[timerId] + " is expired");

            switch(timerId) {
                case HK_TIMERID_REMIND_NOTIFY:
                    /* <0> */
                    HKTimer.mTimerObj[timerId].flag = false;
                    HKApplication.setRemindNotify();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One receiver instance serves every timer id.
     */
    public static AlarmRecevier mReceiver = new AlarmRecevier();

    /**
     * If a timer specified hasn't been set in the alarm, this function will
     * set the timer in the alarm manager. If a timer has been set already,
     * it is left unchanged and HPNS_TIMER_RESULT_EXIST is returned.
     *
     * @param timerId The timer id, from HK_TIMERID_START up to (excluding)
     * HK_TIMERID_END
     * @param seconds If the alarm time needs to be set, this variable shoud be
     * set in order to control how long to run a alarm.
     * @return int HPNS_TIMER_RESULT_OK - timer OK,\n
     * HPNS_TIMER_RESULT_EXIST - timer exist,\n
     * HPNS_TIMER_RESULT_ERROR - error
     */
    private static synchronized int createTimer(final int timerId, final int seconds) {
        if (timerId >= HK_TIMERID_END || timerId < HK_TIMERID_START) {
            HKLog.error(TAG, "createTimer | timerId out of range, id is " + timerId);
            return HPNS_TIMER_RESULT_ERROR;
        }

        // Also guards callers that bypass setTimer().
        if (seconds <= 0) {
            HKLog.error(TAG, "createTimer | seconds <= 0!");
            return HPNS_TIMER_RESULT_ERROR;
        }
        // 计时事件timerObj正在处理事件，直接返回EXIST
        if (true == getTimerObj(timerId).flag) {
            HKLog.warn(TAG, "createTimer | timer event is processing, id is " + timerId);
            return HPNS_TIMER_RESULT_EXIST;
        }

        // 1. get ServiceContext
        Context serviceContext = HKApplication.getAppContext();
        if (null == serviceContext) {
            HKLog.error(TAG, "createTimer | serviceContext is null!");
            return HPNS_TIMER_RESULT_ERROR;
        }

        // 2. Set flag to make the alarm's time started.
        getTimerObj(timerId).flag = true;

        // 3. register alarm receiver in android manager
        String category = INTENT_TIMER_PREFIX + HKConverter.int2String(timerId);
        // Each id gets its own action, so the same receiver can tell the timers apart. It is
        // registered once per id with the app context, and for this app alone: not exported from
        // API 33 on, and below it only senders holding the app's signature permission reach it.
        if (serviceContext != getTimerObj(timerId).receiverContext) {
            getTimerObj(timerId).receiverContext = serviceContext;
            if (Build.VERSION.SDK_INT >= 33) {
                serviceContext.registerReceiver(mReceiver, new IntentFilter(category), Context.RECEIVER_NOT_EXPORTED);
            } else {
                serviceContext.registerReceiver(mReceiver, new IntentFilter(category), TIMER_PERMISSION, null);
            }
        }

        // 4. Initialize intent
        getTimerObj(timerId).intent = new Intent(category).setPackage(serviceContext.getPackageName());
        // Request code 0: intents with the same action resolve to the same PendingIntent, so one
        // id maps to one alarm. The intent goes to this app only and cannot be changed by others.
        getTimerObj(timerId).sender = PendingIntent.getBroadcast(
                serviceContext, 0, getTimerObj(timerId).intent, PendingIntent.FLAG_IMMUTABLE);


        // 5. 设置alarm时间
        long firstTime = SystemClock.elapsedRealtime();
        // elapsedRealtime() counts time since boot, including deep sleep; 60 seconds gives +60000
        // ms. seconds must be at most 2147483 for the int product to fit.
        firstTime += 1000*seconds;

        // 6. create an Alarm Manager using system service
        mAM = (AlarmManager)serviceContext.getSystemService(Context.ALARM_SERVICE);

        // 7. 注意timer的类型是ELAPSED_REALTIME_WAKEUP
        mAM.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, getTimerObj(timerId).sender);

        return HPNS_TIMER_RESULT_OK;
    }

    /**
     * This function is called for eliminating timer: it cancels the timer set
     * in alarm manager.
     *
     * @param timerId The timer id is same as createTimer,i.e,from
     * HK_TIMERID_START up to (excluding) HK_TIMERID_END.
     * @return int HPNS_TIMER_RESULT_OK - timer OK,\n
     * HPNS_TIMER_RESULT_EXIST - timer already removed,\n
     * HPNS_TIMER_RESULT_ERROR - error
     */
    private static synchronized int removeTimer(final int timerId) {
        // ids are checked before getTimerObj(), which does not check them itself.
        if (timerId >= HK_TIMERID_END || timerId < HK_TIMERID_START) {
            HKLog.error(TAG, "removeTimer | timerId out of range, id is " + timerId);
            return HPNS_TIMER_RESULT_ERROR;
        }

        // 再次进入时若timer事件flag为false，已经被removeTimer，直接返回EXIST
        if (!getTimerObj(timerId).flag) {
            HKLog.warn(TAG, "removeTimer | timer event is removed, id is " + timerId);
            return HPNS_TIMER_RESULT_EXIST;
        }

        // flag is only true after createTimer(), which assigns mAM, so mAM is set here. The
        // receiver stays registered and is not registered again by the next createTimer().
        mAM.cancel(getTimerObj(timerId).sender);

        getTimerObj(timerId).flag = false;
        return HPNS_TIMER_RESULT_OK;
    }

    /*--------------- 定时器外部包装接口函数------------------------
     * 以秒为单位控制定时器的接口
     */
    public static int setTimer(final int timerId, final int seconds) {
        // Public entry point; returns HPNS_TIMER_RESULT_OK, _EXIST or _ERROR from createTimer().
        if (seconds <= 0) {
            HKLog.error(TAG, "setTimer | seconds <= 0!");
            return HPNS_TIMER_RESULT_ERROR;
        }

        return createTimer(timerId, seconds);
    }

    public static int killTimer(final int timerId) {
        if (timerId >= HK_TIMERID_END || timerId < HK_TIMERID_START) {
            HKLog.error(TAG, "killTimer | timerId error, id is :" + timerId);
            return HPNS_TIMER_RESULT_ERROR;
        }

        return removeTimer(timerId);
    }
}
