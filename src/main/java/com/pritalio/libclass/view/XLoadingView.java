/*
 * Shows one image from the inflated loading layout, spinning around its centre without end. Every
 * constructor inflates the layout into this LinearLayout, binds the image and starts the spin at
 * once. Callers only need start and stop to restart or halt it later, and getImageView lets them
 * swap the spinning picture.
 */
package com.pritalio.libclass.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pritalio.libclass.R;

public class XLoadingView extends LinearLayout {
    private ImageView mImageView;
    private int mTheme;
    private TextView mTipTv;
    private boolean isDark;

    public XLoadingView(Context context) {
        super(context);
        init(null);
    }

    public XLoadingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public XLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Inflation has to come before findViewById, and start needs mImageView already bound.
        LayoutInflater.from(getContext()).inflate(R.layout.xdy_loading_layout,this);
        mImageView = findViewById(R.id.defaultPageIv);
        start();
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public  void start(){//开始加载动画
        // The pivot is half the image's own width and height, so it turns in place, one full
        // circle every 440 ms at constant speed, restarting from 0 degrees forever.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        //设置动画的一些属性
        rotateAnimation.setDuration(440);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        //匀速旋转
        rotateAnimation.setInterpolator(new LinearInterpolator());
        //开始动画
        mImageView.startAnimation(rotateAnimation);
    }
    public  void stop(){ //停止加载动画
        // Clearing halts the spin at once; a later start builds a fresh animation that begins
        // again at 0 degrees.
        mImageView.clearAnimation();
    }

}
