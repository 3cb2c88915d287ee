/*
 * A LinearLayout that hands every key event dispatched to it to an optional listener before the
 * normal dispatch runs.
 */
package com.jalvebex.chushou.floatingwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class KeyWindow extends LinearLayout {
    private KeyEventListener listener = null;

    public interface KeyEventListener {
        public void onKeyEvent(KeyEvent ke);
    }

    public KeyWindow(Context context) {
        super(context);
    }

    public KeyWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (listener != null)
            listener.onKeyEvent(event);
        // The listener only observes; whether the key is consumed is still decided by the default
        // dispatch, whose result is returned unchanged.
        return super.dispatchKeyEvent(event);
    }

    public void setOnKeyEventListener(KeyEventListener listener) {
        this.listener = listener;
    }
}
