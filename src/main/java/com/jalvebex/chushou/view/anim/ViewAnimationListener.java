package com.jalvebex.chushou.view.anim;

import android.view.animation.Animation;

/**
 * An animation listener that only needs onAnimationEnd, and may carry the view it animates.
 */
public abstract class ViewAnimationListener implements Animation.AnimationListener {
    protected Object target;

    public ViewAnimationListener() {
    }

    public ViewAnimationListener(Object target) {
        this.target = target;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
