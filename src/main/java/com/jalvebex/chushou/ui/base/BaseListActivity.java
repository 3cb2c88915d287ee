package com.jalvebex.chushou.ui.base;

import android.content.Context;
import android.os.Bundle;

import com.jalvebex.chushou.view.LoadingDataView;
import com.jalvebex.chushou.view.TitleHeaderView;

/**
 * A screen that loads a list: initView shows the loading state, initListeners the failed state and
 * loadData the content. loaded marks a pull-to-refresh in flight, paused a load-more.
 */
public class BaseListActivity extends TrackedFragmentActivity {
    protected Context context = null;
    protected TitleHeaderView titleHeader = null;
    protected LoadingDataView loadingView = null;
    protected boolean loaded = false;
    protected boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    protected void initData() {
    }

    protected void initView() {
    }

    protected void initListeners() {
    }

    protected void loadData() {
    }
}
