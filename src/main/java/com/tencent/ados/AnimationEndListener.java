package com.tencent.ados;

import android.view.animation.Animation;

/**
 * An animation listener for those who only want to hear of the end.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
    /**
     * Start and repeat do nothing, so a subclass supplies only onAnimationEnd.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
