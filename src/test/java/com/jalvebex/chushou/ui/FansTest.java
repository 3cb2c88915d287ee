package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.lu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Site;

/**
 * Fans' comments on my posts (FansCommentActivity) and the message board: the threads fans left
 * (FansLeaveComActivity) and one thread (LeaveComDetailActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class FansTest {
    private BackendServer server;
    private long threadId;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
        threadId = server.site().addBoardMessage(server.site().user("anchor").roomId, "粉丝甲", "主播加油");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fansCommentListShowsACommentAndDeletesIt() {
        TestBackend.post("今天开播");
        long postId = server.site().posts().get(0).id;
        server.site().addComment(postId, "粉丝乙", "好看");

        FansCommentActivity fans = Robolectric.setupActivity(FansCommentActivity.class);
        RecyclerView rows = (RecyclerView) fans.findViewById(R.id.recycler_view);
        TestBackend.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        assertEquals("好看", text(rows, 0));
        assertEquals("今天开播", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.broadcaster_dynamic_text)).getText().toString());

        // the post it was left on opens
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.broadcaster_status_layout).performClick();
        Intent open = shadowOf(fans).getNextStartedActivityForResult().intent;
        assertEquals(TextDynDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(postId, open.getLongExtra("timeLineId", -1));

        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ops_btn).performClick();
        confirm(fans);
        TestBackend.waitFor(() -> rows.getAdapter().getItemCount() == 0);
        assertTrue(server.site().comments().isEmpty());
    }

    @Test
    public void replyInAThreadShowsInItAndOnTheSite() {
        FansLeaveComActivity board = Robolectric.setupActivity(FansLeaveComActivity.class);
        LeaveComDetailActivity thread = openThread(board);
        RecyclerView list = (RecyclerView) thread.findViewById(R.id.recycler_view);
        TestBackend.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("主播加油", text(list, 0));

        // blank: refused on the spot, nothing sent
        ((EditText) thread.findViewById(R.id.et_input)).setText("   ");
        thread.findViewById(R.id.btn_send).performClick();
        assertEquals(thread.getString(R.string.input_valid_string), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.site().boardMessages().size());

        ((EditText) thread.findViewById(R.id.et_input)).setText("谢谢支持");
        thread.findViewById(R.id.btn_send).performClick();
        TestBackend.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("回复 粉丝甲 谢谢支持", text(list, 1));
        Site.BoardMessage reply = server.site().boardMessages().get(1);
        assertEquals("谢谢支持", reply.content);
        assertEquals(threadId, reply.replyId);
    }

    @Test
    public void deletingTheThreadDropsItFromTheBoard() {
        FansLeaveComActivity board = Robolectric.setupActivity(FansLeaveComActivity.class);
        RecyclerView rows = (RecyclerView) board.findViewById(R.id.recycler_view);
        LeaveComDetailActivity thread = openThread(board);
        TestBackend.waitFor(() -> thread.findViewById(R.id.list_view).isShown());

        thread.findViewById(R.id.right_btn).performClick();
        confirm(thread);
        TestBackend.waitFor(thread::isFinishing);
        assertTrue(server.site().boardMessages().isEmpty());

        ShadowActivity shadow = shadowOf(thread);
        shadowOf(board).receiveResult(thread.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /** Waits for the board's first row and taps it; the thread screen it starts. */
    private static LeaveComDetailActivity openThread(FansLeaveComActivity board) {
        RecyclerView rows = (RecyclerView) board.findViewById(R.id.recycler_view);
        TestBackend.waitFor(() -> rows.findViewHolderForAdapterPosition(0) != null);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult start = shadowOf(board).getNextStartedActivityForResult();
        return Robolectric.buildActivity(LeaveComDetailActivity.class, start.intent).setup().get();
    }

    /** Taps the positive button of the confirmation the screen shows. */
    private static void confirm(FragmentActivity screen) {
        TestBackend.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("") != null);
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("");
        TestBackend.waitFor(() -> dialog.getView() != null);
        dialog.getView().findViewById(R.id.dialog_positive_btn).performClick();
    }

    private static String text(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.comment_content)).getText().toString();
    }
}
