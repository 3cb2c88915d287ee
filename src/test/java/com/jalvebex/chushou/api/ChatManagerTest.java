package com.jalvebex.chushou.api;

import static org.junit.Assert.assertEquals;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.model.ChatMessage;
import com.jalvebex.chushou.util.AppPreferences;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChatManagerTest {
    @Test
    public void pollDeliversNewMessagesToListeners() {
        BackendServer server = TestBackend.start();
        try {
            TestBackend.signIn("anchor", "pw");
            long roomId = AppPreferences.getInstance().getRoomId();
            server.site().addChat(roomId, "粉丝乙", "主播好");
            server.site().addGift(roomId, "粉丝乙", "火箭", 10, 3, false);

            final ArrayList<ChatMessage> got = new ArrayList<>();
            ChatManager.getInstance().addMessagesListener(new ChatManager.OnMessagesListener() {
                @Override
                public void onMessagesUpdated(boolean changed, ArrayList<ChatMessage> recent, ArrayList<ChatMessage> all) {
                    got.addAll(recent);
                }
            });
            ChatManager.getInstance().startChatPolling();
            TestBackend.waitFor(() -> got.size() == 2);

            assertEquals("主播好", got.get(0).contentText);
            assertEquals("粉丝乙", got.get(0).nicknameText);
            assertEquals(5, got.get(0).type); // a viewer's chat line
            assertEquals(3, got.get(1).gift.count);
            assertEquals(3, ChatManager.getInstance().getTotalCount());
        } finally {
            ChatManager.getInstance().release();
            server.stop();
        }
    }
}
