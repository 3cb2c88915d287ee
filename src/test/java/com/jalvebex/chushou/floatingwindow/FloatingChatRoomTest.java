package com.jalvebex.chushou.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.api.ChatManager;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import backend.BackendServer;

/** The chat room floating over other apps while live, fed by the chat poll from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FloatingChatRoomTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
    }

    @After
    public void tearDown() {
        ChatManager.getInstance().release();
        server.stop();
    }

    @Test
    public void showsTheNewestLineAndABroadcastGiftInTheTipLane() {
        long roomId = AppPreferences.getInstance().getRoomId();
        FloatingChatRoom room = new FloatingChatRoom(RuntimeEnvironment.getApplication());
        room.show();
        server.site().addChat(roomId, "粉丝甲", "主播好厉害");
        server.site().addGift(roomId, "粉丝乙", "跑车", 500, 1, true);

        GiftTipBar tips = room.getChatBar();
        TestBackend.waitFor(() -> tips.getChildCount() == 1);
        assertEquals("送出 跑车 x1", ((TextView) tips.getChildAt(0).findViewById(R.id.tv_tip)).getText().toString());
        // the collapsed bar shows the newest line, the gift after the chat line
        TextView recent = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(R.id.recent_msg_tv) != null) {
                recent = (TextView) v.findViewById(R.id.recent_msg_tv);
            }
        }
        assertEquals("  送出 跑车 x1", recent.getText().toString());

        // released at the end of the live show, it leaves no window behind
        room.release();
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
    }
}
