package com.jalvebex.chushou.view.anim;

import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * An animator listener that carries a piece of data, e.g. the view it animates.
 */
public class AnimatorDataAdapter extends AnimatorListenerAdapter {
    protected Object data;

    public AnimatorDataAdapter(Object data) {
        this.data = data;
    }
}
