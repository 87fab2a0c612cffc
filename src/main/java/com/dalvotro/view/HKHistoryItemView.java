/*
 * Displays one history card for a record. bind picks a layout, a card color, an icon drawable and
 * a card height from the record's type code, then inflates that layout into this view. It then
 * calls getElements to look up the child views for that layout, and finally fills them by type.
 * The type codes map to layouts as follows: 1, 2 and 4 to the baby layout, 8 and 16 to the music
 * layout, 32 to gender, 64 to movement, 128 to graphic, and any other code to the baby layout. The
 * screen width, read once in init, sets the card, icon and photo sizes.
 */
package com.dalvotro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.R;
import com.dalvotro.Utils.HKCommonUtils;
import com.dalvotro.imgwork.ImageResizer;
import com.dalvotro.provider.HKBaseData;
import com.dalvotro.provider.HKGender;
import com.dalvotro.provider.HKRecording;

public class HKHistoryItemView extends LinearLayout{
    private Context mContext;
    private HKBaseData mData;
    private LayoutInflater mInflater;
    /**
     * Screen width in pixels, read once at construction.
     */
    private int mScreenWidth;

    private TextView mDateText;
    private ImageView mTypeView;
    private TextView mTitleView;
    private LinearLayout mGraphicContentLayout;
    private LinearLayout mGraphicDateLayout;
    private LinearLayout mNoPicLayout;
    private TextView mNoPicContentView;
    private TextView mGraphicView;
    private TextView mAverageView;
    private TextView mProbabilityView;
    private TextView mGenderTypeView;
    private TextView mMoveCountView;
    private TextView mMusicNameView;

    /**
     * The card container whose height and background color bind sets.
     */
    private FrameLayout mItemBg;

    public HKHistoryItemView(Context context){
        super(context,null);

        mContext = context;
        init();
    }

    public HKHistoryItemView(Context context,AttributeSet attr){
        super(context,attr);

        mContext = context;
        init();
    }

    private void init(){
        mInflater = LayoutInflater.from(mContext);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenWidth = display.getWidth();
    }

    public void bind(HKBaseData data){
        int viewLayout;
        int backgroundRes;
        int cardColor;
        int imageHeight = LayoutParams.WRAP_CONTENT;

        mData = data;
        // Heights are fractions of half the screen. On a 1080-pixel screen they are 486 for 1/2/4,
        // 432 for 8 and 16, 351 for 32 and 378 for 64. Type 128 keeps WRAP_CONTENT.
        switch(mData.getType()){
            case 1:
            case 2:
            case 4:
                viewLayout = R.layout.history_baby_view;
                backgroundRes = R.drawable.card_01;
                cardColor = 0xffd84678;
                imageHeight = (int)(0.9*mScreenWidth/2);
                break;
            case 8:
                viewLayout = R.layout.history_music_view;
                backgroundRes = R.drawable.card_05;
                cardColor = 0xffc184e8;
                imageHeight = (int)(0.8*mScreenWidth/2);
                break;
            case 16:
                viewLayout = R.layout.history_music_view;
                backgroundRes = R.drawable.card_03;
                cardColor = 0xff52ace0;
                imageHeight = (int)(0.8*mScreenWidth/2);
                break;
            case 32:
                viewLayout = R.layout.history_gender_view;
                backgroundRes = R.drawable.card_02;
                cardColor = 0xffffa800;
                imageHeight = (int)(0.65*mScreenWidth/2);
                break;
            case 64:
                viewLayout = R.layout.history_movement_view;
                backgroundRes = R.drawable.card_04;
                cardColor = 0xffa4c424;
                imageHeight = (int)(0.7*mScreenWidth/2);
                break;
            case 128:
                viewLayout = R.layout.history_graphic_view;
                backgroundRes = R.drawable.card_01;
                cardColor = 0xffd84678;
                break;
            default:
                viewLayout = R.layout.history_baby_view;
                backgroundRes = R.drawable.card_01;
                cardColor = 0xffd84678;
                imageHeight = (int)(0.9*mScreenWidth/2);
                break;
        }

        // The layout is attached to this view, and getElements must run after this so its lookups
        // find the new children. mData must already be set, because getElements switches on its
        // type.
        mInflater.inflate(viewLayout, this);
        getElements();
        // Non-graphic cards get a fixed height at full width; the graphic card keeps its layout's
        // own parameters.
        if(mData.getType() != HKRecording.TYPE_GRAPHIC) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, imageHeight);
            mItemBg.setLayoutParams(layoutParams);
        }
        mItemBg.setBackgroundColor(cardColor);

        mDateText.setText(HKCommonUtils.getTimeString(mData.getRecordTime(),
                getResources().getString(R.string.history_date_format)));
        if(mData.getType() == HKRecording.TYPE_BABY) {
            int week = HKCommonUtils.getWeekNum(mData.getRecordTime());
            // A week number of 50 or more, or a negative one, shows the invalid-date text instead
            // of the week label.
            if(week >= 50 || week<0){
                mTitleView.setText(R.string.history_date_invalid);
            }else {
                CharSequence weekText = HKCommonUtils.getWeekText(mContext, mData.getRecordTime());
                mTitleView.setText(weekText);
            }
            mAverageView.setText(mData.getTitle());
        } else if(mData.getType() == HKRecording.TYPE_MAMA){
            mTitleView.setText(R.string.pleasure_adult);
            mAverageView.setText(mData.getTitle());
        } else if(mData.getType() == HKRecording.TYPE_SAMPLE){
            mTitleView.setText(R.string.history_sample_text);
            mAverageView.setText(mData.getTitle());
        } else if(mData.getType() == HKRecording.TYPE_GENDER){
            String genderString;
            // The title holds the gender code as a number string, so a non-numeric title makes
            // Integer.valueOf throw. Any code other than the boy code shows the girl text.
            int gender = Integer.valueOf(mData.getTitle()).intValue();
            if(gender == HKGender.GENDER_TYPE_BOY)
                genderString = getResources().getString(R.string.gender_body);
            else
                genderString = getResources().getString(R.string.gender_girl);

            String genderFormatString = String.format(getResources().getString(R.string.history_gender_format),genderString);

            // For this type the summary holds the probability, which is shown with a percent sign
            // appended.
            mProbabilityView.setText(mData.getSummary()+"%");
            mGenderTypeView.setText(genderFormatString);
        } else if(mData.getType() == HKRecording.TYPE_MOVE){
            mMoveCountView.setText(mData.getTitle());
        } else if(mData.getType() == HKRecording.TYPE_MIX_BABY
                || mData.getType() == HKRecording.TYPE_MIX_MAMA){
            mMusicNameView.setText(mData.getTitle());
        }

        // Half the screen minus 15 dp. On a 1080-pixel screen where 15 dp is 45 pixels, this gives
        // 495.
        int windowWidth = mScreenWidth/2 - HKCommonUtils.dip2px(mContext,15);
        if(mData.getType() != HKRecording.TYPE_GRAPHIC) {
            mTypeView.setImageDrawable(getResources().getDrawable(backgroundRes));
            // The type icon is half the card width and centred, and FIT_CENTER keeps its aspect
            // ratio.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(windowWidth/2, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            mTypeView.setLayoutParams(params);
            mTypeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }else{
            // For the graphic type, the summary is an image file path. The height keeps the
            // photo's aspect ratio at the card width: 4000x3000 at 495 gives 3000*495/4000 = 371
            // after integer division. FIT_XY then stretches the decoded bitmap to exactly that
            // box.
            if(HKCommonUtils.isFileExist(mData.getSummary())){
                int width = ImageResizer.decodeBitmapWidthFromFile(mData.getSummary());
                int height = ImageResizer.decodeBitmapHeightFromFile(mData.getSummary());
                Bitmap bm = ImageResizer.decodeSampledBitmapFromFile(mData.getSummary(),windowWidth,height*windowWidth/width);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(windowWidth,height*windowWidth/width);
                params.gravity = Gravity.CENTER;
                mTypeView.setLayoutParams(params);
                mTypeView.setScaleType(ImageView.ScaleType.FIT_XY);
                mTypeView.setImageBitmap(bm);
            }else{
                // Without a photo, the text view takes the card width instead.
                LayoutParams params = new LayoutParams(windowWidth, LayoutParams.WRAP_CONTENT);
                mGraphicView.setLayoutParams(params);
            }

            // A null or empty title hides the content block. Otherwise the text goes to whichever
            // content view getElements selected.
            if(mData.getTitle() == null || mData.getTitle().isEmpty()){
                mGraphicContentLayout.setVisibility(View.GONE);
            }else {
                mGraphicView.setText(mData.getTitle());
            }
        }
    }

    /**
     * Looks up only the ids that the inflated layout contains. Fields belonging to other layouts
     * stay null, and the default branch looks up fewer views than the baby case does.
     */
    private void getElements(){
        mItemBg = (FrameLayout)findViewById(R.id.item_bg);
        switch(mData.getType()){
            case 1:
            case 2:
            case 4:
                mDateText = (TextView)findViewById(R.id.tv_date);
                mTypeView = (ImageView)findViewById(R.id.iv_type);
                mTitleView = (TextView)findViewById(R.id.tv_title);
                mAverageView = (TextView)findViewById(R.id.tv_average);
                break;
            case 32:
                mDateText = (TextView)findViewById(R.id.tv_date);
                mTypeView = (ImageView)findViewById(R.id.iv_type);
                mProbabilityView = (TextView)findViewById(R.id.tv_probability);
                mGenderTypeView = (TextView)findViewById(R.id.tv_gender_text);
                break;
            case 64:
                mDateText = (TextView)findViewById(R.id.tv_date);
                mTypeView = (ImageView)findViewById(R.id.iv_type);
                mMoveCountView = (TextView)findViewById(R.id.tv_move_count);
                break;
            case 8:
                mDateText = (TextView)findViewById(R.id.tv_date);
                mTypeView = (ImageView)findViewById(R.id.iv_type);
                mMusicNameView = (TextView)findViewById(R.id.tv_music_name);
                break;
            case 16:
                mDateText = (TextView)findViewById(R.id.tv_date);
                mTypeView = (ImageView)findViewById(R.id.iv_type);
                mMusicNameView = (TextView)findViewById(R.id.tv_music_name);
                break;
            case 128:
                mTypeView = (ImageView)findViewById(R.id.iv_photo);
                mGraphicDateLayout = (LinearLayout)findViewById(R.id.ll_date);
                mGraphicContentLayout = (LinearLayout)findViewById(R.id.ll_content);
                mNoPicLayout = (LinearLayout)findViewById(R.id.ll_no_pic);
                // Uses the same file check as bind to choose between the photo layout's date and
                // text views and the no-photo ones, hiding the unused group.
                if(HKCommonUtils.isFileExist(mData.getSummary())) {
                    mDateText = (TextView) findViewById(R.id.tv_date);
                    mGraphicView = (TextView) findViewById(R.id.tv_content);
                    mNoPicLayout.setVisibility(View.GONE);
                }else{
                    mDateText = (TextView) findViewById(R.id.tv_no_pic_date);
                    mGraphicView = (TextView) findViewById(R.id.tv_no_pic_content);
                    mGraphicContentLayout.setVisibility(View.GONE);
                    mGraphicDateLayout.setVisibility(View.GONE);
                }
                break;
            default:
                // The baby layout, which bind inflates for unknown types.
                mDateText = (TextView)findViewById(R.id.tv_date);
                mTypeView = (ImageView)findViewById(R.id.iv_type);
                break;
        }
    }

    /**
     * Returns the record given to bind, or null before any bind.
     */
    public HKBaseData getData(){
        return mData;
    }
}
