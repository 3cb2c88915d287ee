/*
 * Shows a centered row of share-platform icons that rise in a staggered animation, followed by a
 * scaling label image, and turns a tapped icon into a share. show() rebuilds the row from the
 * SDK's platform list minus the names the OnekeyShare marks hidden, and keeps that OnekeyShare for
 * later clicks. Each icon carries its Platform as its view tag. onClick debounces taps and passes
 * a one-item list to onShareButtonClick, which notifies the optional listener, shares direct-share
 * platforms at once and sends the rest to an edit page. That page hands back its edited data
 * through a result callback, which is shared through the same stored OnekeyShare.
 */
package cn.sharesdk.onekeyshare.theme.custom1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.CustomerLogo;
import cn.sharesdk.onekeyshare.EditPageFakeActivity;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.PlatformListFakeActivity;
import cn.sharesdk.onekeyshare.ShareCore;
import cn.sharesdk.onekeyshare.theme.EditPage;

import com.jalvebex.chushou.view.anim.AnimatorDataAdapter;
import com.mob.tools.utils.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Keyframe;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlatformListView extends FrameLayout implements View.OnClickListener {
    /**
     * Row that holds one icon per visible platform; show() empties and refills it on each call.
     */
    private LinearLayout llPage = new LinearLayout(getContext());
    private static final int MIN_CLICK_INTERVAL = 1000;
    /**
     * Time of the last accepted click in milliseconds; it starts at 0, so the first click always
     * passes the interval check.
     */
    private long lastClickTime;
    private ImageView shareToIv;
    protected PlatformListFakeActivity.OnShareButtonClickListener onShareButtonClickListener;
    /**
     * Not drawn by this view; it is only passed on to the edit page.
     */
    protected View backgroundView;
    /**
     * Set by show() before any icon exists, so every click handler can rely on it being present.
     */
    private OnekeyShare oks;

    public PlatformListView(Context context) {
        this(context, null);
    }

    public PlatformListView(Context context,AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlatformListView(Context context,AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The row is centered in this frame with a fixed height and a width that wraps its icons.
        int height = R.dipToPx(getContext(), 83);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        lp.gravity=Gravity.CENTER;
        llPage.setLayoutParams(lp);

        addView(llPage);

        setVisibility(View.VISIBLE);

        // Label image shown above the row, centered horizontally and hidden until its own
        // animation starts.
        shareToIv = new ImageView(getContext());
        shareToIv.setScaleType(ImageView.ScaleType.MATRIX);

        LayoutParams lsp = new LayoutParams(R.dipToPx(getContext(), 42), R.dipToPx(getContext(), 25));
        lsp.gravity = Gravity.CENTER_HORIZONTAL;
        shareToIv.setLayoutParams(lsp);
        int shareToRes = R.getBitmapRes(getContext(), "custom1_share_to");
        if (shareToRes > 0) {
            shareToIv.setImageResource(shareToRes);
        }
        shareToIv.setImageResource(com.jalvebex.chushou.lu.R.drawable.custom1_share_to);

        addView(shareToIv);
        shareToIv.setVisibility(View.INVISIBLE);
    }

    public void show(OnekeyShare onekeyShare) {
        // A null argument is logged and the call returns, leaving any row from an earlier call
        // untouched.
        if(onekeyShare == null){
            Log.e("PlatformListView","OnekeyShare is null");
            return;
        }
        // Clears icons and hides the label from a previous call so repeated calls do not stack
        // them.
        llPage.removeAllViews();
        shareToIv.setVisibility(View.INVISIBLE);
        this.oks = onekeyShare;

        ShareSDK.initSDK(getContext());
        Platform[] platforms = ShareSDK.getPlatformList();
        if (platforms == null || platforms.length == 0) {
            setVisibility(View.GONE);
            return;
        }

        // Keys of this map are platform names; any platform whose name is a key is left out, and
        // the values are never read.
        HashMap<String, String> hiddenPlatform = onekeyShare.getHiddenPlatform();
        if (hiddenPlatform != null && hiddenPlatform.size() > 0) {
            ArrayList<Platform> showPlatformList = new ArrayList<Platform>();

            int count = platforms.length;
            for (int i = 0; i < count; i++) {
                Platform platform = platforms[i];
                String platformName = platform.getName();
                if (!hiddenPlatform.containsKey(platformName)) {
                    showPlatformList.add(platform);
                }
            }
            // Copies the filtered list back into an array so the code below works the same whether
            // or not filtering ran.
            platforms = new Platform[showPlatformList.size()];
            for (int i = 0; i < platforms.length; i++) {
                platforms[i] = showPlatformList.get(i);
            }
        }

        // Checked again because every platform may have been hidden by the filter.
        if (platforms == null || platforms.length == 0) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        int count = platforms.length;
        for (int i = 0; i < count; i++) {
            Platform platform = platforms[i];
            ImageView iv = getView(platform);
            iv.setTag(platform);
            iv.setOnClickListener(this);
            // Icons start invisible; each one is shown by its animation's start listener once its
            // delay has passed.
            iv.setVisibility(View.INVISIBLE);
            llPage.addView(iv);
        }

        int durationGap = 40;
        // Delays grow with distance from the middle icon, so the middle rises first. With 5 icons,
        // size is 2: icons 0 and 4 get index 2 and an 80 ms delay, icons 1 and 3 get 40 ms, and
        // icon 2 starts at once.
        int size = count / 2;

        float scaleTo = 1.5f;
        // Both arrays hold the same values, and only element 0 of the first and element 1 of the
        // second are read.
        float translateToRatio[] = {-0.21f, -0.253f};
        float translateToRatio2[] = {-0.21f, -0.253f};
        int durationAll = 0;

        // Offsets are multiples of the row's current height. With m = 100, an icon starts 100 px
        // down, overshoots to -21 at half time and to -25.3 at 56 %, then settles at 0.
        int m = llPage.getHeight();

        for (int i = 0; i < count; i++) {
            int index = Math.abs(i - size);
            View v = llPage.getChildAt(i);

            ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(v, PropertyValuesHolder.ofKeyframe("translationY", Keyframe.ofFloat(0, m),
                    Keyframe.ofFloat(0.5f, m * translateToRatio[0]), Keyframe.ofFloat(0.56f, m * translateToRatio2[1]), Keyframe.ofFloat(1, 0f)));
            int duration = index * durationGap;
            anim.setDuration(400);
            anim.setInterpolator(new LinearInterpolator());
            anim.setStartDelay(duration);


            anim.addListener(new AnimatorDataAdapter(v) {
                public void onAnimationStart(Animator animator) {
                    ((View) data).setVisibility(VISIBLE);
                }
            });
            // Tracks when the last icon animation ends; in the 5-icon example that is 80 + 400 =
            // 480 ms.
            durationAll = Math.max(durationAll, duration + 400);
            anim.start();
        }

        PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofKeyframe("scaleX", Keyframe.ofFloat(0, 0f), Keyframe.ofFloat(0.5f, scaleTo), Keyframe.ofFloat(1, 1f));
        PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofKeyframe("scaleY", Keyframe.ofFloat(0, 0f), Keyframe.ofFloat(0.5f, scaleTo), Keyframe.ofFloat(1, 1f));
        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(shareToIv, pvhScaleX, pvhScaleY);
        anim.setDuration(400);
        // The label waits until every icon has finished, then scales from 0 up to 1.5 at half time
        // and back to 1.
        anim.setStartDelay(durationAll);

        anim.addListener(new AnimatorDataAdapter(shareToIv) {
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                ((View) data).setVisibility(VISIBLE);
            }
        });
        anim.start();
    }

    public void onClick(View v) {
        long curr = System.currentTimeMillis();
        // A click within 1000 ms of the last accepted one is dropped; for example, lastClickTime
        // 4500 and curr 5000 give 500, so it is ignored, and the ignored click does not move
        // lastClickTime.
        if (curr - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = curr;
        ArrayList<Object> platformList = new ArrayList<Object>(1);
        // The tag is the Platform that show() stored on the icon.
        platformList.add(v.getTag());
        onShareButtonClick(v, platformList);
    }

    private ImageView getView(Platform platform) {
        Bitmap bitmap = getIcon(platform);
        Context ctx = getContext();
        ImageView imageView = new ImageView(ctx);
        int padding = R.dipToPx(ctx, 3);
        // The padding is halved and rounded and used on both sides, so a value of 5 gives 3 on
        // each side because Math.round rounds 2.5 up.
        padding = Math.round(padding / 2F);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams lp = new LayoutParams(R.dipToPx(ctx, 43), LayoutParams.MATCH_PARENT);
        lp.setMargins(padding, 0, padding, 0);
        imageView.setLayoutParams(lp);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    /**
     * Returns null if the platform or its name is null.
     */
    private Bitmap getIcon(Platform platform) {
        Bitmap icon = null;
        if (platform != null) {
            String platformName = platform.getName();
            if (platformName != null) {
                // The resource name is the prefix plus the lowercased platform name, so "Wechat"
                // becomes "logo_custom1_wechat".
                String platformNameCustom = "logo_custom1_" + platformName;
                int rid = R.getBitmapRes(getContext(), platformNameCustom.toLowerCase());
                icon = BitmapFactory.decodeResource(getResources(), rid);
            }
        }
        return icon;
    }

    public View getBackgroundView() {
        return backgroundView;
    }

    public void setBackgroundView(View backgroundView) {
        this.backgroundView = backgroundView;
    }

    public PlatformListFakeActivity.OnShareButtonClickListener getOnShareButtonClickListener() {
        return onShareButtonClickListener;
    }
    public void setOnShareButtonClickListener(PlatformListFakeActivity.OnShareButtonClickListener onShareButtonClickListener) {
        this.onShareButtonClickListener = onShareButtonClickListener;
    }

    /**
     * 分享按钮被点击
     */
    private void onShareButtonClick(View view, List<Object> checkedPlatList) {
        // The listener is told first, and sharing below goes ahead whatever it does.
        if (onShareButtonClickListener != null) {
            onShareButtonClickListener.onClick(view, checkedPlatList);
        }

        HashMap<Platform, HashMap<String, Object>> shareDatas
                = new HashMap<Platform, HashMap<String, Object>>();
        ArrayList<Platform> editPage = new ArrayList<Platform>();
        for (Object obj : checkedPlatList) {
            // CustomerLogo entries bypass sharing and only fire their own click listener.
            if (obj instanceof CustomerLogo) {
                CustomerLogo logo = (CustomerLogo) obj;
                logo.listener.onClick(view);
            } else {
                Platform plat = (Platform) obj;
                String platName = plat.getName();
                if (ShareCore.isDirectShare(plat)) {
                    // Each direct-share platform gets its own copy of the share parameters, so
                    // adding the "platform" key does not alter the map held by the OnekeyShare.
                    HashMap<String, Object> data = new HashMap<String, Object>(oks.getShareParamsMap());
                    data.put("platform", platName);
                    shareDatas.put(plat, data);
                } else {
                    editPage.add(plat);
                }
            }
        }
        // All direct-share platforms are sent in one call, and only when there is at least one.
        if (shareDatas.size() > 0) {
            oks.share(getContext(), shareDatas);
        }

        // 显示编辑页
        if (editPage.size() > 0) {
            showEditPage(editPage);
        }
    }

    /**
     * 显示编辑页
     */
    protected void showEditPage(List<Platform> platformList) {
        // Uses this view's context as the context for the page.
        showEditPage(getContext(), platformList);
    }

    /**
     * 显示编辑页
     */
    public void showEditPage(Context context, Platform platform) {
        // Wraps a single platform in a list so both overloads use the same path.
        ArrayList<Platform> platformList = new ArrayList<Platform>(1);
        platformList.add(platform);
        showEditPage(context, platformList);
    }

    /**
     * 显示编辑页
     */
    protected void showEditPage(Context context, List<Platform> platforms) {
        ShareSDK.logDemoEvent(3, null);
        EditPageFakeActivity page;
        try {
            // If the page cannot be built, the stack trace is printed and nothing is shown.
            page = new EditPage();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        page.setBackgroundView(backgroundView);
        // The page starts from the current share parameters and the chosen platforms.
        page.setShareData(oks.getShareParamsMap());
        page.setPlatforms(platforms);
        // Dialog mode is switched on for the page only when the OnekeyShare asks for it.
        if (oks.isDialogMode()) {
            page.setDialogMode();
        }
        page.showForResult(context, null, new com.mob.tools.FakeActivity() {

            public void onResult(HashMap<String, Object> res) {
                // A missing result or one without "editRes" means nothing is shared.
                if (res == null || !res.containsKey("editRes")) {
                    return;
                }

                // The edited parameters are shared through the same OnekeyShare that supplied the
                // originals.
                HashMap<String, Object> data = (HashMap<String, Object>) res.get("editRes");
                oks.share(data);
            }

        });
    }
}
