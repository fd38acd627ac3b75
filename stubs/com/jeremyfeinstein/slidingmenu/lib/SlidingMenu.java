/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry serves. Only the members the app calls: the behind view is the menu, the above view the
 * content; the content slides aside to show the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Switches between content and menu in one jump by translating the content by the menu width, with
 * no animation or dragging, unlike the library, which scrolls the content smoothly and follows the
 * finger.
 */
public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final View mShadow;
    private boolean mSlidingEnabled = true;
    private int mTouchMode = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private int mBehindWidth = -1;
    private float mFadeDegree;
    private boolean mMenuShowing;
    private float mDownX = -1;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mShadow = new View(context);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAbove.addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        mBehind.setVisibility(INVISIBLE);
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAbove.addView(mShadow, mShadow.getLayoutParams());
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setTouchModeAbove(int mode) {
        mTouchMode = mode;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        mBehindWidth = -1;
    }

    public void setBehindWidthRes(int resId) {
        mBehindWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    public void setBehindScrollScale(float scale) {
        // Only keeps the scale as a tag on the menu, unlike the library, where it sets how far the
        // menu scrolls while the content slides.
        mBehind.setTag(scale);
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        mMenuShowing = true;
        int width = getWidth();
        int behindWidth = mBehindWidth >= 0 ? mBehindWidth : Math.max(width - mBehindOffset, 0);
        mBehind.getLayoutParams().width = behindWidth;
        mBehind.setVisibility(VISIBLE);
        mBehind.setAlpha(1f);
        // Fades the content by the degree, whereas the library fades the menu behind as it opens.
        mAbove.setAlpha(1f - mFadeDegree);
        mAbove.setTranslationX(behindWidth);
        requestLayout();
    }

    public void showContent() {
        mMenuShowing = false;
        mBehind.setVisibility(INVISIBLE);
        mAbove.setAlpha(1f);
        mAbove.setTranslationX(0);
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled || (mTouchMode == TOUCHMODE_NONE && !mMenuShowing)) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            boolean inMargin = mTouchMode == TOUCHMODE_FULLSCREEN || ev.getX() < getWidth() / 10f;
            mDownX = mMenuShowing || inMargin ? ev.getX() : -1;
        } else if (ev.getAction() == MotionEvent.ACTION_UP && mDownX >= 0) {
            float dx = ev.getX() - mDownX;
            mDownX = -1;
            if (dx > getWidth() / 5f && !mMenuShowing) {
                showMenu();
                return true;
            } else if (-dx > getWidth() / 5f && mMenuShowing) {
                showContent();
                return true;
            }
        }
        return false;
    }
}
