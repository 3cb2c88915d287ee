package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.lu.R;
import com.photoselector.c.c;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Site;

@RunWith(RobolectricTestRunner.class)
public class CsSpaceTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void postWithTwoPicturesTopsTheSpaceListAndIsDeletedFromIt() throws Exception {
        CsSpaceHomeActivity home = Robolectric.setupActivity(CsSpaceHomeActivity.class);
        waitForList(home);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.rv_infos);
        assertEquals(0, itemCount(list));

        home.findViewById(R.id.btn_edit).performClick();
        ShadowActivity.IntentForResult editStart = shadowOf(home).getNextStartedActivityForResult();
        EditDynamicActivity edit = Robolectric.buildActivity(EditDynamicActivity.class, editStart.intent).setup().get();

        // nothing written, nothing picked: refused on the spot
        edit.findViewById(R.id.btn_publish).performClick();
        assertEquals(edit.getString(R.string.str_publish_cannot_null_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        // the add cell opens the picker; it returns two pictures
        RecyclerView grid = (RecyclerView) edit.findViewById(R.id.rv_pic);
        grid.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        ArrayList<c> photos = new ArrayList<>();
        photos.add(photo("a.jpg", 1600, 1200));
        photos.add(photo("b.jpg", 300, 200));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photos", photos));

        ((EditText) edit.findViewById(R.id.edt_content)).setText("今天的两张截图");
        edit.findViewById(R.id.btn_publish).performClick();
        TestBackend.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        Site.Post post = server.site().posts().get(0);
        assertEquals("今天的两张截图", post.content);
        assertEquals(2, post.attachments.size());
        String prefix = "jellyfish/timeline/attachment/" + server.site().user("anchor").uid + "/";
        List<String> sizes = new ArrayList<>();
        for (String[] attachment : post.attachments) {
            assertTrue(attachment[0], attachment[0].startsWith(prefix));
            assertNotNull(server.store().get(attachment[0]));
            sizes.add(attachment[1] + "x" + attachment[2]);
        }
        // the picture over 1280 was sampled down by 2, the small one kept its size
        assertTrue(sizes.toString(), sizes.contains("800x600") && sizes.contains("300x200"));

        // back on the space screen, the new post is the first row, with its two pictures
        shadowOf(home).receiveResult(editStart.intent, Activity.RESULT_OK, null);
        waitForList(home);
        TestBackend.waitFor(() -> itemCount(list) == 1 && list.findViewHolderForAdapterPosition(1) != null);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("今天的两张截图", ((TextView) row.findViewById(R.id.tv_info_content)).getText().toString());
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.picWall)).getChildCount());

        // a tap on the second picture opens the preview there
        ((ViewGroup) row.findViewById(R.id.picWall)).getChildAt(1).performClick();
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(1, preview.getIntExtra("position", -1));
        assertEquals(2, ((List<?>) preview.getSerializableExtra("photos")).size());

        // delete it from the row's menu, after the confirmation
        row.findViewById(R.id.btn_arrow).performClick();
        TestBackend.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("") != null);
        Fragment confirm = home.getSupportFragmentManager().findFragmentByTag("");
        TestBackend.waitFor(() -> confirm.getView() != null);
        confirm.getView().findViewById(R.id.dialog_positive_btn).performClick();
        TestBackend.waitFor(() -> itemCount(list) == 0);
        assertTrue(server.site().posts().isEmpty());
    }

    @Test
    public void commentOnAPostShowsUnderIt() {
        TestBackend.post("只有文字");
        long postId = server.site().posts().get(0).id;

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextDynDetailActivity.class).putExtra("timeLineId", postId);
        TextDynDetailActivity detail = Robolectric.buildActivity(TextDynDetailActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_view);
        TestBackend.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("只有文字", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.broadcaster_dynamic_text)).getText().toString());

        ((EditText) detail.findViewById(R.id.et_input)).setText("第一条评论");
        detail.findViewById(R.id.btn_send).performClick();
        TestBackend.waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals("第一条评论", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.comment_content)).getText().toString());
        assertEquals("第一条评论", server.site().comments().get(0).content);
        assertEquals(postId, server.site().comments().get(0).lineId);
    }

    private static void waitForList(CsSpaceHomeActivity home) {
        TestBackend.waitFor(() -> home.findViewById(R.id.ptr).getVisibility() == View.VISIBLE);
    }

    /** Rows of posts: the space list wraps them in one header and one footer. */
    private static int itemCount(RecyclerView list) {
        return list.getAdapter().getItemCount() - 2;
    }

    private static c photo(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        c photo = new c();
        photo.a(file.getAbsolutePath());
        return photo;
    }
}
