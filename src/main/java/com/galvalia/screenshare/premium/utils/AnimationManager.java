/*
 * Builds four horizontal slide animations once and hands the same instances to every caller. A tab
 * switch pairs an in-animation with the opposite out-animation, for example in from right with out
 * to left.
 */
package com.galvalia.screenshare.premium.utils;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for switching tabs: the new tab comes in from one side while the old one goes
 * out to the other.
 */
public final class AnimationManager {

    /**
     * Duration in milliseconds, shared by all four slides.
     */
    private static final int ANIMATION_DURATION = 350;

    private Animation mInFromRightAnimation;
    private Animation mOutToLeftAnimation;
    private Animation mInFromLeftAnimation;
    private Animation mOutToRightAnimation;

    /**
     * The instance is created on the first getInstance call, and class initialization by the JVM
     * makes that creation happen only once, even across threads.
     */
    private static final class AnimationManagerHolder {
        private static final AnimationManager INSTANCE = new AnimationManager();
    }

    public static AnimationManager getInstance() {
        return AnimationManagerHolder.INSTANCE;
    }

    private AnimationManager() {
        mInFromRightAnimation = slide(1.0f, 0.0f);
        mOutToLeftAnimation = slide(0.0f, -1.0f);
        mInFromLeftAnimation = slide(-1.0f, 0.0f);
        mOutToRightAnimation = slide(0.0f, 1.0f);
    }

    /**
     * Offsets are fractions of the parent's width: 1.0 is one full width to the right and -1.0 one
     * full width to the left, while the vertical offsets stay 0.
     */
    private static Animation slide(float fromX, float toX) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
                Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(ANIMATION_DURATION);
        // Accelerating: the slide starts slowly and speeds up towards its end.
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Returns the shared object, so a change made to it by one caller affects every other user.
     */
    public Animation getInFromRightAnimation() {
        return mInFromRightAnimation;
    }

    public Animation getOutToLeftAnimation() {
        return mOutToLeftAnimation;
    }

    public Animation getInFromLeftAnimation() {
        return mInFromLeftAnimation;
    }

    public Animation getOutToRightAnimation() {
        return mOutToRightAnimation;
    }
}
