/*
 * Shows incoming gift chat messages as tips that slide across a full-width, untouchable TYPE_TOAST
 * strip. createLayoutParams must run first, because it divides the strip's height into 40 dp
 * slots; showGiftTip then puts each tip in the next slot, wrapping back to the top. When a tip's
 * animation ends it is hidden and pooled, and the next tip reuses a pooled view before a new one
 * is inflated.
 */
package com.jalvebex.chushou.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvebex.chushou.model.ChatMessage;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.view.anim.ViewAnimationListener;
import com.jalvebex.chushou.view.span.ChatSegment;
import com.jalvebex.chushou.view.span.SpannableTextBuilder;

import java.util.ArrayList;

/**
 * It's gift msg tips layer
 */
public class GiftTipBar extends FrameLayout {
    /**
     * Top margin of each slot, filled by createLayoutParams; showGiftTip needs it set and
     * non-empty.
     */
    private int[] slotOffsets;
    /**
     * Slot for the next tip, wrapped with a modulo before use.
     */
    private int nextSlot = 0;
    private boolean tipsEnabled = true;
    private String captureText;
    /**
     * Tips whose animation has ended; they stay children of this layout, GONE, until they are
     * reused.
     */
    private ArrayList<View> recycledViews = new ArrayList<>();
    /**
     * 40 dp in pixels; for example, a density of 3 gives 120.
     */
    private int slotHeight = Math.round(getResources().getDisplayMetrics().density * 40);


    public GiftTipBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateCaptureText(false);
    }

    public GiftTipBar(Context context) {
        this(context, null);
    }

    public GiftTipBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowManager.LayoutParams createLayoutParams(int tipBarHeight) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                tipBarHeight,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSPARENT
                );
        params.gravity = Gravity.TOP;
        // Example: tipBarHeight 400 with 120-pixel slots gives 3 slots at offsets 0, 120 and 240,
        // so the height must cover at least one slot.
        int count = tipBarHeight/slotHeight;
        slotOffsets = new int[count];
        for(int i=0;i!=count;++i){
            slotOffsets[i] = i*slotHeight;
        }
        return params;
    }

    public void setTipsEnabled(boolean tipsEnabled) {
        this.tipsEnabled = tipsEnabled;
    }

    /**
     * Chooses the capture label for each tip shown from now on; tips already on screen keep
     * theirs.
     */
    public void updateCaptureText(boolean capturing) {
        if (capturing) {
            captureText = getResources().getString(R.string.rec_capture_y);
        } else {
            captureText = getResources().getString(R.string.rec_capture_n);
        }
    }

    public void showGiftTip(ChatMessage msg) {
        if (!tipsEnabled || msg == null) {
            return;
        }
        View tipLayout = null;
        if (recycledViews.size() > 0) {
            // A pooled view is detached here and re-added below with fresh margins; it is made
            // visible again because its animation end set it GONE.
            tipLayout = recycledViews.remove(0);
            removeView(tipLayout);
            tipLayout.setVisibility(View.VISIBLE);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            tipLayout = inflater.inflate(R.layout.rec_desktop_gift_tip_floating_bar, this, false);
        }

        TextView tipText = (TextView) tipLayout.findViewById(R.id.tv_tip);
        ((TextView) tipLayout.findViewById(R.id.tv_capture)).setText(captureText);

        SpannableTextBuilder stb = new SpannableTextBuilder();
        ChatSegment.appendSegments(getContext(),stb,msg.contentSegments,14,-1);
        tipText.setText(stb);
        // Measured without limits, so the tip's width can be set to the natural width of its text.
        tipLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec
                .makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Example: with 3 slots, successive tips go to slots 0, 1, 2, 0 and so on.
        nextSlot %= slotOffsets.length;

        // Inflating with this layout as parent but without attaching gives FrameLayout params, and
        // a pooled view keeps the params it had.
        LayoutParams layoutParams = (LayoutParams) tipLayout.getLayoutParams();
        layoutParams.setMargins(0, slotOffsets[nextSlot], 0, 0);
        layoutParams.width = tipLayout.getMeasuredWidth();
        ++nextSlot;
        addView(tipLayout, layoutParams);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim
                .float_desktop_gift_right_to_left_in);
        animation.setAnimationListener(new ViewAnimationListener(tipLayout) {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden and pooled when the slide-in ends; it stays attached until reused.
                View view = (View) target;
                view.setVisibility(GONE);
                recycledViews.add(view);
            }
        });
        tipLayout.startAnimation(animation);
    }
}
