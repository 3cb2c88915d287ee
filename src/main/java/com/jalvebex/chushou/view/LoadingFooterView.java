package com.jalvebex.chushou.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.jalvebex.chushou.lu.R;

/**
 * The "loading more" row at the foot of a paging list.
 */
public class LoadingFooterView extends FrameLayout {

    public LoadingFooterView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.loading_footer_view, this, true);
    }
}
