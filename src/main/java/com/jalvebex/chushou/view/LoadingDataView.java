/*
 * Overlay that shows one of three states: a loading layout, a load-failed layout with a retry
 * button, or a single centred text message. It switches between them by changing visibility. The
 * child views come from inflating a layout in onFinishInflate, so the show methods need the view
 * to have been inflated from XML first. The retry listener may be set before or after inflation,
 * because it is stored and attached once the button exists.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;

/**
 * 各个列表数据加载时候，显示load数据中，或者数据加载失败的效果
 */
public class LoadingDataView extends FrameLayout
{

    /**
     * 正在加载动画的布局父类
     */
    private View loadingLayout = null;
    /**
     * 加载失败提示的布局父类
     */
    private View failedTipLayout = null;

    /**
     * 设置列表刷新监听器
     */
    private OnClickListener retryListener = null;
    /**
     * 刷新按钮
     */
    private View retryButton = null;

    private RelativeLayout parentLayout = null;

    private TextView tipTextView = null;

    public LoadingDataView(Context context)
    {
        this(context, null);
    }

    public LoadingDataView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public LoadingDataView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);


    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
       // Inflating with attachToRoot true adds the layout as children of this view and returns
       // this view, so the lookups below search its own tree.
       View view =  LayoutInflater.from(getContext()).inflate(R.layout.loading_faile_retry_layout, this, true);


        parentLayout = (RelativeLayout) view.findViewById(R.id.loading_view_parent);
        failedTipLayout = view.findViewById(R.id.load_failed_tip_layout);
        loadingLayout = view.findViewById(R.id.loading_layout);
        // The retry button is found inside the failed layout, not the whole tree.
        retryButton = failedTipLayout.findViewById(R.id.retry_btn);
        // Attaches a listener that was set before inflation.
        if (retryListener != null)
        {
            retryButton.setOnClickListener(retryListener);
        }
    }

    /**
     * 加载失败，需要需要点击重试
     */
    public void showLoadFailed()
    {
        setVisibility(View.VISIBLE);
        // Any text message is removed first so that only one state shows.
        removeTipText();
        if (failedTipLayout.getVisibility() == View.GONE)
        {
            failedTipLayout.setVisibility(View.VISIBLE);
        }
        if (loadingLayout.getVisibility() == View.VISIBLE)
        {
            loadingLayout.setVisibility(View.GONE);
        }
    }


    /**
     * 加载中动画
     */
    public void showLoading()
    {
        setVisibility(View.VISIBLE);
        removeTipText();
        if (failedTipLayout.getVisibility() == View.VISIBLE)
        {
            failedTipLayout.setVisibility(View.GONE);
        }
        if (loadingLayout.getVisibility() == View.GONE)
        {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 设置listview刷新listener
     *
     * @param listener
     */
    public void setOnReTryClickListener(OnClickListener listener)
    {
        retryListener = listener;
        // Before inflation the button is null; onFinishInflate attaches the stored listener later.
        if (retryButton != null)
        {
            retryButton.setOnClickListener(retryListener);
        }
    }

    /**
     * 移除该view，让其不显示
     */
    public void hide()
    {
        setVisibility(View.GONE);
    }

    private void removeTipText()
    {
        if (tipTextView != null)
        {
            parentLayout.removeView(tipTextView);
            tipTextView = null;
        }
    }

    public void showTextMessage(String tipMessage){
        setVisibility(View.VISIBLE);
        removeTipText();
        // Both layouts are hidden unconditionally, whereas the show methods change each layout
        // only when it is in the other state.
        loadingLayout.setVisibility(View.GONE);
        failedTipLayout.setVisibility(View.GONE);
        TextView textView = new TextView(getContext());
        textView.setText(tipMessage);
        textView.setTextColor(getResources().getColor(R.color.white_70));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Each call adds a centred TextView, replacing the previous one. The show methods remove it.
        parentLayout.addView(textView,layoutParams);
        tipTextView = textView;
    }
}
