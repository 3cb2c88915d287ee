/*
 * Shows the banned users of the current room in a pull-to-refresh list with load-more paging, and
 * lets the user lift a ban from each row. refreshList fetches from the start with a null cursor
 * and replaces bannedUsers. It then inserts a blank AdminUser at index 0, which the adapter draws
 * as the action row. loadMore appends later pages using the cursor saved in pageToken, and both
 * update the owning AdminManagerActivity's tab title and the adapter's total count. A release
 * click calls the API by nickname, and on success removeUser drops the matching entry locally.
 */
package com.jalvebex.chushou.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.AdminUser;
import com.jalvebex.chushou.model.PagedData;
import com.jalvebex.chushou.ui.AdminManagerActivity;
import com.jalvebex.chushou.ui.adapter.LoadMoreAdapter;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.PtrLmRecyclerView;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Iterator;

public class BannedUserFragment extends Fragment {
    private PtrLmRecyclerView recyclerView;
    private BannedUserAdapter adapter;
    /**
     * Tab position this list titles through activity.setTabTitle; it is set only by newInstance.
     */
    private int tabIndex;
    /**
     * Owning activity, kept only when it is an AdminManagerActivity; the list callbacks check it
     * for null and for finishing before touching views.
     */
    private AdminManagerActivity activity;
    /**
     * Backing list for the adapter. After a refresh, index 0 is the blank action-row entry, so
     * adapter positions and list indexes coincide and real users start at index 1.
     */
    private ArrayList<AdminUser> bannedUsers;
    /**
     * Cursor from the last response's prevCursor, passed to the next loadMore call; refreshList
     * ignores it and starts with null.
     */
    private String pageToken;
    /**
     * View types returned by getItemViewType for a user row and for the action row.
     */
    private final int TYPE_USER = 0;
    private final int TYPE_ADD = 1;
    /**
     * Shared click handler for the action row, created before refreshList starts the first load.
     */
    private AddClickListener addClickListener;

    public static BannedUserFragment newInstance(int index) {
        BannedUserFragment fragment = new BannedUserFragment();
        fragment.tabIndex = index;
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rec_banned_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AdminManagerActivity) {
            this.activity = (AdminManagerActivity) activity;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        recyclerView = (PtrLmRecyclerView) view.findViewById(R.id.rv);
        adapter = new BannedUserAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.initLoadMore();
        recyclerView.setOnRefreshListener(new PtrLmRecyclerView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        recyclerView.setOnLoadMoreListener(new PtrLmRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int firstVisibleItemPosition, int lastVisibleItemPosition) {
                loadMore();
            }
        });

        addClickListener = new AddClickListener();
        // The first fetch starts as soon as the view exists; until it returns, getDataCount is 0
        // because bannedUsers is still null.
        refreshList();
    }

    /**
     * Fetches the page after pageToken and appends it to the list filled by an earlier
     * refreshList. A failure changes nothing, so the list and cursor stay as they were.
     */
    public void loadMore() {
        SocialApi.getInstance().getSilentUsers(String.valueOf(AppPreferences.getInstance().getRoomId()), null, pageToken, new ResponseCallback() {
            @Override
            public void onSuccess(Object response) {
                handleSuccess((PagedData) response);
            }

            public void handleSuccess(PagedData<ArrayList<AdminUser>> response) {
                if (activity != null && !activity.isFinishing()) {
                    bannedUsers.addAll(response.data);
                    // Saving the new cursor here makes the next load-more continue from this page
                    // rather than the first.
                    pageToken = response.prevCursor;
                    adapter.notifyDataSetChanged();
                    // The list also holds the action row, so the rows to reach are count + 1.
                    adapter.setTotalCount(response.totalPages + 1);
                    // The tab title shows response.totalPages as the count, the same value fed to
                    // setTotalCount above.
                    activity.setTabTitle(tabIndex, getString(R.string.rec_tab_banned, response.totalPages));
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {

            }
        });
    }

    /**
     * Removes the first entry whose nickname equals userName, then updates the tab title and the
     * list. A name with no match, or a null list, changes nothing.
     */
    public void removeUser(String userName) {
        if (bannedUsers != null) {
            for (Iterator<AdminUser> iterator = bannedUsers.iterator(); iterator.hasNext(); ) {
                AdminUser user = iterator.next();
                if (user.nickname != null && user.nickname.equals(userName)) {
                    iterator.remove();
                    // After the removal the list still holds the action row, so size - 1 is the
                    // number of real users left. Three users plus the row give size 4 before, 3
                    // after, and the title shows 2.
                    activity.setTabTitle(tabIndex, getString(R.string.rec_tab_banned, bannedUsers.size() - 1));
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Reloads from the first page by passing a null cursor, replacing bannedUsers rather than
     * appending to it.
     */
    public void refreshList() {
        SocialApi.getInstance().getSilentUsers(String.valueOf(AppPreferences.getInstance().getRoomId()), null, null, new ResponseCallback() {

            @Override
            public void onSuccess(Object response) {
                handleSuccess((PagedData) response);
            }

            public void handleSuccess(PagedData<ArrayList<AdminUser>> response) {
                if (activity != null && !activity.isFinishing()) {
                    recyclerView.refreshComplete();
                    bannedUsers = response.data;
                    if (bannedUsers == null) {
                        // A null page becomes an empty list, so the action row can still be
                        // inserted and shown alone.
                        bannedUsers = new ArrayList<>(1);
                    }
                    // An empty entry at the top is shown as the action row
                    AdminUser firstUser = new AdminUser();
                    bannedUsers.add(0, firstUser);
                    pageToken = response.prevCursor;
                    // A total of 5 from the server gives 6: the five users plus the action row.
                    adapter.setTotalCount(response.totalPages + 1);
                    activity.setTabTitle(tabIndex, getString(R.string.rec_tab_banned, response.totalPages));
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                // A failure also ends the refresh indicator and shows the server message; the
                // previous list stays.
                if (activity != null && !activity.isFinishing()) {
                    recyclerView.refreshComplete();
                    activity.showToast(msg, true);
                }
            }
        });
    }

    class BannedUserViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView avatar;
        TextView nickname, userId, reason, releaseButton;

        public BannedUserViewHolder(View itemView) {
            super(itemView);
            avatar = (RoundedImageView) itemView.findViewById(R.id.iv_icon);
            nickname = (TextView) itemView.findViewById(R.id.tv_nickname);
            userId = (TextView) itemView.findViewById(R.id.tv_id);
            reason = (TextView) itemView.findViewById(R.id.tv_banned);
            releaseButton = (TextView) itemView.findViewById(R.id.btn_release);
        }
    }

    /**
     * Reuses the admin item layout and overwrites its icon and label to present the action row.
     */
    class AddUserViewHolder extends RecyclerView.ViewHolder {
        public AddUserViewHolder(View itemView) {
            super(itemView);
            ((ImageView) itemView.findViewById(R.id.iv_icon)).setImageResource(R.drawable.rec_free_banned_btn);
            ((TextView) itemView.findViewById(R.id.tv_nickname)).setText(getString(R.string.rec_free_banned));
        }
    }

    class AddClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // After a refresh the list holds the action row, so a size above 1 means at least one
            // real banned user. Otherwise a toast is shown instead of opening the panel.
            if (bannedUsers != null && bannedUsers.size() > 1) {
                activity.toggleAddPanel(true);
            } else {
                CommonUtils.showToast("没有禁言用户");
            }
        }
    }

    /**
     * Adapter over bannedUsers: positions below getDataCount map straight to list indexes, and
     * rows past them are left to LoadMoreAdapter.
     */
    class BannedUserAdapter extends LoadMoreAdapter {

        public BannedUserAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View view;
            if (viewType == TYPE_USER) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_banned_item, parent, false);
                viewHolder = new BannedUserViewHolder(view);
            } else if (viewType == TYPE_ADD) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_room_admin_item_add, parent, false);
                viewHolder = new AddUserViewHolder(view);
            }

            return viewHolder;
        }

        @Override
        public int getDataCount() {
            return bannedUsers != null ? bannedUsers.size() : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AddUserViewHolder) {
                holder.itemView.setOnClickListener(addClickListener);
            } else if (holder instanceof BannedUserViewHolder) {
                // The position indexes bannedUsers directly, because the action row takes a real
                // slot in the list rather than being an offset.
                AdminUser user = bannedUsers.get(position);
                holder.itemView.setOnClickListener(null);
                if (TextUtils.isEmpty(user.avatar)) {
                    ((BannedUserViewHolder) holder).avatar.setImageResource(R.drawable.default_user_icon);
                } else {
                    ImageLoader.getInstance().displayImage(user.avatar, ((BannedUserViewHolder) holder).avatar);
                }
                // Copied into finals so the release callback uses the values from this bind, even
                // if the holder is later rebound to another user.
                final String nickname = user.nickname;
                final String userId = user.uid;
                ((BannedUserViewHolder) holder).nickname.setText(nickname);
                ((BannedUserViewHolder) holder).userId.setText("ID: " + userId);
                ((BannedUserViewHolder) holder).reason.setText(user.silentTypeName);
                ((BannedUserViewHolder) holder).releaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The ban is lifted by nickname, not uid, and removeUser then matches on
                        // that same nickname.
                        SocialApi.getInstance().removeSilentUser(String.valueOf(AppPreferences.getInstance().getRoomId()), nickname, new ResponseCallback() {
                            @Override
                            public void onSuccess(Object response) {
                                activity.showToast(getString(R.string.rec_free_banned_success),false);
                                removeUser(nickname);
                            }

                            @Override
                            public void onFailure(int errorCode, String msg) {
                                activity.showToast(msg,true);
                            }
                        });
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The row past the list is LoadMoreAdapter's load-more footer.
            if (position >= getDataCount()) return super.getItemViewType(position);
            // Any entry with an empty uid renders as the action row, which is how the blank entry
            // from refreshList is told apart from real users.
            return TextUtils.isEmpty((bannedUsers.get(position).uid)) ? TYPE_ADD : TYPE_USER;
        }
    }
}
