package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.http.async.ResponseData;
import com.http.async.ResponseHandler;
import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.api.ChuShouApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.Comment2;
import com.jalvebex.chushou.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.BackendServer;
import backend.Site;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private BackendServer server;
    private Site.Video video;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
        // the anchor's published video, with a viewer's comment
        final boolean[] done = {false};
        ChuShouApi.getInstance().fetchTimestamp(ts -> ChuShouApi.getInstance().uploadGameVideo(ts, "video/anchor/1.mp4",
                "塔防大战", "第一关", "通关", null, "0", new ResponseHandler() {
                    @Override
                    public void onSuccess(ResponseData data) {
                        done[0] = true;
                    }

                    @Override
                    public void onFailure(ResponseData data) {
                        throw new IllegalStateException(data.getText());
                    }
                }));
        TestBackend.waitFor(() -> done[0]);
        video = server.site().videos().get(0);
        server.site().addComment(video.postId, "观众甲", "打得好");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + server.port() + "/cdn/" + video.key),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VideoPlayer open() {
        Intent intent = new Intent(Intent.ACTION_VIEW, CommonUtils.buildPlayUri(String.valueOf(video.id), "2,1"));
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        TestBackend.waitFor(() -> player.getPlayer().isPlaying() && rows(player).getWrappedAdapter().getCount() > 0);
        return player;
    }

    private static HeaderViewListAdapter rows(VideoPlayer player) {
        ListView list = (ListView) player.findViewById(R.id.list_game_banrrage);
        return list == null ? new HeaderViewListAdapter(null, null, null) : (HeaderViewListAdapter) list.getAdapter();
    }

    private static Comment2 row(VideoPlayer player, int i) {
        return (Comment2) rows(player).getWrappedAdapter().getItem(i);
    }

    @Test
    public void openingThePlayUriPlaysTheVideoAndLoadsItsComments() {
        VideoPlayer player = open();
        assertEquals("http://127.0.0.1:" + server.port() + "/cdn/" + video.key,
                player.getPlayerViewHelper().getCurrent().selectedUrl);
        assertEquals("第一关", ((TextView) player.findViewById(R.id.video_title)).getText().toString());
        assertEquals(1, rows(player).getWrappedAdapter().getCount());
        assertEquals("打得好", row(player, 0).content);
        assertEquals("观众甲", row(player, 0).nickname);
        TestBackend.waitFor(() -> server.site().videos().get(0).playCount == 1);
    }

    @Test
    public void aWrittenCommentShowsInTheListAndOnTheStandInAnEmptyOneIsNotSent() {
        VideoPlayer player = open();
        EditText input = (EditText) player.findViewById(R.id.et_input);
        player.findViewById(R.id.btn_send).performClick();
        assertNull(server.lastRequest("add-comment.htm"));

        input.setText(" 再来一局 ");
        player.findViewById(R.id.btn_send).performClick();
        TestBackend.waitFor(() -> rows(player).getWrappedAdapter().getCount() == 2);
        assertEquals("再来一局", row(player, 0).content);
        assertEquals("", input.getText().toString());
        assertEquals("2", ((TextView) player.findViewById(R.id.video_comment_count)).getText().toString());
        Site.Comment sent = server.site().comments().get(1);
        assertEquals("再来一局", sent.content);
        assertEquals(server.site().user("anchor").uid, sent.authorUid);
        assertEquals(video.postId, sent.lineId);
    }

    @Test
    public void deletingACommentRemovesIt() {
        server.site().addComment(video.postId, "观众乙", "加油");
        VideoPlayer player = open();
        TestBackend.waitFor(() -> rows(player).getWrappedAdapter().getCount() == 2);
        // the time label of a row deletes it, once confirmed
        ListView list = (ListView) player.findViewById(R.id.list_game_banrrage);
        rows(player).getWrappedAdapter().getView(0, null, list).findViewById(R.id.tv_time).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        TestBackend.waitFor(() -> rows(player).getWrappedAdapter().getCount() == 1);
        assertEquals("打得好", row(player, 0).content);
        assertEquals(1, server.site().comments().size());
    }

    @Test
    public void aReplyGoesToTheTappedComment() {
        VideoPlayer player = open();
        EditText input = (EditText) player.findViewById(R.id.et_input);
        // the pull header is row 0 of the list
        ((ListView) player.findViewById(R.id.list_game_banrrage)).performItemClick(null, 1, 0);
        assertEquals("回复观众甲:", input.getHint().toString());
        input.setText("谢谢");
        player.findViewById(R.id.btn_send).performClick();
        TestBackend.waitFor(() -> rows(player).getWrappedAdapter().getCount() == 2);
        assertEquals("观众甲", row(player, 0).replyTo.nickname);
        Site.Comment reply = server.site().comments().get(1);
        assertEquals("谢谢", reply.content);
        assertEquals(server.site().comments().get(0).id, reply.replyId);
        assertEquals(video.postId, reply.lineId);
    }

    @Test
    public void deletingTheVideoClosesThePlayer() {
        VideoPlayer player = open();
        player.findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_btn).performClick();
        TestBackend.waitFor(player::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(server.site().videos().get(0).deleted);
    }
}
