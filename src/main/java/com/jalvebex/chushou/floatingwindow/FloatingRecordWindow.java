/*
 * Shows a draggable floating icon in a system overlay while a screen recording runs. Tapping the
 * icon opens a popup menu that shows the elapsed recording time, a privacy toggle, and buttons to
 * collapse the menu, go back to the recording screen or stop the recording. One shared instance is
 * used: init must run first to store the context, start time, screen size and status-bar offset,
 * and it adds the icon; release tears down both windows and the timer. Dragging moves the overlay
 * with the finger, releasing snaps it to the left or right edge, and a short press counts as a
 * click that opens the menu. While the menu is up, the instance posts itself to the handler to
 * refresh the duration once a second.
 */
package com.jalvebex.chushou.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.SynPrivacyEvent;
import com.jalvebex.chushou.util.ClickThrottle;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.FloatDialog;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.RecordSettingActivity;

public class FloatingRecordWindow implements View.OnClickListener, View.OnTouchListener, Runnable {
    /**
     * Built during class initialization, so the Handler created in the constructor binds to the
     * looper of the thread that first loads this class, and that thread must have one.
     */
    private static FloatingRecordWindow INSTANCE = new FloatingRecordWindow();

    private final String tag = "FloatingRecordWindow";
    private View floatingView = null;
    private ImageView floatingIcon = null;
    private View menuView = null;
    private PopupWindow menuWindow = null;
    private TextView durationText = null;

    private Context context = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Subtracted from the raw touch Y while dragging; init seeds it with the status-bar height and
     * addFloatingIcon adds half the border.
     */
    private int touchOffsetY = 0;
    private int touchOffsetX = 0;
    /**
     * Measured once in initMenu so showMenu can decide whether the menu fits below the icon.
     */
    private int menuHeight = 0;
    /**
     * Shifts the menu left when the icon sits on the right edge.
     */
    private int menuOffsetX = 0;
    /**
     * Real display size including system bars, refreshed on orientation change.
     */
    private Point screenSize = null;

    private long touchDownTime = 0;
    /**
     * A press shorter than this many milliseconds is turned into a click by onTouch.
     */
    private final long clickTimeout = 180;
    private View baseMenu = null;

    /**
     * Kept here so a menu created later starts in the last known state.
     */
    private boolean privacyChecked = false;
    /**
     * Wall-clock milliseconds, compared with System.currentTimeMillis in run and in the stop
     * check.
     */
    private long recordStartTime = 0;
    private Handler handler = null;

    private CheckBox privacyCheckBox = null;

    private FloatingRecordWindow() {
        handler = new Handler();
        screenSize = new Point();
    }

    public static FloatingRecordWindow getInstance() {
        return INSTANCE;
    }

    /**
     * Builds and adds the overlay only on the first call after init or release. Example: status
     * bar 72 px and border 10 px give touchOffsetY 77; with a 2000 px screen height the icon
     * starts at y = 1000 - 77 = 923.
     */
    private void addFloatingIcon() {
        if (floatingView == null) {
            floatingView = LayoutInflater.from(context).inflate(R.layout.floating_window_layout, null);
            floatingIcon = (ImageView) floatingView.findViewById(R.id.floating_icon);
            floatingView.setOnTouchListener(this);
            floatingView.setOnClickListener(this);

            // A toast-type overlay that never takes focus, so key input stays with the app
            // underneath.
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_TOAST,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Anchoring at top-left makes x and y absolute screen offsets, so x = 0 is the left
            // edge and x = screenSize.x the right edge in updateWindowPosition.
            layoutParams.gravity = Gravity.START | Gravity.TOP;
            int border = context.getResources().getDimensionPixelSize(R.dimen.w_5);
            touchOffsetY = border / 2 + touchOffsetY;
            touchOffsetX = border / 2;
            layoutParams.y = screenSize.y / 2 - touchOffsetY;
            windowManager.addView(floatingView, layoutParams);
        }
    }

    /**
     * Builds the popup only once and measures it with unspecified size so its height is known
     * before it is first shown.
     */
    private void initMenu() {
        if (menuWindow == null) {
            menuView = LayoutInflater.from(context).inflate(R.layout.record_screen_tofile_popu, null);
            menuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable is set so that outside touches can dismiss the popup.
            menuWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            menuWindow.setOutsideTouchable(true);

            // Every dismissal, including a tap outside, brings the icon back.
            menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showFloatingIcon();
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // This call exists only from API 22, hence the version check.
                menuWindow.setAttachedInDecor(false);
            }
            menuOffsetX = context.getResources().getDimensionPixelSize(R.dimen.w_28);
            menuView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));
            menuHeight = menuView.getMeasuredHeight();

            ImageButton closeMenuBtn = (ImageButton) menuView.findViewById(R.id.btn_float_icon);
            ImageButton backToRecordingBtn = (ImageButton) menuView.findViewById(R.id.btn_recording);
            ImageButton stopRecordingBtn = (ImageButton) menuView.findViewById(R.id.btn_stop_recording);
            privacyCheckBox = (CheckBox) menuView.findViewById(R.id.cb_privacy_toggle);
            durationText = (TextView) menuView.findViewById(R.id.tv_recording_duration);
            baseMenu = menuView.findViewById(R.id.base_menu);
            // Applied before the listener is attached, so restoring the state posts no event.
            privacyCheckBox.setChecked(privacyChecked);
            privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    BusProvider.getInstance().getMainBus().post(new SynPrivacyEvent(isChecked));
                    ClickThrottle.getInstance().disableClick(buttonView);
                }
            });

            // All three buttons share onClick, which dispatches by view id.
            closeMenuBtn.setOnClickListener(this);
            backToRecordingBtn.setOnClickListener(this);
            stopRecordingBtn.setOnClickListener(this);
        }
    }

    /**
     * Must be called before any other method. The icon appears immediately.
     */
    public void init(Context context, long recordStartTime) {
        this.context = context;
        this.recordStartTime = recordStartTime;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        this.windowManager.getDefaultDisplay().getRealSize(screenSize);
        this.touchOffsetY = FloatDialog.getStatusBarHeight(context);
        showFloatingIcon();
    }

    /**
     * Safe to call before the menu exists; the value is then applied in initMenu. If the checkbox
     * exists and the value differs, its listener posts a SynPrivacyEvent.
     */
    public void setPrivacyChecked(boolean privacyChecked) {
        this.privacyChecked = privacyChecked;
        if (privacyCheckBox != null) {
            privacyCheckBox.setChecked(privacyChecked);
        }
    }

    public void hideAll() {
        dismissMenu();
        hideFloatingIcon();
    }

    /**
     * After release, init must be called again before showing anything. screenSize, privacyChecked
     * and the handler are kept.
     */
    public void release() {
        if (floatingView != null) {
            windowManager.removeView(floatingView);
            floatingView.setOnClickListener(null);
            floatingView.setOnTouchListener(null);
            floatingView = null;
            floatingIcon = null;
            layoutParams = null;

            touchOffsetX = 0;
            touchOffsetY = 0;
            menuOffsetX = 0;
            windowManager = null;
        }

        if (menuWindow != null) {
            ImageButton closeMenuBtn = (ImageButton) menuView.findViewById(R.id.btn_float_icon);
            ImageButton backToRecordingBtn = (ImageButton) menuView.findViewById(R.id.btn_recording);
            ImageButton stopRecordingBtn = (ImageButton) menuView.findViewById(R.id.btn_stop_recording);
            closeMenuBtn.setOnClickListener(null);
            backToRecordingBtn.setOnClickListener(null);
            stopRecordingBtn.setOnClickListener(null);
            // The dismiss listener is cleared first; otherwise dismiss would call showFloatingIcon
            // and re-add an icon just removed.
            menuWindow.setOnDismissListener(null);
            menuWindow.dismiss();

            menuView = null;
            durationText = null;
            menuWindow = null;
        }

        // Stops the per-second duration refresh.
        if (handler != null) {
            handler.removeCallbacks(this);
        }

        context = null;
        touchDownTime = 0;
        recordStartTime = 0;
    }

    /**
     * The context check stands in for "initialized". The icon is re-centered vertically and
     * re-snapped using the new width. Example: 1080 to 2000 px wide, icon at x = 1080; 1080 >=
     * 1000, so x becomes 2000.
     */
    public void onOrientationChanged(int orientation) {
        if (context != null) {
            windowManager.getDefaultDisplay().getRealSize(screenSize);
            updateWindowPosition(screenSize.y / 2 - touchOffsetY);
        }
    }

    private void showFloatingIcon() {
        addFloatingIcon();
        ClickThrottle.getInstance().disableClick(floatingView);
        floatingIcon.setVisibility(View.VISIBLE);
        floatingView.setEnabled(true);
    }

    /**
     * The menu is anchored to the icon view. If the menu would run past screenSize.y -
     * touchOffsetY, it is raised by its own height. Example: y 1800, icon 100, menu 300, limit
     * 1923; 1800 - 100 + 300 = 2000 > 1923, so yOffset = -300. Otherwise yOffset is -viewHeight,
     * aligning the menu with the icon's top.
     */
    private void showMenu(View view) {
        Logger.debug(tag, "showMenu initMenuConfig");
        initMenu();
        hideFloatingIcon();

        int viewWidth = view.getMeasuredWidth();
        int viewHeight = view.getMeasuredHeight();
        int yOffset = 0;
        if (layoutParams.y - viewHeight + menuHeight > screenSize.y - touchOffsetY) {
            yOffset = -menuHeight;
        } else {
            yOffset = -viewHeight;
        }

        // After snapping, x is 0 or screenSize.x, and these select the left-side or right-side
        // background and animation.
        if (layoutParams.x == 0) {
            baseMenu.setBackgroundResource(R.drawable.screen_control_bkg_center_n);
            privacyCheckBox.setBackgroundResource(R.drawable.float_control_window_privacy_cb_left_side_bg);
            menuWindow.showAsDropDown(view, 0, yOffset);
            // The animation style is set after showing and applied by update().
            menuWindow.setAnimationStyle(R.style.PopupLeftOutInAnimation);
            menuWindow.update();
        } else if (layoutParams.x == screenSize.x) {
            baseMenu.setBackgroundResource(R.drawable.screen_control_bkg_right_side_n);
            privacyCheckBox.setBackgroundResource(R.drawable.float_control_window_privacy_cb_right_side_bg);
            menuWindow.showAsDropDown(view, viewWidth - menuOffsetX, yOffset);
            menuWindow.setAnimationStyle(R.style.PopupRightOutInAnimation);
            menuWindow.update();
        }

        // Starts the duration refresh; the first run happens on the next loop pass.
        handler.post(this);
    }

    private void hideFloatingIcon() {
        if (floatingIcon != null) {
            // INVISIBLE keeps the view in the window, and disabling it blocks clicks while the
            // menu is shown.
            floatingIcon.setVisibility(View.INVISIBLE);
            floatingView.setEnabled(false);
        }
    }

    /**
     * The popup's dismiss listener re-shows the icon; the handler callback is removed so run stops
     * rescheduling.
     */
    private void dismissMenu() {
        if (menuWindow != null) {
            menuWindow.dismiss();
        }

        if (handler != null) {
            handler.removeCallbacks(this);
        }
    }

    /**
     * Snaps to the nearer horizontal edge. A negative y keeps the current y. Example: width 1080
     * and x = 600; 600 >= 540, so x = 1080. The view is updated only while attached.
     */
    private void updateWindowPosition(int y) {
        if (layoutParams.x >= screenSize.x / 2) {
            layoutParams.x = screenSize.x;
        } else {
            layoutParams.x = 0;
        }

        if (y >= 0) {
            layoutParams.y = y;
        }
        if (floatingView != null && floatingView.isAttachedToWindow()) {
            windowManager.updateViewLayout(floatingView, layoutParams);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (view == floatingView) {
            showMenu(view);
        } else if (id == R.id.btn_float_icon) {
            // showFloatingIcon is called again here, but addFloatingIcon adds nothing when the
            // view already exists.
            dismissMenu();
            showFloatingIcon();
        } else if (id == R.id.btn_recording) {
            hideAll();
            Intent intent = new Intent(context, RecordSettingActivity.class);
            intent.setAction("com.jalvebex.chushou.lu.action.back_to_recording");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (id == R.id.btn_stop_recording) {
            // Whole seconds, truncated: 5.9 s gives 5, which is still rejected with a toast.
            long duration = (System.currentTimeMillis() - recordStartTime) / 1000;
            if (duration <= 5) {
                CommonUtils.showToast(context.getString(R.string.record_time_cannot_lt_5s));
            } else {
                hideAll();
                Intent intent = new Intent(context, RecordSettingActivity.class);
                intent.setAction("com.jalvebex.chushou.lu.action.back_to_stop_recording");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps before the click check so that showMenu sees an edge x value.
                updateWindowPosition(-1);
                // Example: up 150 ms after down gives 150 < 180, so performClick opens the menu.
                if (System.currentTimeMillis() - touchDownTime < clickTimeout && v.isClickable()) {
                    v.performClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates, minus the offsets set in init and addFloatingIcon.
                layoutParams.x = (int) event.getRawX() - touchOffsetX;
                layoutParams.y = (int) event.getRawY() - touchOffsetY;
                windowManager.updateViewLayout(floatingView, layoutParams);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void run() {
        long duration = (System.currentTimeMillis() - recordStartTime) / 1000;
        long m = duration / 60;
        long s = duration % 60;
        String showInfo = String.format("%02d : %02d", m, s);
        durationText.setText(showInfo);
        handler.postDelayed(this, 1000);
    }
}
