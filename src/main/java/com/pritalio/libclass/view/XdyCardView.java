/*
 * Hosts a video tile as a card inside a RelativeLayout parent, which the user can drag with one
 * finger and pinch-zoom with two. onTouchEvent passes events to onTouch only while isUp is set.
 * onTouch moves the card by rewriting its margins and scales it between 1.0 and 2.0, shrinking the
 * overlay buttons and name label to offset the zoom. On release it pulls the card back inside the
 * rectangle given by docX, docY, docW and docH. Only the single-argument constructor inflates the
 * layout and binds the child views that the getters, the zoom step and resetView use.
 */
package com.pritalio.libclass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.pritalio.libclass.R;

public class XdyCardView extends CardView {

    private static final float SCALE_MIN = 1.0f;
    public static final float SCALE_MAX = 2.0f;
    private double oldDist = 0;
    private double moveDist = 0;
    /**
     * Holds the card scale at the moment the second finger went down, and is set to 0 on each
     * first touch.
     */
    float baseValue;
    private touchCallBack touchCallBack;
    public void setTouchCallBack(XdyCardView.touchCallBack touchCallBack) {
        this.touchCallBack = touchCallBack;
    }
    public XdyCardView(@NonNull Context context) {
        super(context);
        inflate(getContext(), R.layout.video_cadrview, this);
        mVideoParentView=findViewById(R.id.videoParentView);
        bottomView=findViewById(R.id.bgView);
        mSoundBtn=findViewById(R.id.soundBtn);
        mZoomBtn=findViewById(R.id.zoomBtn);
        mUnpulshBtn=findViewById(R.id.unpulish);
        mAudioMuteBtn=findViewById(R.id.audiomute);
        mVideoMuteBtn=findViewById(R.id.videomute);
        mNameTextView=findViewById(R.id.nameTextView);
        mAudioPlayImgView=findViewById(R.id.audioPlayImgView);
        // Glide fills the audio indicator image once here, and resetView hides it again.
        Glide.with(context).load(R.drawable.audio_play).into(mAudioPlayImgView);
    }

    public XdyCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public XdyCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean getIsUp() {
        return isUp;
    }

    private int lastX,lastY;
    /**
     * This class never assigns the doc fields; they bound the release clamp. viewW and viewH are
     * the card size that clamp uses, and they are refreshed only when a zoom step is applied.
     */
    public int viewW,viewH,docW,docH,lastViewW,lastViewH,docX,docY;
    private FrameLayout mVideoParentView;
    private ImageButton mSoundBtn,mZoomBtn,mUnpulshBtn,mAudioMuteBtn,mVideoMuteBtn;
    private ImageView mAudioPlayImgView;
    /**
     * isOpenDrag allows one-finger moves, isOpenZoomControl allows pinch zoom, and isUp gates all
     * touch handling.
     */
    public  boolean isOpenDrag,isOpenZoomControl,isUp;
    private TextView mNameTextView;
    private View bottomView;

    public FrameLayout getVideoParentView() {
        return  mVideoParentView;
    }
    public ImageView getAudioPlayImgView() {
        return  mAudioPlayImgView;
    }
    public ImageButton getSoundBtn(){
        return  mSoundBtn;
    }

    public ImageButton getZoomBtn(){
        return  mZoomBtn;
    }
    public ImageButton getmUnpulshBtn() {
        return mUnpulshBtn;
    }
    public ImageButton getmVideoMuteBtn() {
        return mVideoMuteBtn;
    }
    public ImageButton getmAudioMuteBtn() {
        return mAudioMuteBtn;
    }

    public TextView getNameTextView() {
        return mNameTextView;
    }

    public  void setIsUp(boolean isUp){ this.isUp = isUp;
        }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While isUp is false the event is left unconsumed, and no drag or zoom state changes.
        if(!isUp){
            return false;
        }
        return onTouch(this,event);
    }

    public boolean onTouch(View view, MotionEvent event) {
       WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels; // 屏幕宽(像素，如：480px)
        int screenHeight = dm.heightPixels; // 屏幕高(像素，如：800px)
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();
        // Raw screen coordinates are clamped so the card's far edge stays on screen. On a 1080 px
        // wide screen with a 300 px card, X can be at most 780, so a touch at 900 counts as 780.
        X=X<0?0:X;
        X=X+view.getWidth()>screenWidth?screenWidth-view.getWidth():X;
        Y=Y<0?0:Y;
        Y=Y+view.getHeight()>screenHeight?screenHeight-view.getHeight():Y;
        // Masking drops the pointer index bits, so a second finger landing is seen as
        // ACTION_POINTER_DOWN.
        switch (event.getAction() & MotionEvent.ACTION_MASK) { //获得Action
            case MotionEvent.ACTION_DOWN: {
                //点击的事件，保存坐标
                baseValue = 0;
                lastX = X;
                lastY = Y;
                // The callback hears every first touch, whether or not dragging or zooming is
                // enabled.
                if(touchCallBack!=null){
                    touchCallBack.touchCallBack(view);
                }
            }
            break;

            // The second finger sets the pinch baseline distance and scale that each zoom step
            // compares against.
            case MotionEvent.ACTION_POINTER_DOWN: {
                oldDist = spacing(event);
                baseValue = getScaleX();
                lastViewW = view.getWidth();
                lastViewH = view.getHeight();
            }
            break;
            //拖动的事件：单指移动，双指缩放
            case MotionEvent.ACTION_MOVE: {
                if(event.getPointerCount()==1){
                    if (!isOpenDrag){
                        return false;
                    }
                    // The card moves by the change since the last event, and the new point is
                    // stored, so each move builds on the one before. The margins place the card
                    // only inside a RelativeLayout parent, since the new params are of that type
                    // and keep the current width and height.
                    int disX = X - lastX;
                    int disY = Y - lastY;
                    int l = view.getLeft() + disX;
                    int t = view.getTop() + disY;
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getLayoutParams().width, getLayoutParams().height);
                    layoutParams.setMargins(l,t,0,0);
                    this.setLayoutParams(layoutParams);
                    lastX = X;
                    lastY = Y;

                    break;
                }
                if(event.getPointerCount()==2){
                    if (!isOpenZoomControl) {
                        return false;
                    }
                    // Rate adds the spread change since the second finger went down, relative to card
                    // width, to the scale at that moment: fingers 100 px further apart on a 400 px
                    // card at scale 1.0 give 1.25, however many move events report it. Only
                    // values strictly between 1.0 and 2.0 are applied. Below 1.0 the scale snaps
                    // back to 1.0, and at 2.0 or more it stays unchanged.
                    moveDist = spacing(event);
                    // 放大、缩小的比例
                    float rate = (float) ((moveDist - oldDist) / this.getWidth() + baseValue);
                    if (rate > SCALE_MIN && rate < SCALE_MAX) {
                        // Overlay sizes shrink by their current size times the extra scale, so
                        // they roughly offset the card's zoom. A 40 px button at rate 1.25 becomes
                        // 40 - 40 × 0.25 = 30 px, which shows as 37.5 px once scaled. The label
                        // height and text size follow the same rule from 50 and 24. Each step
                        // reads the current size, so later steps start from the last size applied.
                        int w=(int) (40-mSoundBtn.getWidth() * (rate - 1));
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w,w);
                        params.addRule(RelativeLayout.ABOVE, R.id.bgView);
                        params.leftMargin = 7;
                        params.bottomMargin = 7;
                        mSoundBtn.setLayoutParams(params);
                        params = new RelativeLayout.LayoutParams(w,w);
                        params.addRule(RelativeLayout.ABOVE, R.id.bgView);
                        params.addRule(RelativeLayout.RIGHT_OF, R.id.soundBtn);
                        params.leftMargin = 7;
                        params.bottomMargin = 7;
                        mZoomBtn.setLayoutParams(params);
                        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,(int) (50-mNameTextView.getHeight() * (rate - 1)));
                        params.addRule(RelativeLayout.ABOVE, R.id.bgView);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.rightMargin = 7;
                        params.bottomMargin = 7;
                        mNameTextView.setLayoutParams(params);
                        mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) (24-(mNameTextView.getTextSize() * (rate - 1))));
                        mNameTextView.setGravity(Gravity.CENTER);
                        this.setScaleX(rate);
                        this.setScaleY(rate);
                        Log.i("move", "getWidth:" + this.getWidth());
                        // Scaling does not change getWidth or getHeight, so these keep the
                        // unscaled layout size that the release clamp works with.
                        this.viewH=this.getHeight();
                        this.viewW=this.getWidth();
                        return true;
                    } else if (rate < SCALE_MIN) {
                        this.setScaleX(SCALE_MIN );
                        this.setScaleY(SCALE_MIN );
                    }
                }
                // Moves with three or more pointers, or with a rate of 2.0 or more, are still
                // consumed.
                return true;
            }
            //抬起时的事件，把位置限制在文档区域内。
            case MotionEvent.ACTION_UP: {
                // Edges are checked in order, top before bottom and left before right. A card
                // larger than the rectangle therefore ends up aligned to its bottom or right edge.
                int left = view.getLeft();
                int top =view.getTop() ;
                int right =view.getRight() ;
                int bottom =view.getBottom() ;
                boolean result=true;
                // With docY 100, docH 600 and viewH 200, a top of 80 becomes 100 with bottom 300.
                // A bottom of 750 pulls the top back by 50, from 550 to 500, giving bottom 700.
                if(top<docY){
                    top=docY;
                    bottom=docY+viewH;
                    result=false;
                }
                if (bottom >docY+docH){
                    top-=bottom-(docY+docH);
                    bottom=top+viewH;
                    result=false;
                }
                if(left<docX){
                    left=docX;
                    right=docX+viewW;
                    result=false;
                }
                if (right >docX+docW){
                    left-=right-(docX+docW);
                    right=left+viewW;
                    result=false;
                }
                // The card is laid out again at the clamped box even when no edge moved. The
                // result is false whenever any edge was pulled in.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(right-left, bottom-top);
                layoutParams.setMargins(left, top, 0, 0);
                setLayoutParams(layoutParams);
                return result;
            }
        }
        return true;
    }

    /**
     * 触碰两点间距离
     */
    private double spacing(MotionEvent event) {
        // Returns 0 unless exactly two pointers are down, so a third finger landing sets a zero
        // pinch baseline.
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return Math.sqrt(x * x + y * y);
        } else{
            return 0;
        }
    }

    /**
     * Measures the distance between pointers 0 and 1 without checking the count, so the event must
     * carry at least two pointers.
     */
    private float getSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
    public interface touchCallBack{
        void touchCallBack(View view);
    }

    public void destroy(){
        // Detaches every child view from the card.
        this.removeAllViews();
    }

    //重置所有样式
    public void resetView(){
        // Restores the sizes the zoom step would give at rate 1.0: 40 px buttons, a 50 px label
        // with 24 px text, and 7 px margins. It also hides the audio indicator.
        this.setScaleX(SCALE_MIN);
        this.setScaleY(SCALE_MIN);
        mAudioPlayImgView.setVisibility(GONE);
        RelativeLayout.LayoutParams  params = new RelativeLayout.LayoutParams(40,40);
        params.addRule(RelativeLayout.ABOVE, R.id.bgView);
        params.leftMargin = 7;
        params.bottomMargin = 7;
        mSoundBtn.setLayoutParams(params);
        params = new RelativeLayout.LayoutParams(40,40);
        params.addRule(RelativeLayout.ABOVE, R.id.bgView);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.soundBtn);
        params.leftMargin = 7;
        params.bottomMargin = 7;
        mZoomBtn.setLayoutParams(params);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,50);
        params.addRule(RelativeLayout.ABOVE, R.id.bgView);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = 7;
        params.bottomMargin = 7;
        mNameTextView.setLayoutParams(params);
        mNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,24);
        mNameTextView.setGravity(Gravity.CENTER);
    }
}
