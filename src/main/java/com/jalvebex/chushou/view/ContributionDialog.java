package com.jalvebex.chushou.view;

import android.os.Bundle;

import com.jalvebex.chushou.api.ChatManager;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.ChatMessage;

import java.util.ArrayList;
import java.util.Map;

/**
 * The room's gift contribution ranking: one row per sender, most gifts first, as ChatManager has
 * counted them since the live began.
 */
public class ContributionDialog extends ItemsDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Map.Entry<String, ChatMessage>> users = ChatManager.getInstance().getSortedUsers();
        CharSequence[] items = new CharSequence[Math.max(users.size(), 1)];
        items[0] = getString(R.string.contribution_empty);
        for (int i = 0; i < users.size(); i++) {
            items[i] = getString(R.string.contribution_item, i + 1, users.get(i).getKey(), users.get(i).getValue().gift.totalCount);
        }
        setItems(items, null);
    }
}
