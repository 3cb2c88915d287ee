package com.jalvebex.chushou.view.anim;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * An animator listener that only needs onAnimationEnd.
 */
public abstract class AnimatorEndAdapter extends AnimatorListenerAdapter {
    @Override
    public abstract void onAnimationEnd(Animator animation);
}
