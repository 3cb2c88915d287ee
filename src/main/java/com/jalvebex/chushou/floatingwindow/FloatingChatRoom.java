/*
 * Shows a chat room as a draggable overlay window added through WindowManager. The window switches
 * between a one-line bar with the latest message and a taller panel with a scrolling message list
 * and an input box. The constructor builds the view and registers listeners on the ChatManager
 * singleton for message batches and viewer counts. Those callbacks update the shared msgs list,
 * the adapter and the one-line preview. A separate GiftTipBar window is added at construction and
 * receives gift tips from the message callback. Callers attach and detach the panel with show and
 * hide, and call release to detach it and unregister everything.
 */
package com.jalvebex.chushou.floatingwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvebex.chushou.api.ChatManager;
import com.jalvebex.chushou.model.ChatMessage;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.view.BitmapDrawableWrapper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

@SuppressWarnings({"deprecation", "FieldCanBeLocal"})
public class FloatingChatRoom implements View.OnTouchListener
{
    private final static String TAG = FloatingChatRoom.class.getSimpleName();

    private View rootView = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    // Filled by getRealSize with the full display size, including areas covered by system bars;
    // only its height is used, to place the gift bar.
    private Point screenSize = new Point();

    private RecyclerView msgList = null;
    // Only checked for non-null before the initial preview is set.
    private ArrayList<String> stringList = null;
    private MsgAdapter msgAdapter = null;
    private EditText msgInput = null;
    private Button sendBtn = null;
    // True while rootView is added to the window manager, so show and hide neither add the view
    // twice nor remove it when absent.
    private boolean attached = false;
    private Button extraBtn = null;
    private ArrayList<String> history = new ArrayList<>();
    private String lastText = "";
    // Backing list for MsgAdapter, which reads its size, rows and view types from it; each change
    // here is followed by a matching notify call so adapter positions stay in step.
    private ArrayList<ChatMessage> msgs = new ArrayList<>();
    // Text of the last message handed to ChatManager; it is null until the first send, so the
    // first message can never be refused as a repeat.
    private String lastSent = null;
    private String roomId = null;
    private Context context = null;

    public FloatingChatRoom(Context context)
    {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        // createLayoutParams reads resources through context, so context must be assigned first;
        // the toggle listener and moveTo later change this same object in place.
        layoutParams = createLayoutParams();

        // Created before initView runs, so the non-null check there lets the initial preview be
        // shown.
        stringList = new ArrayList<>();
        initView();
        roomId = AppPreferences.getInstance().getNickname();
    }

    private void initView()
    {
        // Inflated with no parent because the view becomes the root of its own window; its size
        // comes from layoutParams rather than the layout's root attributes.
        View root = LayoutInflater.from(context).inflate(R.layout.chat_room_layout, null);
        this.rootView = root;
        msgList = (RecyclerView) root.findViewById(R.id.chat_msg_list);
        msgList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        msgList.setAdapter(msgAdapter = new MsgAdapter());
        // Touches on the root drive both dragging and tap-to-toggle through onTouch.
        rootView.setOnTouchListener(this);
        msgListView = root.findViewById(R.id.opened_msg_list_view);
        msgInput = (EditText) root.findViewById(R.id.edit_msg);
        sendBtn = (Button) root.findViewById(R.id.send_msg_btn);
        toggleBtn = (CheckBox) root.findViewById(R.id.close_open_msg_list_btn);
        recentMsgView = (TextView) root.findViewById(R.id.recent_msg_tv);

        toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    msgListView.setVisibility(View.VISIBLE);
                    int itemCount = msgAdapter.getItemCount();                                  // 确保不越界
                    // With an empty list itemCount is 0 and the scroll target is clamped to 0
                    // instead of -1.
                    int lastPos = Math.max(0, itemCount - 1);
                    msgList.smoothScrollToPosition(lastPos);
                    // Expanding drops FLAG_NOT_FOCUSABLE so the window can take focus and the
                    // input box can receive the keyboard.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.chat_room_height);
                    // Applies the new height and flags to the window that is already added.
                    windowManager.updateViewLayout(rootView, layoutParams);
                    rootView.findViewById(R.id.default_msg_tv).setVisibility(View.VISIBLE);
                    recentMsgView.setVisibility(View.GONE);
                }
                else
                {
                    // Collapsing adds FLAG_NOT_FOCUSABLE back, matching the initial params, so key
                    // input goes to the windows behind.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.min_chat_msg_bar_height);
                    windowManager.updateViewLayout(rootView, layoutParams);
                    msgListView.setVisibility(View.GONE);
                    rootView.findViewById(R.id.default_msg_tv).setVisibility(View.GONE);
                    recentMsgView.setVisibility(View.VISIBLE);
                }
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String msgText = msgInput.getText().toString();
                sendMsg(msgText);
            }
        });

        msgInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the IME send action is handled; returning false for any other action leaves
                // it to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    String msgText = msgInput.getText().toString();
                    sendMsg(msgText);
                    // Hides the keyboard even when sendMsg refused the text as empty or repeated;
                    // sendMsg itself hides it only after a successful send.
                    CommonUtils.hideKeyboard(msgInput);
                    return true;
                }
                return false;
            }
        });


        ChatManager.getInstance().startChatPolling();
        msgListener = new ChatManager.OnMessagesListener()
        {
            @Override
            public void onMessagesUpdated(boolean isSwitchRoom, ArrayList<ChatMessage> currentList, ArrayList<ChatMessage> newList)
            {
                // A null or empty newList clears the one-line preview and leaves msgs and the
                // adapter untouched.
                if (newList == null || newList.size() <= 0)
                {
                    recentMsgView.setText("");
                }
                else
                {
                    // The last element of newList becomes the preview even when none of the list
                    // branches below changes any rows.
                    final ChatMessage msg = newList.get(newList.size() - 1);
                    setRecentMsg(msg);
                    // currentSize is the number of rows shown now, newSize the length of newList
                    // and oldSize the length of currentList, which the branches below treat as the
                    // batch to append.
                    int currentSize = msgs.size();
                    int newSize = newList.size();
                    int oldSize = currentList.size();
                    Log.i(TAG, " msg info == list size " + currentList.size());
                    // A room switch discards every row and rebuilds from newList with a full
                    // refresh.
                    if (isSwitchRoom)
                    {
                        msgs.clear();
                        msgs.addAll(newList);
                        msgAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // 新增了数据
                        if (oldSize > 0)
                        {
                            // 已经达到100条
                            if (newSize >= 100)
                            {
                                // Once newList holds at least 100 entries and the adapter still
                                // has fewer rows, for example 98 rows and 100 entries, rows 0 to
                                // 97 are overwritten from newList and rows 98 and 99 are appended,
                                // leaving msgs equal to newList.
                                if (newSize > currentSize)
                                {
                                    msgs.clear();
                                    msgs.addAll(newList.subList(0, currentSize));
                                    msgAdapter.notifyItemRangeChanged(0, currentSize);

                                    msgs.addAll(newList.subList(currentSize, newSize));
                                    msgAdapter.notifyItemRangeInserted(currentSize, newSize - currentSize);
                                }
                                else
                                {
                                    // Each pass removes the oldest row and appends one, so
                                    // msgs.size() is the same before and after the loop.
                                    for (int i = 0; i < oldSize; i++)
                                    {
                                        // For example, with 100 rows and a 3-item currentList, old
                                        // rows 0 to 2 leave and currentList items 0 to 2 end up at
                                        // positions 97 to 99, in order.
                                        msgs.remove(0);
                                        // Each removal and append is reported as it happens, so
                                        // adapter positions match msgs after every step.
                                        msgAdapter.notifyItemRemoved(0);
                                        msgs.add(currentList.get(i));
                                        int posProcessed = msgs.size() - 1;
                                        msgAdapter.notifyItemInserted(posProcessed);
                                    }
                                }
                            }
                            else
                            {
                                // Below 100 entries the batch goes after the existing rows; with
                                // 10 rows and a 2-item batch, positions 10 and 11 are inserted.
                                msgs.addAll(currentList);
                                msgAdapter.notifyItemRangeInserted(currentSize, currentList.size());
                            }
                        }
                    }
                    // Jumps without animation to the newest row after every non-empty update; when
                    // currentList is empty and no room switch happened, no branch above changed
                    // msgs.
                    msgList.scrollToPosition(msgAdapter.getItemCount() - 1);
                    // 礼物提示
                    for (int i = 0; i < oldSize; i++)
                    {
                        // Each entry of currentList with type 2 whose gift has sendType 1 is
                        // passed to the gift bar, one call per entry.
                        final ChatMessage chatMsg = currentList.get(i);
                        if (chatMsg != null && chatMsg.type == 2)
                        {
                            if (chatMsg.gift != null && chatMsg.gift.sendType == 1)
                            {
                                chatBar.showGiftTip(chatMsg);
                            }
                        }
                    }
                }
            }
        };
        ChatManager.getInstance().addMessagesListener(msgListener);

        // Messages ChatManager already holds are loaded once here, so the list and preview start
        // with them rather than empty.
        if (ChatManager.getInstance().allMessages.size() != 0)
        {
            msgs.clear();
            msgs.addAll(ChatManager.getInstance().allMessages);
            msgAdapter.notifyDataSetChanged();
            // Only the last message feeds the preview, and only if that entry is non-null.
            if (stringList != null && msgs.get(msgs.size() - 1) != null)
            {
                setRecentMsg(msgs.get(msgs.size() - 1));
            }
        }
        countListener = new ChatManager.OnViewerCountListener()
        {
            @Override
            public void onViewerCount(int count)
            {
                // The toggle's label shows the viewer count, formatted through a string resource
                // with the count as its argument.
                toggleBtn.setText(context.getString(R.string.current_person_num, String.valueOf(count)));
            }
        };
        ChatManager.getInstance().addViewerCountListener(countListener);
        ChatManager.getInstance().startViewerCount();

        // The gift bar is a second overlay window, added at once and kept apart from show and
        // hide; with a real screen height of 1920 it is given 640.
        chatBar = new GiftTipBar(context);
        chatBarParams = chatBar.createLayoutParams(screenSize.y / 3);
        windowManager.addView(chatBar, chatBarParams);
    }

    public GiftTipBar getChatBar()
    {
        return chatBar;
    }

    // Fills the one-line preview by msg.type: 3 adds the gift icon after the user text, 4 is bare
    // content, 2 gets the broadcast icon and color, 6 is content in the own-message color, 5 is
    // nickname plus content; any other type leaves the preview unchanged.
    private void setRecentMsg(final ChatMessage msg)
    {
        if (msg.type == 3)
        {
            // The icon is looked up in ChatManager's bitmap cache first; on a miss it loads
            // asynchronously and the preview is set only if loading succeeds, so until then the
            // preview keeps its previous text.
            Bitmap bitmap = ChatManager.getInstance().getCachedBitmap(msg.gift.giftIcon);
            if (bitmap != null)
            {
                recentMsgView.setText(appendBitmap(buildUserSpan(msg), ChatManager.getInstance().getCachedBitmap(msg.gift.giftIcon)));
            }
            else
            {
                ImageLoader.getInstance().loadImage(msg.gift.giftIcon, new SimpleImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete(String url, View view, Bitmap loadedImage)
                    {
                        if (loadedImage != null)
                        {
                            recentMsgView.setText(appendBitmap(buildUserSpan(msg), loadedImage));
                            // Caching the loaded bitmap lets later bindings of the same icon URL,
                            // in the preview or the list, skip the load.
                            ChatManager.getInstance().cacheBitmap(msg.gift.giftIcon, loadedImage);
                        }
                    }
                });
            }
        }
        else if (msg.type == 4)
        {
            recentMsgView.setText(getPlainText(msg));
        }
        else if (msg.type == 2)
        {
            recentMsgView.setText(buildBroadcastSpan(msg));
        }
        else if (msg.type == 6 || msg.type == 5)
        {
            if (msg.type == 6)
            {
                // Type 6 colors the whole content and shows no nickname.
                SpannableStringBuilder builder = new SpannableStringBuilder(msg.contentText);
                builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.float_chat_room_my_msg_color)), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                recentMsgView.setText(builder);
            }
            else
            {
                recentMsgView.setText(buildUserSpan(msg));
            }
        }
    }

    private SpannableStringBuilder buildUserSpan(ChatMessage msg)
    {
        // For nickname "Ann" and content "hi" the text is "Ann hi" and the color covers indices 0
        // to 3, the nickname only; EXCLUSIVE_INCLUSIVE makes text inserted at that range's end
        // take the color too.
        String dst = msg.nicknameText + " " + msg.contentText;
        SpannableStringBuilder builder = new SpannableStringBuilder(dst);
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.float_chat_room_user_color)), 0, msg.nicknameText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    private String getPlainText(ChatMessage msg)
    {
        return msg.contentText;
    }

    private SpannableStringBuilder buildBroadcastSpan(ChatMessage msg)
    {
        Drawable drawable = context.getResources().getDrawable(R.drawable.float_default_broadcast_icon);
        // ImageSpan needs bounds to measure and draw the drawable; the intrinsic size keeps the
        // icon at its natural dimensions.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        // The first of the two spaces is replaced on screen by the icon and the second separates
        // it from the text; with content "hello" the color runs from index 2 to 7.
        SpannableStringBuilder builder = new SpannableStringBuilder("  ");
        builder.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int oldLen = builder.length();
        builder.append(msg.contentText);
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.float_broadcast_color)), oldLen, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private SpannableStringBuilder appendBitmap(SpannableStringBuilder builder, Bitmap bm)
    {
        // The appended space is covered by the image, so the icon takes that character's place;
        // the builder passed in is modified and returned.
        builder.append(" ");
        BitmapDrawableWrapper wrapper = new BitmapDrawableWrapper(bm);
        wrapper.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is given a square of gift_w_h pixels on each side, with the CENTER_INSIDE scale
        // type set on the wrapper.
        int wh = context.getResources().getDimensionPixelSize(R.dimen.gift_w_h);
        wrapper.setBounds(0, 0, wh, wh);
        ImageSpan span = new ImageSpan(wrapper);
        builder.setSpan(span, builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    private void sendMsg(String msg)
    {
        // Only the exact empty string is skipped, so text made only of spaces is still sent.
        if (!"".equals(msg))
        {
            // Text equal to the last sent message is refused with a toast and left in the input
            // box.
            if (lastSent != null && (lastSent == null || lastSent.equals(msg)))
            {
                CommonUtils.showToast(context.getString(R.string.forbid_send_same_msg));
            }
            else
            {
                ChatManager.getInstance().sendMessage(msg);
                // lastSent changes only after a message is handed to ChatManager, and the input is
                // cleared so the same text is not still waiting in the box.
                lastSent = msg;
                msgInput.setText("");
                CommonUtils.hideKeyboard(msgInput);
            }
        }
    }

    public void show()
    {
        if (!attached)
        {
            // Uses the shared layoutParams, so the window comes back at its last dragged position
            // and current height.
            windowManager.addView(rootView, layoutParams);
            attached = true;
        }
    }

    public void hide()
    {
        if (attached)
        {
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    public void release()
    {
        // The window is removed only when attached is true at call time; the listeners and the gift bar are always removed.
        if (attached)
        {
            windowManager.removeView(rootView);
        }
        ChatManager.getInstance().removeMessagesListener(msgListener);
        ChatManager.getInstance().removeViewerCountListener(countListener);
        // The gift bar was added in initView, not in show, which is why its removal does not
        // depend on attached.
        windowManager.removeView(chatBar);
    }

    private WindowManager.LayoutParams createLayoutParams()
    {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        int width = context.getResources().getDimensionPixelSize(R.dimen.chat_room_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.min_chat_msg_bar_height);
        lp.width = width;
        lp.height = height;
        // TYPE_TOAST makes the panel an overlay window above other apps.
        lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        // Starts collapsed and not focusable, matching the toggle's unchecked state.
        lp.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.TRANSLUCENT;
        // LEFT and TOP gravity make x and y offsets from the screen's top-left corner, which
        // moveTo relies on while dragging.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        return lp;
    }

    // Gift tip window, created and added in initView and removed in release.
    private GiftTipBar chatBar;
    private WindowManager.LayoutParams chatBarParams;
    private CheckBox toggleBtn = null;
    private View msgListView = null;
    private TextView recentMsgView = null;
    private ChatManager.OnMessagesListener msgListener = null;
    private ChatManager.OnViewerCountListener countListener = null;

    // Holder for every view type except 6; its text view's tag holds the bound message so an async
    // icon load can tell whether the row was rebound.
    private class MsgHolder extends RecyclerView.ViewHolder
    {
        TextView msgContent;

        public MsgHolder(View itemView)
        {
            super(itemView);
            msgContent = (TextView) itemView.findViewById(R.id.msg_owner_msg_content);
        }
    }

    // Holder for view type 6; it inflates the same item layout but sets the own-message color once
    // at creation, so binding only sets text.
    private class OwnMsgHolder extends RecyclerView.ViewHolder
    {
        TextView msgContent;

        public OwnMsgHolder(View itemView)
        {
            super(itemView);
            msgContent = (TextView) itemView.findViewById(R.id.msg_owner_msg_content);
            msgContent.setTextColor(context.getResources().getColor(R.color.float_chat_room_my_msg_color));
        }
    }

    private class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public int getItemCount()
        {
            return msgs.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The view type is the message type; 6 gets the own-message holder and every other
            // value, 5 included, gets MsgHolder.
            if (viewType == 5)
            {
                return new MsgHolder(LayoutInflater.from(context).inflate(R.layout.float_chat_room_msg_item, parent, false));
            }
            else if (viewType == 6)
            {
                return new OwnMsgHolder(LayoutInflater.from(context).inflate(R.layout.float_chat_room_msg_item, parent, false));
            }
            else
            {
                return new MsgHolder(LayoutInflater.from(context).inflate(R.layout.float_chat_room_msg_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            final ChatMessage msg = msgs.get(position);
            if (holder instanceof MsgHolder)
            {
                final MsgHolder msgHolder = (MsgHolder) holder;
                // A load that finishes after this row was rebound fails the identity check below
                // and only caches the bitmap.
                msgHolder.msgContent.setTag(msg);
                if (msg.type == 3)
                {
                    // The text without the icon is set first, so a recycled row does not keep an
                    // earlier message's text while the icon loads.
                    msgHolder.msgContent.setText(buildUserSpan(msg));
                    Bitmap bitmap = ChatManager.getInstance().getCachedBitmap(msg.gift.giftIcon);
                    if (bitmap != null)
                    {
                        msgHolder.msgContent.setText(appendBitmap(buildUserSpan(msg), ChatManager.getInstance().getCachedBitmap(msg.gift.giftIcon)));
                    }
                    else
                    {
                        ImageLoader.getInstance().loadImage(msg.gift.giftIcon, new SimpleImageLoadingListener()
                        {
                            @Override
                            public void onLoadingComplete(String url, View view, Bitmap loadedImage)
                            {
                                if (loadedImage != null)
                                {
                                    if (msgHolder.msgContent.getTag() == msg)
                                    {
                                        msgHolder.msgContent.setText(appendBitmap(buildUserSpan(msg), loadedImage));
                                    }
                                    ChatManager.getInstance().cacheBitmap(msg.gift.giftIcon, loadedImage);
                                }
                            }
                        });
                    }
                }
                else if (msg.type == 4)
                {
                    msgHolder.msgContent.setText(getPlainText(msg));
                }
                else if (msg.type == 2)
                {
                    msgHolder.msgContent.setText(buildBroadcastSpan(msg));
                }
                else
                {
                    // Every other type, 5 included, shows nickname and content.
                    msgHolder.msgContent.setText(buildUserSpan(msg));
                }
            }
            else if (holder instanceof OwnMsgHolder)
            {
                OwnMsgHolder myMsgHolder = (OwnMsgHolder) holder;
                myMsgHolder.msgContent.setText(msg.contentText);
            }
        }

        @Override
        public int getItemViewType(int position)
        {
            // Using the message type as view type means holders are recycled only among messages
            // of the same type, so a type 6 row never gets a MsgHolder.
            return msgs.get(position).type;
        }
    }

    // Window position at the press; drag moves are measured from it.
    Point windowOrigin = new Point();
    // Raw screen position of the finger at the press.
    PointF touchDownRaw = new PointF();
    // Time of the press, used to tell a tap from a longer touch.
    long touchDownTime = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                windowOrigin.set(layoutParams.x, layoutParams.y);
                // Raw coordinates are used because the view moves with the window, so view-local
                // coordinates would shift under the finger during a drag.
                touchDownRaw.set(event.getRawX(), event.getRawY());
                touchDownTime = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                Log.d(TAG, " current y == " + event.getY());
                // A release within 180 ms of the press, with a view-local y inside the collapsed
                // bar height, counts as a tap and flips the toggle, which runs its expand or
                // collapse listener.
                if ((System.currentTimeMillis() - touchDownTime < 180) && event.getY() < context.getResources().getDimensionPixelSize(R.dimen.min_chat_msg_bar_height))
                {
                    if (toggleBtn.isChecked())
                    {
                        toggleBtn.setChecked(false);
                    }
                    else
                    {
                        toggleBtn.setChecked(true);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Example: window at (10, 40), press at raw (200, 500), finger now at (230, 480)
                // gives a new position of (40, 20).
                moveTo(windowOrigin.x + (int) (event.getRawX() - touchDownRaw.x),
                        windowOrigin.y + (int) (event.getRawY() - touchDownRaw.y));
                break;
            }
        }

        // Returning true consumes every event, so the root keeps receiving the MOVE and UP events
        // of the gesture.
        return true;
    }

    private void moveTo(int x, int y)
    {
        layoutParams.x = x;
        layoutParams.y = y;
        // Pushes the new x and y to the live window; updateViewLayout needs the view to be
        // attached, which holds here because touches reach it only while shown.
        windowManager.updateViewLayout(rootView, layoutParams);
    }
}
