/*
 * A blocking progress dialog that Back and taps outside cannot cancel, showing a tip read from
 * tipText when its view is built. setTip therefore only shows if it is called before the dialog is
 * shown. The default tip is empty.
 */
package com.jalvebex.chushou.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;

public class LoadingDialog extends DialogFragment {
    private View loadingView = null;
    private String tipText = "";

    public static LoadingDialog newInstance() {
        LoadingDialog dialog = new LoadingDialog();
        return dialog;
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // setCancelable(false) covers Back and setCanceledOnTouchOutside covers taps outside the
        // window, so only a dismiss in code closes the dialog.
        setCancelable(false);
        View view = inflater.inflate(R.layout.loading_dialog_layout, container, false);
        TextView textView = (TextView) view.findViewById(R.id.loading_tip);
        textView.setText(tipText);
        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setTip(String tip){
        tipText = tip;
    }
}
