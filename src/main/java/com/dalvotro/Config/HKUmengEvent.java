/*
 * Defines fixed strings in two groups: EVENT_ID_* values that name user actions on each screen,
 * and KEY_* values that name attributes going with those events, often the event's value plus a
 * suffix. Only the values matter to whatever receives them, so renaming a constant is harmless,
 * while editing a value changes the identifier seen downstream. Values are case-sensitive and are
 * sometimes shorter than, or worded differently from, the constant name.
 */
package com.dalvotro.Config;

public class HKUmengEvent {
    // 主界面
    public final static String EVENT_ID_MAIN_MIX_BABY = "goto_mix_baby";
    /**
     * The main-screen values carry a "goto_" prefix that the constant names lack.
     */
    public final static String EVENT_ID_MAIN_MIX_MAMA = "goto_mix_mama";
    public final static String EVENT_ID_MAIN_RECORDING = "goto_recording";
    public final static String EVENT_ID_MAIN_SAVE = "goto_save";

    // 提醒
    public final static String EVENT_ID_REMIND_SUMMARY = "remind_summary";

    /**
     * The three detail variants share the prefix "remind_detail_" and differ only by suffix.
     */
    public final static String EVENT_ID_REMIND_DETAIL_MAMA = "remind_detail_mama";

    public final static String EVENT_ID_REMIND_DETAIL_BABY = "remind_detail_baby";

    public final static String EVENT_ID_REMIND_DETAIL_INFO = "remind_detail_info";

    // 录音
    public final static String EVENT_ID_RECORDING = "recording";

    // 播放
    public final static String EVENT_ID_PLAY = "play";

    // 混合
    public final static String EVENT_ID_MIXING = "mixing";

    // 录音(激活)
    public final static String EVENT_ID_REC_ACTIVATION = "rec_activation";

    // 录音(购买)
    public final static String EVENT_ID_REC_PURCHASE = "rec_purchase";

    // 寻找胎心（购买）
    public final static String EVENT_ID_FINDHEART_PURCHASE = "findheart_purchase";

    // 录音（录音中拔出耳机提示）
    public final static String EVENT_ID_REC_RECORDING_PLUG_OUT = "rec_recording_plug_out";

    // 录音（录音实时检测Finger Off提示）
    public final static String EVENT_ID_REC_RECORDING_INVALID_DATA = "rec_recording_invalid_data";

    // 录音（录音界面）
    public final static String EVENT_ID_REC_RECORDING_HOME = "rec_recording_home";

    // 录音（标记）
    public final static String EVENT_ID_REC_TAG = "rec_tag";

    // 录音（寻找胎心）
    public final static String EVENT_ID_REC_FIND_BEAT = "rec_find_beat";

    // 历史（增加）
    public final static String EVENT_ID_HISTORY_ADD = "hisory_add";

    // 历史（删除）
    public final static String EVENT_ID_HISTORY_DEL = "hisory_del";

    // 历史（范例）
    public final static String EVENT_ID_HISTORY_ENJOY_SAMPLE = "hisory_enjoy_sample";

    // 设置（推广）
    public final static String EVENT_ID_SHARE = "share";

    // 设置（分享至微信好友）
    public final static String EVENT_ID_SHARE_FRIEND = "share_weixin_friend";

    // 设置（分享至朋友圈）
    public final static String EVENT_ID_SHARE_FRIEND_CIRCLE = "share_weixin_friend_circle";

    // 设置（分享至新浪）
    public final static String EVENT_ID_SHARE_SINA_WEIBO = "share_sina_weibo";

    // 设置（分享至用Email）
    public final static String EVENT_ID_SHARE_EMAIL = "share_email";

    // 设置List（购买）
    public final static String EVENT_ID_MORE_PURCHASE = "more_purchase";

    // 设置List（设置预产期）
    public final static String EVENT_ID_MODIFY_CHILDBIRTH_DATE = "modify_childbirth_date";

    // 设置List（设置宝宝的名字）
    public final static String EVENT_ID_MODIFY_NAME = "modify_name";

    // 设置List（成人模式开关）
    public final static String EVENT_ID_ADULT_MODE_SWITCH = "adult_mode_switch";

    // 设置List（语音开关）
    public final static String EVENT_ID_VOICE_SWITCH = "voice_switch";

    // 设置List（调试开关）
    public final static String EVENT_ID_DEBUG_SWITCH = "debug_switch";

    // 设置List（广播模式开关）
    public final static String EVENT_ID_BROADCAST_SWITCH = "broadcast_switch";

    // 设置List（更改提示时间）
    public final static String EVENT_ID_MODIFY_REMIND_TIME = "modify_remind_time";

    // 设置List（清空日志）
    public final static String EVENT_ID_CLEAR_DATE = "clear_date";

    // 设置List（反馈）
    public final static String EVENT_ID_FEEDBACK = "feedback";

    // 设置List（打分）
    public final static String EVENT_ID_GRADE = "grade";

    // 设置List（检查更新）
    public final static String EVENT_ID_MORE_CHECK_UPDATE = "more_check_update";

    // 设置List（关于）
    public final static String EVENT_ID_ABOUT = "about";

    // 关于（免责声明）
    public final static String EVENT_ID_ABOUT_DISCLAIMER = "about_disclaimer";

    // 激活（申请）
    public final static String EVENT_ID_ACT_CHECK_SERIAL_NUM = "act_check_serial_num";

    /**
     * Paired with KEY_ALIPAY_RESUTL and KEY_ALIPAY_CODE below, whose values share the "alipay_"
     * prefix.
     */
    public final static String EVENT_ID_ALIPAY = "alipay";

    public final static String KEY_ALIPAY_RESUTL = "alipay_result";
    public final static String KEY_ALIPAY_CODE = "alipay_code";

    /**
     * Value is the value of EVENT_ID_ACT_CHECK_SERIAL_NUM plus "_flag"; the verify-code key below
     * follows the same pattern.
     */
    public final static String KEY_ACT_CHECK_SERIAL_NUM_FLAG = "act_check_serial_num_flag";

    // 激活（提交）
    public final static String EVENT_ID_ACT_CHECK_VERIFY_CODE = "act_check_verify_code";

    public final static String KEY_CHECK_VERIFY_CODE_FLAG = "act_check_verify_code_flag";

    // 激活（重新提交）
    public final static String EVENT_ID_ACT_RETRY_VERIFY_CODE = "act_retry_verify_code";

    // 激活已经激活
    public final static String EVENT_ID_ACT_ACTIVATED = "act_activated";

    // 声明
    public final static String EVENT_ID_REG_DISCLAIMER = "reg_disclaimer";

    // 引导页面
    public final static String EVENT_ID_REVIEW_GUIDE = "review_guide";

    // 用户手册
    public final static String EVENT_ID_REVIEW_USERGUIDE = "review_userguide";
    /**
     * Each user-guide section appends its own suffix to "review_userguide", the value of
     * EVENT_ID_REVIEW_USERGUIDE, e.g. "review_userguide_faq".
     */
    public final static String EVENT_ID_REVIEW_USERGUIDE_USE = "review_userguide_use";
    public final static String EVENT_ID_REVIEW_USERGUIDE_PARAM = "review_userguide_param";
    public final static String EVENT_ID_REVIEW_USERGUIDE_COMPATIBILITY = "review_userguide_compatibility";
    public final static String EVENT_ID_REVIEW_USERGUIDE_FIND_BEAT = "review_userguide_find_beat";
    public final static String EVENT_ID_REVIEW_USERGUIDE_MAINTERANCE = "review_userguide_mainterance";
    public final static String EVENT_ID_REVIEW_USERGUIDE_SAFETY = "review_userguide_safety";
    public final static String EVENT_ID_REVIEW_USERGUIDE_FAQ = "review_userguide_faq";
    public final static String EVENT_ID_REVIEW_USERGUIDE_FUN = "review_userguide_fun";
    public final static String EVENT_ID_REVIEW_USERGUIDE_KNOWLEDGE = "review_userguide_knowledge";

    public final static String KEY_MIXING_NAME = "mixing_name";

    /**
     * Mixed case: "remind_detail_WEEK" must be matched exactly, since Java string comparison is
     * case-sensitive.
     */
    public final static String KEY_REMIND_DETAIL_WEEK = "remind_detail_WEEK";

    /**
     * Recording keys use the shorter "rec_" prefix; the value is "rec_avg_heartrate", not the
     * constant's full wording.
     */
    public final static String KEY_RECORDING_AVG_HEARTRATE = "rec_avg_heartrate";

    public final static String KEY_RECORDING_NAME = "rec_name";

    public final static String KEY_RECORDING_TIME = "rec_time";

    public final static String KEY_RECORDING_DURATION = "rec_duration";

    public final static String KEY_PLAY_AUDIO_NAME = "play_audio_name";

    public final static String KEY_PLAY_AUDIO_AVG_HEARTRATE = "play_audio_avg_heartrate";

    /**
     * Differs from KEY_PLAY_AUDIO_DURATION ("play_audio_duration") below; the two are separate
     * identifiers.
     */
    public final static String KEY_PLAY_DURATION = "play_duration";

    public final static String KEY_PLAY_AUDIO_TIME = "play_audio_time";

    public final static String KEY_PLAY_AUDIO_DURATION = "play_audio_duration";

    public final static String KEY_MIXING_TYPE = "mixing_type";

    public final static String KEY_MIXING_DURATION = "mixing_duration";

    /**
     * Unlike most keys, this value does not echo its event: EVENT_ID_MODIFY_CHILDBIRTH_DATE is
     * "modify_childbirth_date", but this key is "modify_date".
     */
    public final static String KEY_MODIFY_CHILDBIRTH_DATE = "modify_date";

    /**
     * Same string "modify_name" as EVENT_ID_MODIFY_NAME, so one literal serves as both an event ID
     * and an attribute key; only the call context tells them apart.
     */
    public final static String KEY_MODIFY_NAME = "modify_name";

    /**
     * Follows the pattern of event value plus "_flag", as does KEY_DEBUG_SWITCH_FLAG.
     */
    public final static String KEY_ADULT_MODE_SWITCH_FLAG = "adult_mode_switch_flag";

    public final static String KEY_DEBUG_SWITCH_FLAG = "debug_switch_flag";

    /**
     * Same literal as the preferences key in HKConfig.setRemindTime, but each is written out
     * separately, so editing one leaves the other unchanged.
     */
    public final static String KEY_MODIFY_REMIND_TIME = "remind_time";

}
