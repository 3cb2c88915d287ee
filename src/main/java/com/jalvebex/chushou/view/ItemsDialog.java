/*
 * A title-less list dialog that shows one clickable text row per item and reports the index of the
 * row tapped. setItems must be called before the view is created, because onCreateView reads the
 * items only once. A click calls the listener first and then dismisses the dialog.
 */
package com.jalvebex.chushou.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;

public class ItemsDialog extends DialogFragment {
    private CharSequence[] items;
    private ItemClickListener itemClickListener;

    public void setItems(CharSequence[] items, ItemClickListener listener) {
        this.items = items;
        itemClickListener = listener;
    }

    @Nullable @Override public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.chushou_items_dialog_layout, container, false);
        LinearLayout layout = (LinearLayout) root.findViewById(R.id.ll_items);
        // With no items the method returns null, so the dialog gets no content view.
        if (items == null) {
            root = null;
        } else {
            int count = items.length;
            for (int i = 0; i < count; i++) {
                // attachToRoot is true, so each inflation adds the merge layout's views directly
                // to the list container.
                inflater.inflate(R.layout.dialog_item_merge, layout, true);
            }
            int childCount = layout.getChildCount();
            int j = 0;
            for (int i = 0; i < childCount; i++) {
                View v = layout.getChildAt(i);
                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    // The id is the item's index among the TextView rows. It is counted by j
                    // rather than i so that other children are skipped, and the click handler
                    // reads it back as which.
                    textView.setId(j);
                    textView.setText(items[j]);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            if (itemClickListener != null) {
                                itemClickListener.onItemClick(v, v.getId());
                            }
                            // Dismisses after the callback and allows state loss, so a click that
                            // arrives after the host has saved its state does not throw.
                            dismissAllowingStateLoss();
                        }
                    });
                    ++j;
                }
            }
        }
        return root;
    }

    public interface ItemClickListener {
        public void onItemClick(View view, int which);
    }
}
