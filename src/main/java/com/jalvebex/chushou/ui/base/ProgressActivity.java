package com.jalvebex.chushou.ui.base;

import com.jalvebex.chushou.view.LoadingDialog;

/**
 * A screen that can cover itself with a loading dialog while a long task runs.
 */
public class ProgressActivity extends TrackedFragmentActivity {
    private LoadingDialog loadingDialog = null;

    public void showLoading(String tip) {
        hideLoading();
        loadingDialog = LoadingDialog.newInstance();
        loadingDialog.setTip(tip);
        loadingDialog.show(getSupportFragmentManager(), "loading");
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }
}
