/*
 * Gathers app-wide constants: storage directory names, version strings, server endpoint URLs made
 * by joining paths onto two base addresses, third-party app identifiers, and pregnancy-calendar
 * numbers. Every field is a static final constant expression, so javac inlines the values into the
 * classes that use them, and editing one requires recompiling those classes.
 */
package com.dalvotro.Config;

public final class HKConsts {


    /**
     * Because this is a constant false, the compiler may drop code under if (DEBUG), so turning it
     * on needs a rebuild rather than a runtime switch.
     */
    public static final boolean DEBUG = false;

    public final static String APP_ROOT_DIRECTORY = "FetalBeat";

    public final static String APP_GRAPHIC_DIRECTORY = "Graphic";

    public final static String APP_AUDIO_DIRECTORY = "Audio";

    public final static String APP_LOG_DIRECTORY = "Log";

    public final static long MIN_SPACE = 300000;

    /**
     * The trailing digits repeat HK_SVN_NUM; the two are separate literals, so a version bump must
     * update both.
     */
    public static final String SOFTWARE_VERSION = "v1.6.2632";

    public static final String HARDWARE_VERSION = "v1.0";

    public static final String HK_SVN_NUM = "2632";

    public final static String APP_WEB_SITE = "http://www.app-site.example";
    /**
     * Only APP_SHARE_URL is built on this base; every other endpoint below uses APP_WEB_SITE, so
     * moving servers may mean changing both.
     */
    public final static String APP_WEB = "http://203.0.113.10";
    public final static String APP_MARKET = "market://details?id=com.dalvotro";

    // 友盟发邮件
    public final static String SUPPORT_EMAIL = "support@mail.example";

    // 分享地址
    public final static String APP_SHARE_URL = APP_WEB + "/share/receive.php";

    // 论坛地址
    public static final String BBS_URL = "http://bbs.app-site.example/forum.php?mobile=2";

    // 获取数据列表URL
    public static final String DATA_LIST_URL = APP_WEB_SITE + "/storage/getDataList.php";

    // 上传数据URL
    public static final String DATA_INFO_UP_URL = APP_WEB_SITE + "/storage/upload.php";

    // 下载数据URL
    public static final String DATA_INFO_DOWN_URL = APP_WEB_SITE + "/storage/download.php";

    // 上传用户信息URL
    public static final String USER_INFO_UP_URL = APP_WEB_SITE + "/storage/setUserInfo.php";

    // 获取栏目URL
    public static final String NEWS_CATEGORY_URL = APP_WEB_SITE + "/hekang/userGetCategory.php";

    // 获取栏目文章URL
    public static final String NEWS_CONTENT_URL = APP_WEB_SITE + "/hekang/userGetContent.php";

    // 获取推荐URL
    public static final String NEWS_TOPLIST_URL = APP_WEB_SITE + "/hekang/userGetTop.php";

    // 获取未读文章数目URL
    public static final String NEWS_UNREAD_URL = APP_WEB_SITE + "/hekang/userGetUnreadNum.php";

    // 合作商信息URl
    public static final String PARTNER_URI = APP_WEB_SITE + "/hekang/userGetPartner.php";

    // 删除数据URL
    public static final String DEL_INFO_UP_URL = APP_WEB_SITE + "/storage/deleteData.php";

    // 统计信息URL
    public static final String INFO_STATISTICS_URL = APP_WEB_SITE + "/hekang/userGetStatistics.php";

    // QQ互联
    public static final String QQ_APPID = "YOUR_QQ_APP_ID";
    // 回调后跳转地址(sinaweibo)
    public static final String SINA_REDIRECT_URL = "http://www.sina.com.cn";
    // 微博AppKey
    public static final String SINA_KEY = "YOUR_SINA_APP_KEY";
    // 新浪官方微博ID
    public static final String APP_WEIBO_ID = "YOUR_WEIBO_ID";

    public static final String WEIXIN_KEY = "YOUR_WEIXIN_APP_ID";

    // 付费（入门）
    public final static String PAYURL_GUIDE = APP_WEB_SITE + "/client1.html";

    // 付费（主界面）
    public final static String PAYURL_MAIN = APP_WEB_SITE + "/client2.html";

    // 付费（左测页面）
    public final static String PAYURL_LEFT = APP_WEB_SITE + "/client3.html";

    // 付费（设置页面）
    public final static String PAYURL_SET = APP_WEB_SITE + "/client4.html";

    // 付费（记录页面）
    public final static String PAYURL_STATISTICS = APP_WEB_SITE + "/client5.html";

    /**
     * Equals 40 * ONE_WEEK, that is 280 / 7 = 40 weeks.
     */
    public static final int TOTAL_DAYS = 280;

    public static final int ONE_WEEK = 7;

    /**
     * 24 * 3600 = 86400 as an int; scaling to milliseconds fits for one day (86,400,000), but
     * ONE_DAY * 1000 * 25 = 2,160,000,000 exceeds Integer.MAX_VALUE, so widen to long before
     * multiplying by a day count.
     */
    public static final int ONE_DAY = 24 * 3600;

    /* 第一阶段最大週数 */
    public static final int FIRST_SECTION = 12;

    /* 第二阶段最大週数 */
    public static final int SECOND_SECTION = 26;
}
