/*
 * A title bar RelativeLayout whose back button, right button, title text and divider are XML
 * children, looked up by id in onFinishInflate. Every setter passes straight through to one of
 * those children. The view must therefore be inflated from a layout that contains all four ids
 * before any setter is called, or the null fields throw.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;

public class TitleHeaderView extends RelativeLayout {
    public TitleHeaderView(Context context) {
        this(context, null);
    }

    public TitleHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ImageButton backButton = null;
    private TextView titleView = null;
    private ImageButton rightButton = null;
    private View dividerView = null;

    /**
     * Runs once the XML children have been added. The same lookups in a constructor would find
     * nothing.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backButton = (ImageButton) findViewById(R.id.back_btn);
        rightButton = (ImageButton) findViewById(R.id.right_btn);
        titleView = (TextView) findViewById(R.id.title_content);
        dividerView = findViewById(R.id.divider);
    }

    public void setLeftBtnClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setRightBtnClickListener(OnClickListener listener) {
        rightButton.setOnClickListener(listener);
    }

    public void setTitleContent(String titleString) {
        titleView.setText(titleString);
    }

    /**
     * Resolves the string in the view's context. An unknown id throws Resources.NotFoundException
     * rather than reaching the null check.
     */
    public void setTitleContent(int stringId) {
        String s = getContext().getString(stringId);
        if (s != null) {
            titleView.setText(s);
        }
    }

    /**
     * Shows the bitmap as the button's image. setLeftImageResource does the same from a drawable
     * resource id.
     */
    public void setLeftImageDrawable(Bitmap drawable) {
        backButton.setImageBitmap(drawable);
    }

    public void setRightImageDrawable(Bitmap drawable) {
        rightButton.setImageBitmap(drawable);
    }

    public void setLeftImageResource(int drawable) {
        backButton.setImageResource(drawable);
    }

    public void setRightImageResource(int drawable) {
        rightButton.setBackgroundResource(drawable);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE. GONE also frees the button's space in the
     * relative layout.
     */
    public void setLeftBtnVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    public void setRightBtnVisibility(int visibility) {
        rightButton.setVisibility(visibility);
    }

    public void setTitleContentVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setDividerVisibility(int visibility) {
        dividerView.setVisibility(visibility);
    }
}
