/*
 * Login screen that places a LoginFragment into the fragment_container layout and sends back
 * presses to ExitManager instead of closing only this screen.
 */
package com.jalvebex.chushou.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.base.ExitManager;
import com.jalvebex.chushou.ui.base.TrackedFragmentActivity;
import com.jalvebex.chushou.util.Logger;

public class LoginActitity extends TrackedFragmentActivity {
    private LoginFragment loginFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        loginFragment = new LoginFragment();
        transaction.replace(R.id.container, loginFragment);
        // Allowing state loss avoids an exception if the state was already saved when the commit
        // runs.
        transaction.commitAllowingStateLoss();
        Logger.debug("", " task is " + getTaskId());
    }


    @Override
    public void onBackPressed() {
        // Replaces the default finish with ExitManager's exit, passing this activity as the
        // Context.
        ExitManager.getInstance().exit((Context) this);
    }
}
