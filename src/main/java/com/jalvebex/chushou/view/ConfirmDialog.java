/*
 * A two-button confirmation dialog built on the support DialogFragment, with a content text, an
 * optional title, and negative and positive buttons. Its texts come from one of two places. One is
 * the arguments Bundle, which createWithTexts writes and onCreate reads back. The other is the
 * setters. onCreateView inflates the layout and wires the buttons, and onViewCreated then copies
 * every non-null text onto its view, leaving the layout's default otherwise. Clicks go to a
 * ButtonListener, and the dialog never dismisses itself, so the listener has to.
 */
package com.jalvebex.chushou.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;

public class ConfirmDialog extends DialogFragment {
    public static ConfirmDialog newInstance() {
        ConfirmDialog dialog = new ConfirmDialog();
        return dialog;
    }

    /**
     * Stores the strings in the arguments Bundle, which the framework keeps when the fragment is
     * recreated. Values given to the setters live only in fields and are not kept that way.
     */
    public static ConfirmDialog createWithTexts(String negativeString, String positiveString, String titleString) {
        ConfirmDialog dialog = new ConfirmDialog();
        Bundle bundle = new Bundle();
        bundle.putString("neg_str", negativeString);
        bundle.putString("pos_str", positiveString);
        bundle.putString("title_str", titleString);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Held only in this field, so a recreated dialog has no listener and its buttons do nothing
     * until setListener is called again.
     */
    private ButtonListener listener = null;
    private Button negativeButton = null;
    private Button positiveButton = null;
    private TextView contentView = null;
    private View rootView = null;
    private String negativeText = null;
    private String positiveText = null;
    private String titleText = null;
    private String contentText = null;

    @Override
    public void onCreate(@Nullable Bundle saved) {
        super.onCreate(saved);
        // These keys must match those written by createWithTexts. When there are no arguments, as
        // after newInstance, the fields keep whatever the setters stored.
        Bundle bundle = getArguments();
        if (bundle != null) {
            negativeText = bundle.getString("neg_str");
            positiveText = bundle.getString("pos_str");
            contentText = bundle.getString("title_str");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requesting a window feature has to happen before the dialog window gets its content, so
        // it is done here at view creation. It removes the platform title bar, so only the
        // layout's own title view can show.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.chushou_dialog_layout, container, false);
        this.rootView = rootView;
        negativeButton = (Button) rootView.findViewById(R.id.dialog_negative_btn);
        Log.d("", " negative btn gedd == " + negativeButton);
        positiveButton = (Button) rootView.findViewById(R.id.dialog_positive_btn);
        contentView = (TextView) rootView.findViewById(R.id.dialog_content);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every click, since setListener may be called before or after the view
                // exists, or never.
                if (listener != null) {
                    listener.onNegativeClick();
                }
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fields are read only once, here. Setters called after the view is created have no
        // visible effect, and a null field leaves the layout's default text.
        if (negativeText != null) {
            negativeButton.setText(negativeText);
        }
        if (positiveText != null) {
            positiveButton.setText(positiveText);
        }
        // The title view is made visible only when a title was set through setTitle.
        if (titleText != null) {
            TextView textView = (TextView) view.findViewById(R.id.dialog_title);
            textView.setVisibility(View.VISIBLE);
            textView.setText(titleText);
        }
        if (contentText != null) {
            ((TextView) view.findViewById(R.id.dialog_content)).setText(contentText);
        }
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public interface ButtonListener {
        void onNegativeClick();

        void onPositiveClick();
    }

    /**
     * Calls toString, so a null argument throws NullPointerException. setTitle and setContent
     * accept null, which leaves the layout's text in place.
     */
    public void setNegativeText(CharSequence s) {
        negativeText = s.toString();
    }

    public void setPositiveText(CharSequence s) {
        positiveText = s.toString();
    }

    public void setTitle(String title) {
        titleText = title;
    }

    public void setContent(String content) {
        contentText = content;
    }
}
