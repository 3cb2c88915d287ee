/*
 * Shows one error message at a time in a floating system window added through WindowManager rather
 * than through an activity, and closes it from its single button or the back key. The static
 * fields hold the live view, the window manager that added it and the application context, so show
 * and dismiss share one state. A show while isShowing is true does nothing, and its message is
 * dropped. The class also carries two helpers that do not touch that state: a status bar height
 * lookup and a keyboard hider.
 */
package com.jalvebex.chushou.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;

import java.lang.reflect.Field;

public class FloatDialog {
    /**
     * The view currently added to the window manager; null whenever no dialog is up.
     */
    private static View dialogView = null;
    private static WindowManager windowManager = null;
    private static Context appContext = null;
    /**
     * Guard shared by show and dismiss; set only after addView returns and cleared only after
     * removeView.
     */
    public static Boolean isShowing = false;

    public static void show(Context context, final String errMsg) {

        if (!isShowing) {
            // Must run before createDialogView, which reads appContext for the text colour.
            appContext = context.getApplicationContext();
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            dialogView = createDialogView(context, errMsg);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // A toast-type window is added with the application context, with no activity window
            // token involved.
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            // If addView throws, isShowing stays false, so a later show tries again.
            windowManager.addView(dialogView, layoutParams);
            isShowing = true;
        }
    }

    public static void dismiss() {
        if (isShowing && dialogView != null) {
            // Removes the view with the same windowManager that added it.
            windowManager.removeView(dialogView);
            // dialogView is released; the next show creates a new one.
            dialogView = null;
            isShowing = false;
        }
    }

    private static View createDialogView(final Context context, final String errMsg) {
        View creatDialogView = LayoutInflater.from(context).inflate(R.layout.chushou_dialog_layout, null);

        // The positive button and the back key both route to dismiss, so either one closes the
        // window and resets the shared state.
        Button btn_positive = (Button) creatDialogView.findViewById(R.id.dialog_positive_btn);
        btn_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView tv_content = (TextView) creatDialogView.findViewById(R.id.dialog_content);
        // The text is the localized error prefix followed by errMsg as given; a null errMsg is
        // appended as the text "null".
        tv_content.setText(context.getString(R.string.err_prefix) + errMsg);
        tv_content.setTextColor(appContext.getResources().getColor(R.color.stop_live_btn_n));
        // Hiding the divider and the negative button leaves a one-button dialog.
        creatDialogView.findViewById(R.id.divider).setVisibility(View.GONE);
        creatDialogView.findViewById(R.id.dialog_negative_btn).setVisibility(View.GONE);
        creatDialogView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                switch (keyCode) {
                    // Only the back key is consumed; every other key returns false and passes on.
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        ret = true;
                        break;
                }
                return ret;
            }
        });
        return creatDialogView;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;

        try {
            // Reads the platform's internal status_bar_height dimension id by reflection and
            // converts it to pixels for the current density; any failure along the way is printed
            // and 0 is returned.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object object = c.newInstance();
            @SuppressWarnings("rawtypes")
            Field field = c.getField("status_bar_height");
            int whichId = Integer.parseInt(field.get(object).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(whichId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    public static void hideKeyboard(Context context, View focusView) {
        // A null context or view returns silently.
        if (null == context || null == focusView) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the soft keyboard tied to focusView's window; errors from the input method
            // service are printed, not thrown.
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
