/*
 * Keeps a draggable floating icon on screen as a TYPE_TOAST window and, on a tap, opens a popup of
 * recording controls beside it. Touches on the icon change this class's layoutParams directly: a
 * drag moves the icon, and every release snaps it to the left edge (x = 0) or the right edge (x =
 * screen width). showControlPopup later tests that x to choose the popup's side and backgrounds.
 * The popup's checkboxes turn a FloatingChatRoom and a FloatingCameraWindow on and off, and
 * spitChecked, showFace and privacyChecked hold their states while the popup does not exist or is
 * rebuilt. show must run first, since restore can only re-add an icon that show has inflated;
 * after that hide and restore may alternate, and release tears everything down.
 */
package com.jalvebex.chushou.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import android4.com.jalvebex.screenrecorder.nativeapi.RecorderUtil;

import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.SynPrivacyEvent;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.ClickThrottle;
import com.jalvebex.chushou.util.FloatDialog;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.RecordUtils;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.ui.DeskTopActivity;

public class FloatingControlWindow implements View.OnTouchListener{
    private PopupWindow controlPopup = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private View floatingView = null;
    private Point screenSize = new Point();
    private Context context = null;
    /**
     * Time of the last ACTION_DOWN; onTouch treats a release within 180 ms of it as a tap.
     */
    private long lastTouchTime = 0;
    private int floatingWidth = 0;
    private CheckBox faceCheckBox = null;
    private CheckBox privacyCheckBox = null;
    /**
     * Whether the face box starts checked when the popup is built; hide clears it together with
     * the camera window.
     */
    private boolean showFace = false;
    private View controlView = null;
    private ColorDrawable transparentBackground = null;
    private ImageView floatingIconView = null;
    private FloatingChatRoom recordControlHelper = null;
    /**
     * True while floatingView is added to the window manager; hide, restore and release read it so
     * the icon is not added or removed twice.
     */
    private boolean floatingShown = false;
    /**
     * Privacy state applied to the checkbox when the popup is built later.
     */
    private boolean privacyChecked = false;
    private CheckBox spitCheckBox = null;
    private View chatLayout = null;
    private View privacyLayout = null;
    /**
     * True means the FloatingChatRoom is kept hidden; show and restore read it to decide whether
     * to show the chat room again.
     */
    private boolean spitChecked = false; //吐槽是否开启
    /**
     * Bound to the looper of the thread that builds this object; message 0 dismisses the popup if
     * it is showing, and the delayed runnables below are posted here too.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (controlPopup.isShowing()) {
                        controlPopup.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Shared click handler for the four action buttons in the popup, told apart by view id.
     */
    private View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.start_live_page:
                    sendBroadcastAction("back_to_live_page_action");
                    break;
                case R.id.screen_capture_btn:
                    {
                        // The popup is dismissed at once, while the screen_capture broadcast waits
                        // 800 ms on the handler.
                        controlPopup.dismiss();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.sendBroadcast(new Intent("screen_capture"));
                            }
                        }, 800);
                        break;
                    }
                case R.id.share_btn: {
                    controlPopup.dismiss();
                    // Opens DeskTopActivity with share extras; the target type carries the room id
                    // from AppPreferences as a string.
                    Intent shareIntent = new Intent(context,DeskTopActivity.class);
                    shareIntent.putExtra("share_event_type", "1");
                    shareIntent.putExtra("share_event_extra", "");
                    shareIntent.putExtra("share_event_target_type",String.valueOf(AppPreferences.getInstance().getRoomId()));
                    // NEW_TASK is required when an activity is started from a Context that is not
                    // an Activity.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(shareIntent);
                    break;
                }
                case R.id.hide_floating_btn:
                    controlPopup.dismiss();
                    break;
            }
        }
    };
    /**
     * Window position at ACTION_DOWN; each move adds the finger's raw offset to it.
     */
    Point downPosition = new Point();//左上角
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN.
     */
    PointF downRawPosition = new PointF();//左上角
    /**
     * Set once release has run, so later calls do nothing.
     */
    private boolean released = false;
    private FloatingCameraWindow faceCameraHelper = null;
    public FloatingControlWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize includes the areas under the system bars, so screenSize.x is the full
        // display width that serves as the right edge.
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        // Must follow the line above, because createLayoutParams reads screenSize.y to place the
        // icon half way down the screen.
        layoutParams = createLayoutParams();
        floatingWidth = (int) context.getResources().getDimension(R.dimen.floating_window_w);
        transparentBackground = new ColorDrawable(this.context.getResources().getColor(android.R.color.transparent));
        Logger.debug("", " floating control window create");
    }

    /**
     * Inflates a fresh icon view, adds it at the current layoutParams and shows the chat room
     * unless the spit state says otherwise.
     */
    public void show(boolean showFace) {
        floatingView = LayoutInflater.from(context).inflate(R.layout.floating_window_layout, null);
        floatingIconView = (ImageView) floatingView.findViewById(R.id.floating_icon);
        // onTouch returns true for every event, so the click listener below runs only through the
        // performClick call inside onTouch.
        floatingView.setOnTouchListener(this);
        floatingView.setOnClickListener(new View.OnClickListener() {
            //show popup menu
            @Override
            public void onClick(View v) {
                toggleControlPopup(v);
            }
        });
        this.showFace = showFace;
        windowManager.addView(floatingView, layoutParams);
        if (recordControlHelper == null) {
            recordControlHelper = new FloatingChatRoom(context);
        }
        // Once the popup exists, setChecked fires the spit box's listener only when the state
        // changes, and that listener shows or hides the chat room; before the popup exists the
        // chat room is simply shown.
        if (null != spitCheckBox){
            spitCheckBox.setChecked(spitChecked);
        } else {
            recordControlHelper.show();
        }
        // Gift tips are turned back on here because hide turns them off.
        recordControlHelper.getChatBar().setTipsEnabled(true);
        floatingShown = true;
    }

    /**
     * Builds the popup and shows it on the first call; later calls dismiss it when it is showing
     * and show it again when it is not.
     */
    private void toggleControlPopup(View touch_view) {
        Log.d("", "touch onclick");
        if (controlPopup == null) {
            // Kept so showControlPopup can read or measure the popup's height.
            View view = LayoutInflater.from(context).inflate(R.layout.screen_recorder_control, null);
            controlView = view;
            controlPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setAttachedInDecor exists only from API 22, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                controlPopup.setAttachedInDecor(false);
            }
            // A non-null background together with outside-touchable lets a touch outside the popup
            // dismiss it.
            controlPopup.setBackgroundDrawable(new ColorDrawable(0));
            controlPopup.setOutsideTouchable(true);
            chatLayout = view.findViewById(R.id.ll_chat);
            privacyLayout = view.findViewById(R.id.ll_privacy);
            // The privacy row appears on Lollipop or later, or on KitKat when RecorderUtil reports
            // local encoding support; without the row, the chat row takes the left-side
            // background.
            if (RecordUtils.isLollipopOrLater() || (RecordUtils.isKitKat() && RecorderUtil.getInstance().supportLocalEncoding())) {
                privacyLayout.setVisibility(View.VISIBLE);
                privacyCheckBox = (CheckBox) view.findViewById(R.id.cb_privacy_toggle);
                privacyCheckBox.setChecked(privacyChecked);
                privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each change is posted on the main bus as a SynPrivacyEvent, and
                        // ClickThrottle.disableClick is applied to the box.
                        BusProvider.getInstance().getMainBus().post(new SynPrivacyEvent(isChecked));
                        ClickThrottle.getInstance().disableClick(buttonView);
                    }
                });
            } else {
                privacyLayout.setVisibility(View.GONE);
                chatLayout.setBackgroundResource(R.drawable.screen_control_bkg_left_side_n);
            }
            showControlPopup(touch_view);//设定左中右的背景图
            controlPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // After a dismiss the icon shows again but ignores taps for 300 ms, because
                    // onTouch calls performClick only while the view is clickable.
                    floatingView.setClickable(false);
                    floatingIconView.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            floatingView.setClickable(true);
                        }
                    }, 300);
                }
            });
            spitCheckBox = (CheckBox) view.findViewById(R.id.spit_btn);
            spitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked means the chat room is hidden; on uncheck it is created first if it
                    // was never built.
                    if (isChecked) {
                        recordControlHelper.hide();
                    } else {
                        if (recordControlHelper == null) {
                            recordControlHelper = new FloatingChatRoom(context);
                        }
                        recordControlHelper.show();
                    }
                    spitChecked = isChecked;
                }
            });
            // Runs after the listener is attached, so a true spitChecked carried over from earlier
            // hides the chat room again.
            spitCheckBox.setChecked(spitChecked);

            View startLivePage = view.findViewById(R.id.start_live_page);
            View hideFloatingBtn = view.findViewById(R.id.hide_floating_btn);
            View screenCaptureBtn = view.findViewById(R.id.screen_capture_btn);
            View sharePopupBtn = view.findViewById(R.id.share_btn);

            startLivePage.setOnClickListener(controlClickListener);
            hideFloatingBtn.setOnClickListener(controlClickListener);
            screenCaptureBtn.setOnClickListener(controlClickListener);
            sharePopupBtn.setOnClickListener(controlClickListener);
            faceCheckBox = (CheckBox) view.findViewById(R.id.show_face_btn);
            // Runs before its listener is attached, so restoring showFace here neither starts nor
            // stops the camera.
            faceCheckBox.setChecked(showFace);
            faceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        startFaceCamera();
                    } else {
                        stopFaceCamera();
                    }
                    // The box is disabled for 200 ms after each toggle, so rapid taps cannot start
                    // and stop the camera window back to back.
                    faceCheckBox.setEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            faceCheckBox.setEnabled(true);
                        }
                    }, 200);
                }
            });

        } else if (controlPopup != null && controlPopup.isShowing()) {
            // The dismiss listener makes the icon visible again; any pending message 0 is dropped
            // because the popup is already closed.
            controlPopup.dismiss();
            floatingView.setVisibility(View.VISIBLE);
            handler.removeMessages(0);
        } else if (controlPopup != null && !controlPopup.isShowing()) {
            showControlPopup(touch_view);
        }
    }

    /**
     * Rotates the camera window and re-reads the display size; if the icon is attached, it is
     * moved back to mid-height and snapped to the new left or right edge.
     */
    public void onOrientationChanged(int newConfig) {
        if (faceCameraHelper != null) {
            faceCameraHelper.rotate(newConfig);
        }
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        if (floatingView != null && floatingView.isAttachedToWindow()) {
            layoutParams.y = screenSize.y / 2;
            snapToEdge(floatingView);
        }
    }

    /**
     * Hides the icon while the popup is open and shows the popup from the edge the icon is snapped
     * to, with backgrounds and animation for that side.
     */
    private void showControlPopup(View touch_view) {
        int windowW = touch_view.getMeasuredWidth();
        int windowH = touch_view.getMeasuredHeight();
        int popupH;
        int yPos;
        if (floatingIconView.getVisibility() == View.VISIBLE) {
            floatingIconView.setVisibility(View.INVISIBLE);
        }

        // On the first show the popup view has not been laid out, so its height is 0; it is then
        // measured without limits to get its natural height.
        popupH = controlView.getMeasuredHeight();
        if (popupH <= 0) {
            controlView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            popupH = controlView.getMeasuredHeight();
        }

        // 弹出位置放不下时向上偏移弹窗高度
        if (layoutParams.y - windowH + popupH > screenSize.y - popupH) {
            // Example: screen height 1920, icon y 1700, icon height 100, popup height 200 gives
            // 1700 - 100 + 200 = 1800 > 1720, so the popup is lifted by its full height.
            yPos = -popupH;
        } else {
            // showAsDropDown places the popup below the anchor, so an offset of -windowH moves it
            // up to the icon's top edge.
            yPos = -windowH;
        }

        // Only the exact edge values set by snapToEdge match here; with any other x no popup is
        // shown.
        if (layoutParams.x == 0) {
            //设置背景图
            if (privacyLayout.getVisibility() == View.VISIBLE) {
                chatLayout.setBackgroundResource(R.drawable.screen_control_bkg_center_n);
                privacyCheckBox.setBackgroundResource(R.drawable
                        .float_control_window_privacy_cb_left_side_bg);
            } else {
                chatLayout.setBackgroundResource(R.drawable.screen_control_bkg_left_side_n);
            }
            controlPopup.setAnimationStyle(R.style.PopupLeftOutInAnimation);
            controlPopup.showAsDropDown(touch_view, 0, yPos);
        } else if (layoutParams.x == screenSize.x) {
            //设置背景图
            chatLayout.setBackgroundResource(R.drawable.screen_control_bkg_right_side_n);
            if (privacyLayout.getVisibility() == View.VISIBLE) {
                privacyCheckBox.setBackgroundResource(R.drawable
                        .float_control_window_privacy_cb_right_side_bg);
            }
            // On the right edge the animation style is set after showing, and update() applies the
            // change to the open popup.
            controlPopup.showAsDropDown(touch_view, 0, yPos);
            controlPopup.setAnimationStyle(R.style.PopupRightOutInAnimation);
            controlPopup.update();
        }
    }


    private void sendBroadcastAction(String action) {
        Intent intent = new Intent(action);
        context.sendBroadcast(intent);
    }

    /**
     * Non-focusable TYPE_TOAST overlay anchored top-left, so x and y are offsets from the screen's
     * top-left corner and key input stays with the app underneath.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        int width = context.getResources().getDimensionPixelSize(R.dimen.floating_icon_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.floating_icon_height);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE),
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Starts the icon half way down the screen; screenSize must already be filled in.
        layoutParams.y = screenSize.y / 2;
        return layoutParams;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //down and not move then click
                downPosition.set(layoutParams.x, layoutParams.y);
                downRawPosition.set(event.getRawX(), event.getRawY());
                lastTouchTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release within 180 ms counts as a tap only while the view is clickable; either
                // way the icon snaps to an edge first, so showControlPopup sees x at 0 or at the
                // screen width.
                if (System.currentTimeMillis() - lastTouchTime < 180 && v.isClickable()) {
                    snapToEdge(v);
                    v.performClick();
                } else {
                    snapToEdge(v);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: window at (0, 960) and finger at (100, 500) on down; a move to (130,
                // 540) places the window at (30, 1000).
                moveTo(downPosition.x + (int) (event.getRawX() - downRawPosition.x), downPosition.y + (int) (event.getRawY() - downRawPosition.y));
                break;
        }
        // Consuming every event keeps the view's own click detection out of the way of the manual
        // tap check above.
        return true;
    }

    //吸附在左/右边
    private void snapToEdge(View v) {
        // Example: on a 1080-wide screen, x = 600 is at least 540 and becomes 1080, while x = 300
        // becomes 0.
        if (layoutParams.x >= screenSize.x / 2) {
            layoutParams.x = screenSize.x;
        } else {
            layoutParams.x = 0;
        }
        windowManager.updateViewLayout(v, layoutParams);
    }

    private void moveTo(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(floatingView, layoutParams);//window manager 调整 view 属性
    }

    /**
     * Dismisses the popup, removes the icon, releases the chat room and stops the camera, all
     * once; unlike hide it leaves controlPopup and floatingShown as they are.
     */
    public void release() {
        if (!released) {
            if (controlPopup != null && controlPopup.isShowing()) {
                controlPopup.dismiss();
            }
            if (windowManager != null && floatingView != null && floatingShown) {
                windowManager.removeView(floatingView);
            }
            if (recordControlHelper != null) {
                recordControlHelper.release();
            }
            if (faceCameraHelper != null) {
                faceCameraHelper.hide();
                faceCameraHelper = null;
            }
            released = true;
        }
    }

    /**
     * Removes the icon but keeps floatingView, the chat room and the spit state so restore can
     * bring them back; a popup that was showing is dropped and rebuilt on the next tap, and the
     * face camera is stopped.
     */
    public void hide() {
        if (controlPopup != null && controlPopup.isShowing()) {
            controlPopup.dismiss();
            controlPopup = null;
        }
        if (windowManager != null && floatingView != null && floatingShown) {
            windowManager.removeViewImmediate(floatingView);
        }
        if (recordControlHelper != null) {
            recordControlHelper.hide();
            recordControlHelper.getChatBar().setTipsEnabled(false);
        }
        if (faceCameraHelper != null) {
            faceCameraHelper.hide();
            faceCameraHelper = null;
            showFace = false;
        }
        floatingShown = false;
    }

    /**
     * Re-adds the icon only if show has created it and it is currently hidden; the face box is
     * cleared because hide stopped the camera.
     */
    public void restore() {
        //有悬浮按钮并且不是显示状态
        if (windowManager != null && floatingView != null && !floatingShown) {
            windowManager.addView(floatingView, layoutParams);
            if (faceCheckBox != null) {
                faceCheckBox.setChecked(false);
            }
        }
        // The chat room follows the spit state: shown when spitChecked is false, hidden otherwise.
        if (recordControlHelper != null && !floatingShown) {
            if (!spitChecked) {
                recordControlHelper.show();
            } else {
                recordControlHelper.hide();
            }
            recordControlHelper.getChatBar().setTipsEnabled(true);
        }
        floatingShown = true;
    }

    /**
     * Creates the camera window on demand; if show reports failure, a dialog asks the user to
     * check the camera permission, the box is unchecked and the helper is dropped, so the next
     * check builds a new one.
     */
    private void startFaceCamera() {
        if (faceCameraHelper == null) {
            faceCameraHelper = new FloatingCameraWindow(context);
        }
        boolean success = faceCameraHelper.show();
        if (!success) {
            FloatDialog.show(context, context.getString(R.string.check_camera_privilege));
            faceCheckBox.setChecked(false);
            faceCameraHelper = null;
        }
    }

    /**
     * Hides and drops the camera window; does nothing if none is open.
     */
    private void stopFaceCamera() {
        if (faceCameraHelper != null) {
            faceCameraHelper.hide();
            faceCameraHelper = null;
        }
    }

    /**
     * Stored for a popup that has not been built yet. If the box exists, setChecked fires its
     * listener on a state change, which posts on the main bus with a new SynPrivacyEvent.
     */
    public void setPrivacyChecked(boolean privacyChecked) {
        this.privacyChecked = privacyChecked;
        if (privacyCheckBox != null) {
            privacyCheckBox.setChecked(privacyChecked);
        }
    }
}
