/*
 * Shows stored history records in two columns that fill lazily, and lets the user open, pick,
 * delete or download them. onResume builds a type filter from the select_type bit mask and starts
 * an asynchronous query on the base table. BackgroundQueryHandler passes the resulting cursor to
 * addItems, which adds item views only until the shorter column passes mTime screen heights;
 * computeScroll raises mTime as the user nears the bottom. Deletes go through the same handler and
 * re-query when they finish, and downloads flow through mHandler messages and a broadcast receiver
 * that inserts each received record and then re-queries. The side menu's state is mirrored in
 * mIsOpen, which gates clicks, touches and the back key.
 */
package com.dalvotro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvotro.Config.HKConfig;
import com.dalvotro.Utils.HKARAbnormalUtil;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.Utils.HKLog;
import com.dalvotro.provider.HKBase;
import com.dalvotro.provider.HKBaseData;
import com.dalvotro.provider.HKGender;
import com.dalvotro.provider.HKGenderData;
import com.dalvotro.provider.HKGraphic;
import com.dalvotro.provider.HKGraphicData;
import com.dalvotro.provider.HKMovement;
import com.dalvotro.provider.HKMovementData;
import com.dalvotro.provider.HKRecordData;
import com.dalvotro.provider.HKRecording;
import com.dalvotro.receiver.HKUpDownReceiver;
import com.dalvotro.updown.HKDataInfo;
import com.dalvotro.view.HKHistoryItemView;
import com.dalvotro.view.ResideMenu;
import com.dalvotro.view.ResideMenuItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * Also serves as the click listener for every side-menu item, so onClick tells them apart by
 * object identity.
 */
public class HKHistoryActivity extends Activity implements OnClickListener {
    private static final String TAG = "HKMainHistoryActivity";
    /**
     * Values of the action_type extra. VIEW shows the menu button, allows deleting on long press
     * and returns to HKMainActivity on back. SELECT hands the tapped record back as an activity
     * result. SHARE changes the title and hides the menu button, and its taps open the detail
     * screen as in VIEW.
     */
    public static final int ACTION_VIEW = 0;
    public static final int ACTION_SELECT = 1;
    public static final int ACTION_SHARE = 2;

    /**
     * Message codes for mHandler. They share one switch with HKDataInfo's HANDLE_DOWNLOAD_LIST_*
     * codes, so a clash between them would not compile.
     */
    private static final int HANDLE_UPDATE_PROGRESSDIALOG = 10;
    private static final int HANDLE_DISMISS_PROGRESSDIALOG = 11;

    private Context mContext;

    private Button mBack;
    private ImageButton mShowSideMenu;
    private TextView mTitle;

    private LinearLayout mLeftView;
    private LinearLayout mRightView;

    private ResideMenu resideMenu;
    /**
     * Kept in step with the reside menu by its listener. While true, item clicks and long clicks
     * do nothing, touches are routed to menu items, and back closes the menu instead of leaving.
     */
    private boolean mIsOpen = false;
    private ResideMenuItem itemRecord;
    private ResideMenuItem itemGender;
    private ResideMenuItem itemMove;
    private ResideMenuItem itemSleep;
    private ResideMenuItem itemMusic;
    private ResideMenuItem itemGraphic;
    private ResideMenuItem itemDown;

    private ScrollView mScrollView;

    /**
     * One of the ACTION_* values, read once in onCreate and defaulting to ACTION_VIEW.
     */
    private int mActionType;
    /**
     * Bit mask of record types to list; each set bit among 1 to 128 becomes one "type=N" test in
     * onResume's selection.
     */
    private int mViewType;

    private HkDownloadRspBroadcastReceiver mDownloadRspReceiver;

    private ContentResolver mContentResolver;
    private BackgroundQueryHandler mBackgroundQueryHandler;
    /**
     * Cursor of the latest query. It stays open while rows remain to be added and is positioned on
     * the next row to add. addItems closes it after the last row, and onQueryComplete and
     * onDestroy close it otherwise.
     */
    private Cursor mCursor;

    private ProgressDialog mWaitingDialog;

    /**
     * Tokens for the AsyncQueryHandler, so cancelOperation(ACTION_QUERY) drops only pending
     * queries and leaves queued deletes alone.
     */
    private final int ACTION_QUERY = 0;
    private final int ACTION_DELETE = 1;

    /**
     * Visible height of the scroll area: display height minus the title bar. addItems fills the
     * columns up to this times mTime.
     */
    private double mScrollHeight;
    /**
     * Number of visible heights that addItems may fill. It is reset to 1 on each resume and raised
     * by computeScroll.
     */
    private int mTime = 1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // 横竖屏
        setContentView(R.layout.main_history_layout);
        // The display height is read only once, below, so the fixed portrait orientation keeps
        // mScrollHeight matching the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContentResolver = getContentResolver();
        // Created before any query or delete is started. Its callbacks run on this main thread, so
        // they may touch the views.
        mBackgroundQueryHandler = new BackgroundQueryHandler(mContentResolver);

        Intent intent = this.getIntent();
        if (intent == null) {
            HKLog.error(TAG, "intent is null");
        }
        // Missing extras fall back to view mode and HKRecording.TYPE_ALL.
        mActionType = intent.getIntExtra("action_type", ACTION_VIEW);
        mViewType = intent.getIntExtra("select_type", HKRecording.TYPE_ALL);

        // 取消查询，只要最新的一次
        mBackgroundQueryHandler.cancelOperation(ACTION_QUERY);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Example: a 1280-pixel-high display with a 96-pixel title bar gives mScrollHeight = 1184.
        mScrollHeight = display.getHeight() - getResources().getDimensionPixelOffset(R.dimen.title_bar_height);

        // Must follow reading the extras, because the title and the menu button's visibility
        // depend on mActionType.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics resume call is paired with onPause, and HKARAbnormalUtil's start is paired
        // with the stop there.
        MobclickAgent.onResume(this);
        HKARAbnormalUtil.getInstance().start();

        // Unregisters first, so at most one download receiver is ever registered.
        unregisterBroadcastReceiver();
        registerBroadcastReceiver();

        // Builds an OR-joined WHERE clause with one test per set bit. Example: mViewType 6 gives
        // "type=2 OR type=4", and 9 gives "type=1 OR type=8". If no listed bit is set, select
        // stays empty.
        boolean isFirst = true;
        mTime = 1;
        String select = "";
        if ((mViewType & 1) > 0) {
            if (!isFirst) {
                select += " OR ";
            }
            isFirst = false;
            select += "type=1";
        }
        if ((mViewType & 2) > 0) {
            if (!isFirst) {
                select += " OR ";
            }
            isFirst = false;
            select += "type=2";
        }
        if ((mViewType & 4) > 0) {
            if (!isFirst) {
                select += " OR ";
            }
            isFirst = false;
            select += "type=4";
        }
        if ((mViewType & 8) > 0) {
            if (!isFirst) {
                select += " OR ";
            }
            isFirst = false;
            select += "type=8";
        }
        if ((mViewType & 16) > 0) {
            if (!isFirst) {
                select += " OR ";
            }
            isFirst = false;
            select += "type=16";
        }
        if ((mViewType & 32) > 0) {
            if (!isFirst) {
                select += " OR ";
            }
            isFirst = false;
            select += "type=32";
        }
        if ((mViewType & 64) > 0) {
            if (!isFirst) {
                select += " OR ";
            }
            isFirst = false;
            select += "type=64";
        }
        if ((mViewType & 128) > 0) {
            if (!isFirst) {
                select += " OR ";
            }
            select += "type=128";
        }
        // The result arrives later in onQueryComplete, which rebuilds both columns starting from
        // the first page because mTime was just reset.
        try {
            mBackgroundQueryHandler.startQuery(ACTION_QUERY, null, HKBase.CONTENT_URI, null, select, null, null);
        } catch (SQLiteException e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        HKARAbnormalUtil.getInstance().stop();

        // Download broadcasts are therefore handled only while this activity is in the foreground.
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor if no query swap or full read has already closed it.
        if (mCursor != null) {
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
            mCursor = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is sent through back(), so an open menu is closed rather than the activity
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When the menu is closed, view mode brings back an existing HKMainActivity (CLEAR_TOP removes
     * the activities above it). In every mode this activity then finishes.
     */
    private void back() {
        if (mIsOpen) {
            resideMenu.closeMenu();
        } else {
            if (mActionType == ACTION_VIEW) {
                Intent intent = new Intent(mContext, HKMainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
        }
    }

    private void initialize() {
        mBack = (Button) findViewById(R.id.history_back);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        mTitle = (TextView) findViewById(R.id.history_title);
        // The title depends on the action type; ACTION_VIEW and any unknown value use the default
        // title.
        if (mActionType == ACTION_SELECT) {
            mTitle.setText(R.string.history_title_2);
        } else if (mActionType == ACTION_SHARE) {
            mTitle.setText(R.string.history_title_3);
        } else {
            mTitle.setText(R.string.history_title);
        }

        mLeftView = (LinearLayout) findViewById(R.id.history_left);
        mRightView = (LinearLayout) findViewById(R.id.history_right);

        // The listener keeps mIsOpen in step with the menu's own open and close events, whether
        // they come from a swipe, the button or a call to closeMenu.
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        resideMenu.setMenuListener(new ResideMenu.OnMenuListener() {
            @Override
            public void openMenu() {
                mIsOpen = true;
            }

            @Override
            public void closeMenu() {
                mIsOpen = false;
            }
        });
        itemRecord = new ResideMenuItem(this, R.drawable.record_menu_icon, getString(R.string.history_menu_record));
        itemMove = new ResideMenuItem(this, R.drawable.movement_menu_icon, getString(R.string.history_menu_movement));
        itemGender = new ResideMenuItem(this, R.drawable.gender_menu_icon, getString(R.string.history_menu_gender));
        itemSleep = new ResideMenuItem(this, R.drawable.sleep_menu_icon, getString(R.string.history_menu_sleep));
        itemMusic = new ResideMenuItem(this, R.drawable.music_menu_icon, getString(R.string.history_menu_music));
        itemGraphic = new ResideMenuItem(this, R.drawable.pic_menu_icon, getString(R.string.history_menu_graphic));
        itemDown = new ResideMenuItem(this, R.drawable.down_menu_icon, getString(R.string.history_menu_down));
        itemRecord.setOnClickListener(this);
        itemMove.setOnClickListener(this);
        itemGender.setOnClickListener(this);
        itemSleep.setOnClickListener(this);
        itemMusic.setOnClickListener(this);
        itemGraphic.setOnClickListener(this);
        itemDown.setOnClickListener(this);

        resideMenu.addMenuItem(itemRecord, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemMove, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemGraphic, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemSleep, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemMusic, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemGender, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemDown, ResideMenu.DIRECTION_RIGHT);
        // Only right-side items were added, so the left direction is turned off.
        resideMenu.setDirectionDisable(ResideMenu.DIRECTION_LEFT);

        mShowSideMenu = (ImageButton) findViewById(R.id.history_show_sidemenu);
        mShowSideMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
            }
        });
        // The menu button is offered only when browsing. Selecting or sharing show only the list.
        if (mActionType == ACTION_VIEW) {
            mShowSideMenu.setVisibility(View.VISIBLE);
        } else {
            mShowSideMenu.setVisibility(View.GONE);
        }

        mScrollView = (ScrollView) findViewById(R.id.history_zone);
        // Every touch runs computeScroll to check whether another page is needed. After ACTION_UP,
        // a message is posted every 5 ms that compares lastY with the view's getScrollX; when they
        // match, handleStop runs computeScroll once more.
        mScrollView.setOnTouchListener(new OnTouchListener() {
            private int lastY = 0;
            private int touchEventId = 1;
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if (msg.what == touchEventId) {
                        if (lastY == scroller.getScrollX()) {
                            handleStop(scroller);
                        } else {
                            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 5);
                            lastY = scroller.getScrollX();
                        }
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
                }
                computeScroll();
                // Returns false so the ScrollView still handles the touch and scrolls.
                return false;
            }

            private void handleStop(Object view) {
                computeScroll();
            }
        });
    }

    /**
     * measure(0, 0) uses UNSPECIFIED specs, so each column reports its full content height rather
     * than the visible part. A page is added when the shorter column's bottom is within 200 px of
     * the visible bottom.
     */
    private void computeScroll() {
        mLeftView.measure(0, 0);
        mRightView.measure(0, 0);
        int height1 = mLeftView.getMeasuredHeight();
        int height2 = mRightView.getMeasuredHeight();
        int scrollHeight = mScrollView.getScrollY();
        int childrenHeight = Math.min(height1, height2);
        // Example: columns of 2000 and 2400 px, mScrollHeight 1184 and scrollY 700 give 2000 -
        // 1884 = 116, which is below 200. mTime grows and addItems continues from the cursor's
        // current row.
        if ((childrenHeight - (mScrollHeight + scrollHeight)) < 200) {
            ++mTime;
            addItems(mCursor);
        }
    }

    /**
     * Raw coordinates of the last ACTION_DOWN and ACTION_UP, kept so that a tap on a menu item can
     * be recognised from its start and end points.
     */
    int startX, startY, endX, endY;

    /**
     * While the menu is open, a gesture that starts and ends inside one menu item and moves less
     * than 10 px on release is delivered as that item's click. Everything else goes to the menu
     * and to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            startX = (int) ev.getX();
            startY = (int) ev.getY();
        }
        if (action == MotionEvent.ACTION_UP) {
            endX = (int) ev.getX();
            endY = (int) ev.getY();
        }

        if (mIsOpen) {
            View view = getClickView(ev);
            if (view == null) {
                // The non-short-circuit | makes sure both the menu's intercept and the normal
                // dispatch see the event.
                result = resideMenu.onInterceptTouchEvent(ev) | super.dispatchTouchEvent(ev);
            } else {
                // Example: down at (100,200) and up at (106,208) gives sqrt(36 + 64) = 10, which
                // is not below 10, so it is not treated as a click.
                double distance = Math
                        .sqrt((startX - endX) * (startX - endX) + (startY - endY) * (startY - endY));
                if (action == MotionEvent.ACTION_UP && distance < 10) {
                    result = view.performClick();
                } else {
                    result = resideMenu.onInterceptTouchEvent(ev) | super.dispatchTouchEvent(ev);
                }
            }
        } else {
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }

    /**
     * Checks the items in a fixed order and returns the first whose global visible rectangle holds
     * both the down and up points, or null if none does.
     */
    private View getClickView(MotionEvent ev) {
        View view = null;
        Rect rect = new Rect();
        itemRecord.getGlobalVisibleRect(rect);
        if (rect.contains(startX, startY) && rect.contains(endX, endY)) {
            view = itemRecord;
        } else {
            itemGender.getGlobalVisibleRect(rect);
            if (rect.contains(startX, startY) && rect.contains(endX, endY)) {
                view = itemGender;
            } else {
                itemGraphic.getGlobalVisibleRect(rect);
                if (rect.contains(startX, startY) && rect.contains(endX, endY)) {
                    view = itemGraphic;
                } else {
                    itemMove.getGlobalVisibleRect(rect);
                    if (rect.contains(startX, startY) && rect.contains(endX, endY)) {
                        view = itemMove;
                    } else {
                        itemMusic.getGlobalVisibleRect(rect);
                        if (rect.contains(startX, startY) && rect.contains(endX, endY)) {
                            view = itemMusic;
                        } else {
                            itemSleep.getGlobalVisibleRect(rect);
                            if (rect.contains(startX, startY) && rect.contains(endX, endY)) {
                                view = itemSleep;
                            } else {
                                itemDown.getGlobalVisibleRect(rect);
                                if (rect.contains(startX, startY) && rect.contains(endX, endY)) {
                                    view = itemDown;
                                }
                            }
                        }
                    }
                }
            }
        }
        return view;
    }

    /**
     * After any item's action the menu is closed, which also clears mIsOpen through the menu
     * listener.
     */
    @Override
    public void onClick(View view) {
        if (view == itemRecord) {
            gotoRecordActivity();
        } else if (view == itemGender) {
            gotoGenderActivity();
        } else if (view == itemMove) {
            gotoMovementActivity();
        } else if (view == itemSleep) {
            gotoSleepActivity();
        } else if (view == itemMusic) {
            gotoMusicActivity();
        } else if (view == itemGraphic) {
            gotoGraphicActivity();
        } else if (view == itemDown) {
            preDownload();
        }
        resideMenu.closeMenu();
    }

    /**
     * Three gates come before asking for the download list: activation (offers the activation
     * screen), any network (toast only), and Wi-Fi (asks for confirmation otherwise).
     */
    private void preDownload() {
        if (!HKConfig.getActivation()) {
            new AlertDialog.Builder(mContext).setTitle(R.string.global_warn)
                    .setMessage(R.string.updown_no_activiate)
                    .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivationActivity();
                        }
                    }).setNegativeButton(R.string.global_cancel, null).create().show();
        } else if (!HKCommonUtils.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, getString(R.string.updown_no_network), Toast.LENGTH_SHORT).show();
        } else {
            if (HKCommonUtils.isWifiConnected(mContext)) {
                // A return of 0 shows the spinner, which stays until mHandler receives one of
                // HKDataInfo's list messages. Any other value shows the parameter toast instead.
                if (HKDataInfo.getInstance().getDownloadlist(mHandler) == 0) {
                    spinnerDialogShow();
                } else {
                    Toast.makeText(mContext, getString(R.string.updown_param), Toast.LENGTH_SHORT).show();
                }
            } else {
                new AlertDialog.Builder(mContext).setTitle(R.string.global_warn)
                        .setMessage(R.string.updown_down_no_wifi)
                        .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (HKDataInfo.getInstance().getDownloadlist(mHandler) == 0) {
                                    spinnerDialogShow();
                                } else {
                                    Toast.makeText(mContext, getString(R.string.updown_param), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }).setNegativeButton(R.string.global_cancel, null).create().show();
            }
        }
    }

    /**
     * Uses CLEAR_TOP so an existing HKMainActivity is brought back and the activities above it are
     * removed.
     */
    private void gotoRecordActivity() {
        // 打开首界面
        Intent intent = new Intent(mContext, HKMainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The menu destinations all use NEW_TASK together with CLEAR_TOP.
     */
    private void gotoGenderActivity() {
        Intent intent = new Intent(mContext, HKGenderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void gotoMovementActivity() {
        Intent intent = new Intent(mContext, HKMovementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Sleep and music both open HKMixingActivity; they differ only in which boolean extra is set
     * to false.
     */
    private void gotoSleepActivity() {
        Intent intent = new Intent(mContext, HKMixingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("sleep_music", false);
        startActivity(intent);
    }

    private void gotoMusicActivity() {
        Intent intent = new Intent(mContext, HKMixingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isMaMaMode", false);
        startActivity(intent);
    }

    private void gotoGraphicActivity() {
        Intent intent = new Intent(mContext, HKGraphicActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Logs an analytics event before opening activation.
     */
    private void startActivationActivity() {
        MobclickAgent.onEvent(mContext, "rec_activation");

        Intent intent = new Intent();
        intent.setClass(mContext, HKActivationActivity.class);
        startActivity(intent);
    }

    /**
     * Identifies the recording by appending its id to HKRecording's id URI, not by an extra.
     */
    private void startPlayAudioActivity(int id) {
        Intent intent = new Intent();
        intent.setClass(mContext, HKPlayActivity.class);
        Uri uri = Uri.withAppendedPath(HKRecording.CONTENT_ID_URI_BASE, String.valueOf(id));
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Mixed music is identified by type and record id extras instead of a URI.
     */
    private void startPlayMusicActivity(HKBaseData data) {
        Intent intent = new Intent();
        intent.setClass(mContext, HKPlayMixingActivity.class);
        intent.putExtra("type", data.getType());
        intent.putExtra("recordId", data.getRemoteId());
        startActivity(intent);
    }

    private void startGenderResultActivity(int id) {
        Intent intent = new Intent();
        intent.setClass(mContext, HKGenderResultActivity.class);
        intent.putExtra("gender_index", id);
        startActivity(intent);
    }

    private void startMovementResultActivity(int id) {
        Intent intent = new Intent();
        intent.setClass(mContext, HKMovementResultActivity.class);
        intent.putExtra("movement_index", id);
        startActivity(intent);
    }

    private void startShowGraphicActivity(int id) {
        Intent intent = new Intent();
        intent.setClass(mContext, HKShowGraphicActivity.class);
        intent.putExtra("graphic_index", id);
        startActivity(intent);
    }

    /**
     * Routes by the record's type bit: 8 and 16 go to mixing playback, 1, 2 and 4 to audio
     * playback, 64 to movement, 32 to gender and 128 to graphic results; other types do nothing.
     * The id passed on is remote_id, the row id in the type's own table, as the download handlers
     * set it.
     */
    private void startDetail(HKBaseData data) {
        switch (data.getType()) {
        case 8:
        case 16:
            startPlayMusicActivity(data);
            break;
        case 1:
        case 2:
        case 4:
            startPlayAudioActivity(data.getRemoteId());
            break;
        case 64:
            startMovementResultActivity(data.getRemoteId());
            break;
        case 32:
            startGenderResultActivity(data.getRemoteId());
            break;
        case 128:
            startShowGraphicActivity(data.getRemoteId());
            break;
        default:
            break;
        }
    }

    /**
     * On confirm, deletes the base row by its _id and then the matching row in the type's own
     * table by remote_id. Each completion re-queries the list.
     */
    private void showDeleteDialog(HKHistoryItemView itemView) {
        final HKBaseData data = itemView.getData();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage(R.string.history_delete_msg)
                .setNegativeButton(R.string.global_cancel, null).setPositiveButton(
                        R.string.history_delete_item, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The record time is passed as the cookie only for the base-row
                                // delete, so onDeleteComplete reports to the server once per item.
                                mBackgroundQueryHandler.startDelete(ACTION_DELETE, data.getRecordTime(),
                                        HKBase.CONTENT_URI, "_id=" + data.getId(), null);
                                // These five recording types share HKRecording's table. Types
                                // outside the listed groups lose only their base row.
                                if (data.getType() == HKRecording.TYPE_SAMPLE
                                        || data.getType() == HKRecording.TYPE_BABY
                                        || data.getType() == HKRecording.TYPE_MIX_BABY
                                        || data.getType() == HKRecording.TYPE_MIX_MAMA
                                        || data.getType() == HKRecording.TYPE_MAMA) {
                                    mBackgroundQueryHandler.startDelete(ACTION_DELETE, null,
                                            HKRecording.CONTENT_URI, "_id=" + data.getRemoteId(), null);
                                } else if (data.getType() == HKRecording.TYPE_MOVE) {
                                    mBackgroundQueryHandler.startDelete(ACTION_DELETE, null, HKMovement.CONTENT_URI,
                                            "_id=" + data.getRemoteId(), null);
                                } else if (data.getType() == HKRecording.TYPE_GRAPHIC) {
                                    mBackgroundQueryHandler.startDelete(ACTION_DELETE, null, HKGraphic.CONTENT_URI,
                                            "_id=" + data.getRemoteId(), null);
                                } else if (data.getType() == HKRecording.TYPE_GENDER) {
                                    mBackgroundQueryHandler.startDelete(ACTION_DELETE, null, HKGender.CONTENT_URI,
                                            "_id=" + data.getRemoteId(), null);
                                }
                            }
                        });
        builder.create().show();
    }

    /**
     * Non-positive cookies are ignored. Otherwise the time is turned into whole seconds and
     * appended with a trailing comma to HKConfig's pending list, and HKDataInfo is asked to
     * delete.
     */
    private void reqDeleteServerRecord(long cookie) {
        if (cookie > 0) {
            String needDelIds = HKConfig.getNeedDelIds();
            if (TextUtils.isEmpty(needDelIds)) {
                needDelIds = "";
            }
            // Example: a cookie of 42000 appends "42,". Downloaded times are multiplied by 1000
            // before storing, so this division turns them back.
            needDelIds += cookie / 1000 + ",";
            HKConfig.setNeedDelIds(needDelIds);
            HKDataInfo.getInstance().delete();
        }
    }

    /**
     * Expects the cursor to be on a row, as onQueryComplete's moveToFirst ensures. Returns at once
     * for null, empty or closed cursors, which is how calls after the last row end.
     */
    private void addItems(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0 || cursor.isClosed()) {
            return;
        }
        // The height check comes before a row is read, so the row at which the loop stops stays
        // current and the next call starts with it.
        do {
            mLeftView.measure(0, 0);
            mRightView.measure(0, 0);
            int height1 = mLeftView.getMeasuredHeight();
            int height2 = mRightView.getMeasuredHeight();
            int childrenHeight = Math.min(height1, height2);
            // Example: with mScrollHeight 1184 and mTime 2, adding stops once the shorter column
            // is taller than 2368 px.
            if (childrenHeight > (mScrollHeight * mTime)) {
                break;
            }
            HKBaseData data = new HKBaseData();
            HKHistoryItemView itemView = new HKHistoryItemView(mContext);

            // Columns are read by name from the base table, so this query must return type,
            // remote_id, record_time, title, summary and _id.
            data.setType(cursor.getInt(cursor.getColumnIndex("type")));
            data.setRemoteId(cursor.getInt(cursor.getColumnIndex("remote_id")));
            data.setRecordTime(cursor.getLong(cursor.getColumnIndex("record_time")));
            data.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            data.setSummary(cursor.getString(cursor.getColumnIndex("summary")));
            data.setId(cursor.getInt(cursor.getColumnIndex("_id")));

            itemView.bind(data);
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    HKHistoryItemView itemView = (HKHistoryItemView) v;
                    HKBaseData data = itemView.getData();
                    // In select mode the result URI is built from remote_id on HKRecording's id
                    // base, and the activity then finishes.
                    if (mActionType == ACTION_SELECT) {
                        Intent intent = new Intent();
                        Uri uri = Uri.withAppendedPath(HKRecording.CONTENT_ID_URI_BASE,
                                String.valueOf(data.getRemoteId()));
                        intent.setData(uri);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (!mIsOpen) {
                            startDetail(data);
                        }
                    }
                }
            });
            itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returns true while the menu is open, so the press is consumed without a
                    // dialog.
                    if (mIsOpen) {
                        return true;
                    }
                    HKHistoryItemView itemView = (HKHistoryItemView) v;
                    if (mActionType == ACTION_VIEW) {
                        showDeleteDialog(itemView);
                    }
                    return false;
                }
            });
            // Each item goes into the shorter column, with the left one winning ties. Example:
            // left 900 px and right 850 px puts the item on the right.
            if (height1 <= height2) {
                mLeftView.addView(itemView);
            } else {
                mRightView.addView(itemView);
            }
        } while (cursor.moveToNext());
        // Reached only when moveToNext has run past the last row, so a cursor stopped early by the
        // height check stays open for later pages.
        if (cursor.isAfterLast()) {
            cursor.close();
        }
    }

    /**
     * Each ACTION_DOWNLOAD_RESULT broadcast reports one finished item. Progress goes to the
     * horizontal dialog, a non-empty rsp JSON is stored according to its type, and when the count
     * is reached the dialog is dismissed and the list re-queried through
     * HANDLE_DISMISS_PROGRESSDIALOG.
     */
    private class HkDownloadRspBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if (!intent.getAction().equals(HKUpDownReceiver.ACTION_DOWNLOAD_RESULT)) {
                return;
            }
            // Missing counts default to -1, and since -1 >= -1 a broadcast without counts counts
            // as the last one.
            int totalDownloadNum = intent.getIntExtra("totalDownNum", -1);
            int curDownloadNum = intent.getIntExtra("curDownNum", -1);
            String rsp = intent.getStringExtra("rsp");
            String filePath = intent.getStringExtra("filePath");
            HKLog.error(TAG, "downloaded: " + curDownloadNum + "/" + totalDownloadNum);

            // The count is boxed into msg.obj as an Integer, and mHandler casts it back.
            Message msg = mHandler.obtainMessage(HANDLE_UPDATE_PROGRESSDIALOG, curDownloadNum);
            mHandler.sendMessage(msg);
            // An empty rsp updates only progress and completion, with no insert and no success
            // toast.
            if (TextUtils.isEmpty(rsp)) {
                if (curDownloadNum >= totalDownloadNum) {
                    mHandler.sendEmptyMessage(HANDLE_DISMISS_PROGRESSDIALOG);
                }
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(rsp);
                    int type = jsonObject.getInt("type");
                    switch (type) {
                    case 32:
                        caseGenderData(jsonObject);
                        break;
                    case 64:
                        caseMovementData(jsonObject);
                        break;
                    case 2:
                    case 4:
                    case 8:
                    case 16:
                        caseRecordData(jsonObject, filePath);
                        break;
                    case 128:
                        caseGraphicData(jsonObject, filePath);
                        break;
                    }
                } catch (Exception e) {
                    HKLog.printExceptionStackTrace(e);
                }
                // The success toast is shown only when the last broadcast carried a response, even
                // if storing it failed.
                if (curDownloadNum >= totalDownloadNum) {
                    mHandler.sendEmptyMessage(HANDLE_DISMISS_PROGRESSDIALOG);
                    Toast.makeText(mContext, getString(R.string.updown_down_ok), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Stores a downloaded recording as a detail row through HKRecordData, then as a base row
     * pointing to it by remote_id. Returns true only when both inserts give a URI. A missing JSON
     * key throws a JSONException, which is logged and gives false. A missing file path returns
     * false before anything is stored.
     */
    private boolean caseRecordData(JSONObject jsonObject, String filePath) {
        try {
            if (jsonObject == null || TextUtils.isEmpty(filePath)) {
                return false;
            }
            int type = jsonObject.getInt("type");
            int average = jsonObject.getInt("average_rate");
            long recordTime = jsonObject.getLong("record_time");
            long durtime = jsonObject.getLong("record_duration");
            String beatValue = jsonObject.getString("beat_value");
            String beatTime = jsonObject.getString("beat_time");
            String tagTime = jsonObject.getString("tag_time");
            String name = jsonObject.getString("music_name");

            // Times arrive in seconds and are stored in milliseconds; for example, a duration of
            // 90 becomes 90000.
            recordTime = recordTime * 1000;
            durtime = durtime * 1000;

            HKRecordData recordData = new HKRecordData();
            recordData.setType(type);
            recordData.setAvgHeartRate(average);
            recordData.setRecordTime(recordTime);
            recordData.setDurationTime(durtime);
            recordData.setBeatValue(beatValue);
            recordData.setBeatTime(beatTime);
            recordData.setTagTime(tagTime);
            recordData.setPath1(filePath);
            recordData.setData0(name);
            Uri uri = recordData.insert(mContext);

            if (uri != null) {
                int id = (int) ContentUris.parseId(uri);
                HKBaseData baseData = new HKBaseData();
                baseData.setRemoteId(id);
                baseData.setType(type);
                baseData.setRecordTime(recordTime);
                // Mixed types are titled with the music name, and the others with the average
                // rate, so the list shows those values.
                if (type == HKRecording.TYPE_MIX_BABY || type == HKRecording.TYPE_MIX_MAMA) {
                    baseData.setTitle(name + "");
                } else {
                    baseData.setTitle(average + "");
                }
                // All four download handlers set data0 to "1" on the base row they create.
                baseData.setData0("1");
                uri = baseData.insert(mContext);
                if (uri != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            HKLog.printExceptionStackTrace(e);
        }
        return false;
    }

    /**
     * Same two-step insert as caseRecordData, for gender results. It needs no file path.
     */
    private boolean caseGenderData(JSONObject jsonObject) {
        try {
            if (jsonObject == null) {
                return false;
            }
            int type = jsonObject.getInt("type");
            long recordTime = jsonObject.getLong("record_time");
            int gender = jsonObject.getInt("gender_type");
            float pr = (float) jsonObject.getDouble("probability");

            recordTime = recordTime * 1000;

            HKGenderData data = new HKGenderData();
            data.setType(type);
            data.setRecordTime(recordTime);
            data.setGenderType(gender);
            data.setProbability(pr);
            Uri uri = data.insert(mContext);
            if (uri != null) {
                int id = (int) ContentUris.parseId(uri);
                HKBaseData baseData = new HKBaseData();
                baseData.setRemoteId(id);
                baseData.setType(type);
                baseData.setRecordTime(recordTime);
                baseData.setTitle(gender + "");
                // The summary holds the probability as a truncated percentage; for example, 0.734
                // becomes "73".
                baseData.setSummary(((int) (pr * 100)) + "");
                baseData.setData0("1");
                uri = baseData.insert(mContext);
                if (uri != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            HKLog.printExceptionStackTrace(e);
        }
        return false;
    }

    /**
     * Same two-step insert for graphics. The base row's title is the content and its summary is
     * the image path, which may be empty here.
     */
    private boolean caseGraphicData(JSONObject jsonObject, String filePath) {
        try {
            if (jsonObject == null) {
                return false;
            }
            int type = jsonObject.getInt("type");
            long recordTime = jsonObject.getLong("record_time");
            String content = jsonObject.getString("content");

            recordTime = recordTime * 1000;
            HKGraphicData data = new HKGraphicData();
            data.setType(type);
            data.setRecordTime(recordTime);
            data.setContent(content);
            data.setImagePath(filePath);
            Uri uri = data.insert(mContext);
            if (uri != null) {
                int id = (int) ContentUris.parseId(uri);
                HKBaseData baseData = new HKBaseData();
                baseData.setRemoteId(id);
                baseData.setType(type);
                baseData.setRecordTime(recordTime);
                baseData.setTitle(content);
                baseData.setSummary(filePath);
                baseData.setData0("1");
                uri = baseData.insert(mContext);
                if (uri != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            HKLog.printExceptionStackTrace(e);
        }
        return false;
    }

    /**
     * Same two-step insert for movement records, titled with the average count.
     */
    private boolean caseMovementData(JSONObject jsonObject) {
        try {
            if (jsonObject == null) {
                return false;
            }
            int type = jsonObject.getInt("type");
            long recordTime = jsonObject.getLong("record_time");
            int validNum = jsonObject.getInt("valid_num");
            int clickNum = jsonObject.getInt("click_num");
            long maxTime = jsonObject.getLong("max_time");
            long minTime = jsonObject.getLong("min_time");
            long totalTime = jsonObject.getLong("duration");
            int averageCount = jsonObject.getInt("average_count");
            String moveArray = jsonObject.getString("movement_array");

            recordTime = recordTime * 1000;

            HKMovementData data = new HKMovementData();
            data.setType(type);
            data.setRecordTime(recordTime);
            data.setValicCount(validNum);
            data.setClickCount(clickNum);
            // The start time is the record time already in milliseconds. The max, min and total
            // times are stored as received, and only the movement array is converted by
            // modifyMoveArrayS2MS.
            data.setStartTime(recordTime);
            data.setMaxTime(maxTime);
            data.setMintime(minTime);
            data.setTotalTime(totalTime);
            data.setAverageCount(averageCount);
            data.modifyMoveArrayS2MS(moveArray);

            Uri uri = data.insert(mContext);
            if (uri != null) {
                int id = (int) ContentUris.parseId(uri);
                HKBaseData baseData = new HKBaseData();
                baseData.setRemoteId(id);
                baseData.setType(type);
                baseData.setRecordTime(recordTime);
                baseData.setTitle(averageCount + "");
                baseData.setData0("1");
                uri = baseData.insert(mContext);
                if (uri != null) {
                    return true;
                }
            }
        } catch (Exception e) {
            HKLog.printExceptionStackTrace(e);
        }
        return false;
    }

    /**
     * Parses the comma-separated list from the server and starts downloading only the entries not
     * already present locally. Returns how many were started, or 0 after a "nothing to download"
     * toast, and the caller uses this number as the progress dialog's maximum.
     */
    private int doDownloadList(String result) {
        int needDownloadNum = 0;
        if (TextUtils.isEmpty(result)) {
            Toast.makeText(mContext, getString(R.string.updown_no_down), Toast.LENGTH_SHORT).show();
        } else {
            String[] array = result.split(",");
            if (array == null || array.length <= 0) {
                Toast.makeText(mContext, getString(R.string.updown_no_down), Toast.LENGTH_SHORT).show();
            } else {
                HashSet<String> needDownloadSet = new HashSet<String>();
                // Entries are compared as longs against this set, so a non-numeric entry makes
                // Long.parseLong throw. Example: "10,20,,30" with 20 in the set gives {10, 30} and
                // returns 2, and repeated entries count once.
                HashSet<Long> recordTimeSet = HKBaseData.getAllRecordRecordTimeS(mContext);
                for (String str : array) {
                    if (!TextUtils.isEmpty(str)) {
                        if (recordTimeSet == null || !recordTimeSet.contains(Long.parseLong(str))) {
                            needDownloadSet.add(str);
                        }
                    }
                }
                // The empty-set test also covers a list made only of commas or of entries already
                // stored.
                if (needDownloadSet == null || needDownloadSet.isEmpty()) {
                    Toast.makeText(mContext, getString(R.string.updown_no_down), Toast.LENGTH_SHORT).show();
                } else {
                    HKDataInfo.getInstance().download(needDownloadSet);
                    needDownloadNum = needDownloadSet.size();
                }
            }
        }
        return needDownloadNum;
    }

    /**
     * Does nothing once the dialog is gone. Otherwise it clamps the value to the maximum; for
     * example, 7 of a maximum 5 logs an error and shows 5.
     */
    private void HorizontalDialogUpdate(int curNum) {
        if (mWaitingDialog != null) {
            int max = mWaitingDialog.getMax();
            if (curNum > max) {
                HKLog.error(TAG, "curValue>maxValue" + curNum + ">" + max);
                curNum = max;
            }
            mWaitingDialog.setProgress(curNum);
        }
    }

    /**
     * Replaces any open dialog, so at most one mWaitingDialog exists. The dialog cannot be
     * cancelled, so only mHandler's messages close it.
     */
    private void HorizontalDialogShow(int maxNum) {
        waitingDialogDismiss();
        mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(getString(R.string.updown_down));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mWaitingDialog.setMax(maxNum);
        mWaitingDialog.show();
    }

    /**
     * Indeterminate dialog shown while the download list is being fetched. It is replaced by the
     * horizontal dialog or closed by mHandler.
     */
    private void spinnerDialogShow() {
        waitingDialogDismiss();
        mWaitingDialog = new ProgressDialog(mContext);
        mWaitingDialog.setTitle(getString(R.string.updown_down));
        mWaitingDialog.setMessage(getString(R.string.global_tip_waitting));
        mWaitingDialog.setCancelable(false);
        mWaitingDialog.setCanceledOnTouchOutside(false);
        mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitingDialog.show();
    }

    /**
     * Clears the field in any case, so later progress updates become no-ops.
     */
    private void waitingDialogDismiss() {
        if (mWaitingDialog != null) {
            if (mWaitingDialog.isShowing()) {
                mWaitingDialog.dismiss();
            }
            mWaitingDialog = null;
        }
    }

    /**
     * A fresh receiver each time, matched by the unregister that clears the field.
     */
    private void registerBroadcastReceiver() {
        mDownloadRspReceiver = new HkDownloadRspBroadcastReceiver();
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(HKUpDownReceiver.ACTION_DOWNLOAD_RESULT);
        registerReceiver(this.mDownloadRspReceiver, localIntentFilter);
    }

    /**
     * The null check and reset make repeated calls from onResume and onPause harmless.
     */
    private void unregisterBroadcastReceiver() {
        if (mDownloadRspReceiver != null) {
            unregisterReceiver(mDownloadRspReceiver);
            mDownloadRspReceiver = null;
        }
    }

    /**
     * Handles the results of the list query and of the delete requests on the main thread.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        public BackgroundQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // Every completed query rebuilds the list from scratch, refilling up to the current
            // mTime heights.
            mLeftView.removeAllViews();
            mRightView.removeAllViews();
            if (mCursor != null) {
                mCursor.close();
            }
            // The old cursor is closed before the swap, so only one stays open.
            mCursor = cursor;
            if (mCursor != null) {
                mCursor.moveToFirst();
            }
            addItems(mCursor);
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            // The cookie is set only for the base-row delete, and a non-Long value is caught and
            // logged.
            if (cookie != null) {
                try {
                    long time = (Long) cookie;
                    reqDeleteServerRecord(time);
                } catch (Exception e) {
                    HKLog.printExceptionStackTrace(e);
                }
            }
            // 取消尚未执行的查询操作，然后重新查询
            mBackgroundQueryHandler.cancelOperation(ACTION_QUERY);
            try {
                mBackgroundQueryHandler.startQuery(ACTION_QUERY, null, HKBase.CONTENT_URI, null, null, null, null);
            } catch (SQLiteException e) {

            }

        }
    }

    /**
     * Created with the activity on the main thread, so replies from HKDataInfo and the receiver's
     * messages are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            HKLog.trace(TAG, "handler received msg type: " + msg.what);
            switch (msg.what) {
            case HANDLE_UPDATE_PROGRESSDIALOG:
                // The value is the current count from the receiver.
                int curValue = (Integer) msg.obj;
                HorizontalDialogUpdate(curValue);
                break;
            // Sent after the last download; re-queries so the new base rows appear, then closes
            // the progress dialog.
            case HANDLE_DISMISS_PROGRESSDIALOG:
                try {
                    mBackgroundQueryHandler.startQuery(ACTION_QUERY, null, HKBase.CONTENT_URI, null, null, null, null);
                } catch (SQLiteException e) {

                }
                waitingDialogDismiss();
                break;
            // The spinner is closed, the list is filtered, and a horizontal dialog sized to the
            // number of started downloads is shown if that number is above zero.
            case HKDataInfo.HANDLE_DOWNLOAD_LIST_OK: {
                waitingDialogDismiss();
                int maxValue = doDownloadList((String) msg.obj);
                if (maxValue > 0) {
                    HorizontalDialogShow(maxValue);
                }
                break;
            }
            case HKDataInfo.HANDLE_DOWNLOAD_LIST_ERROR:
                waitingDialogDismiss();
                break;
            case HKDataInfo.HANDLE_DOWNLOAD_LIST_EMPTY:
                waitingDialogDismiss();
                Toast.makeText(mContext, getString(R.string.updown_no_down), Toast.LENGTH_SHORT).show();
                break;
            }
        };
    };

}
