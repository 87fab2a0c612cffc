/*
 * Wraps each saved app setting in a static getter and setter pair, each bound to one fixed key in
 * HKPreferences, so callers never handle key strings; the class holds no state of its own. Strings
 * and longs are passed through with their own types, while booleans are stored as ints: mostly 1
 * for true, but 0 for true under the remind and sample keys. Getters decode with different tests
 * (== 0, == 1, != 0, != 1), so a stored value outside 0 and 1 is read differently depending on the
 * key. No call order is required; a getter called before its setter returns whatever HKPreferences
 * yields for an absent key.
 */
package com.dalvotro.Config;

import com.dalvotro.Utils.HKPreferences;

/**
 * Key strings are the saved identity of each value: changing a literal leaves values saved under
 * the old key unread, and two methods sharing a literal would overwrite each other.
 */
public class HKConfig {
    /*
     * 注册标志
     */
    public static int getRegistrationStatus() {

        // Returns the raw int; no status codes are defined or range-checked here, so callers
        // decide what each value means.
        return HKPreferences.getIntegerValue("reg_status");
    }

    public static void setRegistrationStatus(int st) {
        HKPreferences.setIntegerValue("reg_status", st);
    }

    // 提醒key
    public static boolean getRemindKey() {

        // Inverted sense: true only when the stored int is exactly 0, which is what setRemindKey
        // writes for true; 1, or any other value such as 2, reads as false.
        return (HKPreferences.getIntegerValue("remind_key") == 0);
    }

    public static void setRemindKey(boolean b) {
        // Writes 0 for true and 1 for false, matching the == 0 test in getRemindKey.
        HKPreferences.setIntegerValue("remind_key",
                b ? 0 : 1);
    }

    // 预产期
    public static void setDueDate(String str) {
        // No date format is imposed here; the string goes to HKPreferences as given, so every
        // writer and reader of this key must agree on one format, as with birthday_date and
        // activation_time.
        HKPreferences.setStringValue("due_date",
                str);
    }

    public static String getDueDate() {
        return HKPreferences.getStringValue("due_date");
    }

    // 宝宝生日
    public static void setBirthday(String day) {
        HKPreferences.setStringValue("birthday_date", day);
    }

    public static String getBirthday() {
        return HKPreferences.getStringValue("birthday_date");
    }

    /*
     * 用户姓名
     */
    public static void setUserName(String user_name) {
        HKPreferences.setStringValue("user_name", user_name);
    }

    public static String getUserName() {
        return HKPreferences.getStringValue("user_name");
    }

    /*
     * 飞行模式
     */
    public static void setFlightModeFlag(boolean flag) {
        HKPreferences.setIntegerValue("flight_mode", flag ? 1 : 0);

    }

    public static boolean getFlightModeFlag() {
        // Uses a strict == 1 test, unlike the != 0 getters below: a stored 2 reads false here but
        // would read true in, for example, getAdultMode.
        return HKPreferences.getIntegerValue("flight_mode") == 1;
    }

    /*
     * 显示第几周
     */
    public static void setWeek(int week) {
        HKPreferences.setIntegerValue("week_num", week);
    }

    public static int getWeek() {
        return HKPreferences.getIntegerValue("week_num");
    }

    /*
     * 是否需要创建范例（存储值取反：0 表示需要）
     */
    public static void setNeedCreateSample(boolean need) {
        // Inverted encoding like remind_key: true is stored as 0 and false as 1.
        HKPreferences.setIntegerValue("need_create_sample", need ? 0 : 1);
    }

    public static boolean getNeedCreateSample() {
        // Only an exact 1 reads false; 0, 2 or -1 all read true, so a key that yields 0 when
        // absent reports that a sample is needed.
        return HKPreferences.getIntegerValue("need_create_sample") != 1;
    }

    public static void setSinaToken(String token) {
        HKPreferences.setStringValue("token", token);
    }

    public static String getSinaToken() {
        return HKPreferences.getStringValue("token");
    }

    public static void setSinaExpiresTime(long expiresTime) {
        // The expiry is kept as a long under the key "expiresTime"; its unit is not fixed here and
        // is whatever the caller passes.
        HKPreferences.setLongValue("expiresTime", expiresTime);
    }

    public static long getSinaExpiresTime() {
        return HKPreferences.getLongValue("expiresTime");
    }

    /*
     * 提醒时间（分钟）
     */
    public static void setRemindTime(int remindTime) {
        // Minutes, per the comment above; the int is passed on as given with no range check, so 0
        // or negative values are not rejected.
        HKPreferences.setIntegerValue("remind_time", remindTime);
    }

    public static int getRemindTime() {
        return HKPreferences.getIntegerValue("remind_time");
    }

    /*
     * 延期、联盟商标记
     */
    public static void setDevelopmentMode(int flag) {
        // Takes an int rather than a boolean, so more than two states can be stored; the meaning
        // of each value is not defined in this class.
        HKPreferences.setIntegerValue("development_flag", flag);
    }

    public static int getDevelopmentMode() {
        return HKPreferences.getIntegerValue("development_flag");
    }

    /*
     * 成人模式
     */
    public static void setAdultMode(boolean adultMode) {
        HKPreferences.setIntegerValue("adult_flag", adultMode ? 1 : 0);
    }

    public static boolean getAdultMode() {
        // Any nonzero value reads true, while setAdultMode only writes 0 or 1; the later != 0
        // getters decode the same way.
        return HKPreferences.getIntegerValue("adult_flag") != 0;
    }

    /*
     * 自动备份
     */
    public static void setAutoBackupMode(boolean autoBackupMode) {
        HKPreferences.setIntegerValue("auto_backup_flag", autoBackupMode ? 1
                : 0);
    }

    public static boolean getAutoBackupMode() {
        return HKPreferences.getIntegerValue("auto_backup_flag") != 0;
    }

    /*
     * 非Wifi备份
     */
    public static void setNoWifiBackupMode(boolean noWifiBackupMode) {
        // Nothing here links this flag to auto_backup_flag; the two are stored and read
        // independently.
        HKPreferences
                .setIntegerValue("no_wifi_backup_flag", noWifiBackupMode ? 1 : 0);
    }

    public static boolean getNoWifiBackupMode() {
        return HKPreferences.getIntegerValue("no_wifi_backup_flag") != 0;
    }

    /*
     * 不再提示
     */
    public static void setNoLongerNotice(boolean flag) {
        HKPreferences.setIntegerValue("no_longer_notice", flag ? 1 : 0);
    }

    public static boolean getNoLongerNotice() {
        return HKPreferences.getIntegerValue("no_longer_notice") != 0;
    }

    /*
     * 序列号
     */
    public static void setSerialNum(String serialNum) {
        // Serial number, phone number and activation time are independent keys; nothing here keeps
        // them consistent with activation_flag.
        HKPreferences.setStringValue("serial_num", serialNum);
    }

    public static String getSerialNum() {
        return HKPreferences.getStringValue("serial_num");
    }

    /*
     * 电话号码
     */
    public static void setPhoneNum(String phoneNum) {
        HKPreferences.setStringValue("phone_num", phoneNum);
    }

    public static String getPhoneNum() {
        return HKPreferences.getStringValue("phone_num");
    }

    /*
     * 激活时间
     */
    public static void setActivationTime(String time) {
        HKPreferences.setStringValue("activation_time", time);
    }

    public static String getActivationTime() {
        return HKPreferences.getStringValue("activation_time");
    }

    /*
     * 激活标志
     */
    public static void setActivation(boolean isActivation) {
        HKPreferences.setIntegerValue("activation_flag", isActivation ? 1 : 0);
    }

    public static boolean getActivation() {
        return HKPreferences.getIntegerValue("activation_flag") != 0;
    }

    /*
     * 数据上传标志
     */
    public static void setUserInfoUpload(boolean uploaded) {
        HKPreferences.setIntegerValue("user_info_upload_flag",
                uploaded ? 1 : 0);
    }

    public static boolean getUserInfoUpload() {
        return HKPreferences.getIntegerValue("user_info_upload_flag") != 0;
    }

    /*
     * 服务器版本号
     */
    public static void setServerVersion(String version) {
        HKPreferences.setStringValue("server_version", version);
    }

    public static String getServerVersion() {
        return HKPreferences.getStringValue("server_version");
    }

    /*
     * push
     */
    public static void setPushContent(String content) {
        // The push title, content, URL and time are written by separate calls, so a reader between
        // calls can see a title from one push and content or URL from another unless callers write
        // them together.
        HKPreferences.setStringValue("push_content", content);
    }

    public static String getPushContent() {
        return HKPreferences.getStringValue("push_content");
    }

    public static void setPushTitle(String title) {
        HKPreferences.setStringValue("push_title", title);
    }

    public static String getPushTitle() {
        return HKPreferences.getStringValue("push_title");
    }

    public static void setPushUrl(String url) {
        HKPreferences.setStringValue("push_url", url);
    }

    public static String getPushUrl() {
        return HKPreferences.getStringValue("push_url");
    }

    public static void setPushTime(long time) {
        HKPreferences.setLongValue("push_time", time);
    }

    public static long getPushTime() {
        return HKPreferences.getLongValue("push_time");
    }

    public static void setMixMamaNoNotifyFlag(boolean flag) {
        // True is stored as 1 under "mama_notify_flag"; the baby variant below uses the same
        // encoding under its own key.
        HKPreferences.setIntegerValue("mama_notify_flag", flag ? 1 : 0);
    }

    public static boolean getMixMamaNoNotifyFlag() {
        return HKPreferences.getIntegerValue("mama_notify_flag") != 0;
    }

    public static void setMixBabyNoNotifyFlag(boolean flag) {
        HKPreferences.setIntegerValue("baby_notify_flag", flag ? 1 : 0);
    }

    public static boolean getMixBabyNoNotifyFlag() {
        return HKPreferences.getIntegerValue("baby_notify_flag") != 0;
    }

    public static void setNoNotifyHowUseFlag(boolean flag) {
        HKPreferences.setIntegerValue("no_notify_howto_use", flag ? 1 : 0);
    }

    public static boolean getNoNotifyHowUseFlag() {
        return HKPreferences.getIntegerValue("no_notify_howto_use") != 0;
    }

    public static void setWeiBoFoucs(boolean flag) {
        HKPreferences.setIntegerValue("focus_flag", flag ? 1 : 0);
    }

    public static boolean getWeiBoFoucs() {
        return HKPreferences.getIntegerValue("focus_flag") != 0;
    }

    public static void setVoiceMode(boolean flag) {
        HKPreferences.setIntegerValue("voice_flag", flag ? 1 : 0);
    }

    public static boolean getVoiceMode() {
        return HKPreferences.getIntegerValue("voice_flag") != 0;
    }

    public static void setBroadCastMode(boolean flag) {
        HKPreferences.setIntegerValue("broadcast_flag", flag ? 1 : 0);
    }

    public static boolean getBroadCastMode() {
        return HKPreferences.getIntegerValue("broadcast_flag") != 0;
    }

    public static void setMusicTip(boolean flag) {
        HKPreferences.setIntegerValue("musictip_flag", flag ? 1 : 0);
    }

    public static boolean getMusicTip() {
        return HKPreferences.getIntegerValue("musictip_flag") != 0;
    }

    public static void setSleepTip(boolean flag) {
        HKPreferences.setIntegerValue("sleeptip_flag", flag ? 1 : 0);
    }

    public static boolean getSleepTip() {
        return HKPreferences.getIntegerValue("sleeptip_flag") != 0;
    }

    public static void setSexTip(boolean flag) {
        HKPreferences.setIntegerValue("sextip_flag", flag ? 1 : 0);
    }

    public static boolean getSexTip() {
        return HKPreferences.getIntegerValue("sextip_flag") != 0;
    }

    /**
     * 录音提示
     */
    public static void setRecAudioRemind1(boolean flag) {
        // The two recording reminders use separate keys, so each can be dismissed independently.
        HKPreferences.setIntegerValue("rec_audio_remind1_flag", flag ? 1 : 0);
    }

    public static boolean getRecAudioRemind1() {
        return HKPreferences.getIntegerValue("rec_audio_remind1_flag") != 0;
    }

    public static void setRecAudioRemind2(boolean flag) {
        HKPreferences.setIntegerValue("rec_audio_remind2_flag", flag ? 1 : 0);
    }

    public static boolean getRecAudioRemind2() {
        return HKPreferences.getIntegerValue("rec_audio_remind2_flag") != 0;
    }

    /**
     * 上次录音时间
     */
    public static void setLastRecordTime(long recordTime) {
        // Holds a time as a long, not a 0/1 flag, under the key "rec_last_rec_time_flag"; the unit
        // comes from the caller.
        HKPreferences.setLongValue("rec_last_rec_time_flag", recordTime);
    }

    public static long getLastRecordTime() {
        return HKPreferences.getLongValue("rec_last_rec_time_flag");
    }

    /**
     * SVN
     */
    public static int getSvnNum() {
        // Plain int; HKConsts has a separate string constant HK_SVN_NUM, and nothing here compares
        // the two.
        return HKPreferences.getIntegerValue("svn_num");
    }

    public static void setSvnNum(int num) {
        HKPreferences.setIntegerValue("svn_num", num);
    }

    /**
     * ACTIVE_NUM
     */
    public static int getActiveNum() {
        return HKPreferences.getIntegerValue("active_num");
    }

    public static void setActiveNum(int num) {
        HKPreferences.setIntegerValue("active_num", num);
    }

    /**
     * 待删除的数据ID
     */
    public static String getNeedDelIds() {
        // All IDs share one string value, so the list format (separator, order) must be built and
        // parsed the same way by every caller; each call passes the whole list, so adding one ID
        // means reading, extending and writing it back.
        return HKPreferences.getStringValue("delete_ids");
    }

    public static void setNeedDelIds(String ids) {
        HKPreferences.setStringValue("delete_ids", ids);
    }
}
