package com.jalvebex.chushou.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ReLoginEvent;
import com.jalvebex.chushou.model.FeedList;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {
    private BackendServer server;
    private final Object[] result = new Object[3];

    /** Keeps what the callback is given: the success object, or the failure code and message. */
    private final ResponseCallback<Object> callback = new ResponseCallback<Object>() {
        @Override
        public void onSuccess(Object o) {
            result[0] = o;
        }

        @Override
        public void onFailure(int code, String msg) {
            result[1] = code;
            result[2] = msg;
        }
    };

    public static class ReLoginSubscriber {
        ReLoginEvent event;

        public void onEvent(ReLoginEvent event) {
            this.event = event;
        }
    }

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void timelineDetailIsParsedWithItsComments() {
        TestBackend.signIn("anchor", "pw");
        SocialApi.getInstance().addTimelineHappen("第一条动态", null, null, callback);
        TestBackend.waitFor(() -> result[0] != null);
        long postId = server.site().posts().get(0).id;
        server.site().addComment(postId, "粉丝甲", "好看");

        result[0] = null;
        SocialApi.getInstance().getDynamicDetail(String.valueOf(postId), false, null, 20, callback);
        TestBackend.waitFor(() -> result[0] != null);

        FeedList list = (FeedList) ((PagedData<?>) result[0]).data;
        assertEquals("第一条动态", list.feed.content);
        assertEquals("anchor", list.feed.owner.nickname);
        assertEquals(1, list.feedComments.size());
        assertEquals("好看", list.feedComments.get(0).text);
        assertEquals("粉丝甲", list.feedComments.get(0).author.nickname);
        assertEquals(postId, list.feedComments.get(0).timelineId);
    }

    @Test
    public void signedOutAnswerPostsReLoginAndOtherCodesFail() {
        ReLoginSubscriber subscriber = new ReLoginSubscriber();
        BusProvider.getInstance().getMainBus().register(subscriber);
        try {
            AppPreferences.getInstance().clearAll();
            SocialApi.getInstance().verifyToken(callback);
            TestBackend.waitFor(() -> result[1] != null);
            assertEquals(401, result[1]);
            assertNotNull(subscriber.event);
        } finally {
            BusProvider.getInstance().getMainBus().unregister(subscriber);
        }

        // any other code goes to onFailure with the server's code and message
        TestBackend.signIn("anchor", "pw");
        result[1] = null;
        SocialApi.getInstance().deleteManager("424242", callback);
        TestBackend.waitFor(() -> result[1] != null);
        assertEquals(404, result[1]);
        assertEquals("该用户不是房管", result[2]);
        assertTrue(result[0] == null);
    }
}
