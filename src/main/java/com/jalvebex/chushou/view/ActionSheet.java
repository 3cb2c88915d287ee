package com.jalvebex.chushou.view;

import android.os.Bundle;
import android.view.View;

import com.jalvebex.chushou.lu.R;

/**
 * The picture choices: take a photo, pick one, or delete the current one. A choice runs its
 * listener and closes the sheet.
 */
public class ActionSheet extends ItemsDialog {
    private View.OnClickListener takePhotoListener = null;
    private View.OnClickListener pickListener = null;
    private View.OnClickListener deleteListener = null;

    public void setTakePhotoListener(View.OnClickListener listener) {
        takePhotoListener = listener;
    }

    public void setPickListener(View.OnClickListener listener) {
        pickListener = listener;
    }

    public void setDeleteListener(View.OnClickListener listener) {
        deleteListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows are in the order of action_sheet_items: take photo, pick, delete.
        setItems(getResources().getTextArray(R.array.action_sheet_items), new ItemClickListener() {
            @Override
            public void onItemClick(View view, int which) {
                View.OnClickListener listener = which == 0 ? takePhotoListener : which == 1 ? pickListener : deleteListener;
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
    }
}
