package com.jalvebex.chushou.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvebex.chushou.TestBackend;
import com.jalvebex.chushou.api.ChatManager;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.view.ConfirmDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/** The live chat screen, whose chat is polled from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenChatActivityTest {
    private BackendServer server;
    private FullScreenChatActivity activity;
    private long roomId;

    @Before
    public void setUp() {
        server = TestBackend.start();
        TestBackend.signIn("anchor", "pw");
        roomId = AppPreferences.getInstance().getRoomId();
        // the launcher, which the screen's foreground-app check skips
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "launcher";
        home.activityInfo.name = "launcher.Home";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        activity = Robolectric.setupActivity(FullScreenChatActivity.class);
    }

    @After
    public void tearDown() {
        ChatManager.getInstance().release();
        server.stop();
    }

    /** Row i of a list as its adapter binds it. */
    private View rowView(int listId, int i) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private int count(int listId) {
        return ((RecyclerView) activity.findViewById(listId)).getAdapter().getItemCount();
    }

    private String lastRow(int listId) {
        return count(listId) == 0 ? "" : text(rowView(listId, count(listId) - 1)).trim();
    }

    private List<View> rowViews(int listId) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count(listId); i++) {
            rows.add(rowView(listId, i));
        }
        return rows;
    }

    private List<String> rows(int listId) {
        List<String> texts = new ArrayList<>();
        for (View row : rowViews(listId)) {
            texts.add(text(row).trim());
        }
        return texts;
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += text(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private boolean shows(String text) {
        for (String row : rows(R.id.chat_msg_list_view)) {
            if (row.endsWith(text)) {
                return true;
            }
        }
        return false;
    }

    private void send(String text) {
        EditText edit = (EditText) activity.findViewById(R.id.send_msg_edit);
        edit.setText(text);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void aChatLineSentComesBackInTheListAndAnEmptyOneIsNotSent() {
        send("");
        server.site().addChat(roomId, "粉丝甲", "晚上好");
        TestBackend.waitFor(() -> shows("晚上好"));
        assertNull(server.lastRequest("chat/send.htm"));

        send("欢迎来到直播间");
        TestBackend.waitFor(() -> shows("欢迎来到直播间"));
        assertEquals("", ((EditText) activity.findViewById(R.id.send_msg_edit)).getText().toString());
    }

    @Test
    public void silencingACommenterBansThatUserOnTheBackend() {
        server.site().addChat(roomId, "粉丝甲", "刷屏刷屏");
        TestBackend.waitFor(() -> shows("刷屏刷屏"));
        for (View row : rowViews(R.id.chat_msg_list_view)) {
            if (text(row).contains("刷屏刷屏")) {
                row.performClick();
            }
        }
        TestBackend.waitFor(() -> dialog() != null && dialog().getView() != null);
        dialog().getView().findViewById(R.id.dialog_positive_btn).performClick();

        long fanUid = server.site().chat(roomId).get(0).uid;
        TestBackend.waitFor(() -> server.site().room(roomId).bans.containsKey(fanUid));
    }

    private ConfirmDialog dialog() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConfirmDialog) {
                return (ConfirmDialog) f;
            }
        }
        return null;
    }

    @Test
    public void theMessageTypeFilterHidesGiftRows() {
        server.site().addGift(roomId, "粉丝乙", "鲜花", 10, 2, false);
        server.site().addChat(roomId, "粉丝甲", "主播加油");
        TestBackend.waitFor(() -> shows("送出 鲜花 x2") && shows("主播加油"));

        activity.findViewById(R.id.close_open_msg_btn).performClick();
        View filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((CheckBox) filter.findViewById(R.id.filter_gift_check)).setChecked(true);

        TestBackend.waitFor(() -> !shows("送出 鲜花 x2"));
        assertEquals(true, shows("主播加油"));
    }

    /** The list holds the newest 100 lines; the mini list under it shows the newest two. */
    @Test
    public void newLinesPushOutTheOldestOnesOfAFullList() {
        // the first poll (which would bring only the last 20 lines) has been answered
        TestBackend.waitFor(() -> server.lastRequest("chat/get.htm") != null);
        for (int i = 0; i < 103; i++) {
            server.site().addChat(roomId, "粉丝甲", "第" + i + "行");
        }
        TestBackend.waitFor(() -> count(R.id.chat_msg_list_view) == 100 && lastRow(R.id.chat_msg_list_view).endsWith("第102行"));
        server.site().addChat(roomId, "粉丝甲", "新一");
        server.site().addChat(roomId, "粉丝甲", "新二");
        server.site().addChat(roomId, "粉丝甲", "新三");
        TestBackend.waitFor(() -> lastRow(R.id.chat_msg_list_view).endsWith("新三") && lastRow(R.id.mini_msg_list).endsWith("新三"));

        List<String> rows = rows(R.id.chat_msg_list_view);
        assertEquals(100, rows.size());
        assertEquals("@粉丝甲 第6行", rows.get(0));
        assertEquals("@粉丝甲 第102行", rows.get(96));
        assertEquals(Arrays.asList("@粉丝甲 新二", "@粉丝甲 新三"), rows(R.id.mini_msg_list));
        assertFalse(shows("第5行"));
    }

    /** Gifts past the first level's points ready the bang; a tap fires it on the backend and the meter starts over. */
    @Test
    public void giftsFillTheBangMeterAndATapFiresTheBang() {
        TextView levelName = (TextView) activity.findViewById(R.id.level_name);
        server.site().addGift(roomId, "粉丝乙", "火箭", 60, 2, false);
        TestBackend.waitFor(() -> "中炮".equals(levelName.getText().toString()));

        activity.findViewById(R.id.play_gift_animation_anchor).performClick();
        TestBackend.waitFor(() -> "小炮".equals(levelName.getText().toString()));
        assertFalse(server.site().room(roomId).bangTime == 0);
    }
}
