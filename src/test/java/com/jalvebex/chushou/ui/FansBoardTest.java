package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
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

/** The message board: the threads fans left (FansLeaveComActivity) and one thread (LeaveComDetailActivity). */
@RunWith(RobolectricTestRunner.class)
public class FansBoardTest {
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
        TestBackend.waitFor(() -> thread.getSupportFragmentManager().findFragmentByTag("") != null);
        Fragment confirm = thread.getSupportFragmentManager().findFragmentByTag("");
        TestBackend.waitFor(() -> confirm.getView() != null);
        confirm.getView().findViewById(R.id.dialog_positive_btn).performClick();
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

    private static String text(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.comment_content)).getText().toString();
    }
}
