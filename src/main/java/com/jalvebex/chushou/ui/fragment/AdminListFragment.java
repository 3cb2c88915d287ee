/*
 * Shows a room's admin list in a RecyclerView, where admins can be removed and an add panel can be
 * opened. onViewCreated wires the adapter and then calls loadAdmins, which fetches the list for
 * the room id stored in preferences. On success the callback updates the host activity's tab
 * title, puts a blank AdminUser at the front as the add row, and refreshes the adapter. Each real
 * admin row has a delete button that asks for confirmation, calls deleteManager and reloads the
 * whole list when the delete succeeds.
 */
package com.jalvebex.chushou.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvebex.chushou.api.ResponseCallback;
import com.jalvebex.chushou.api.SocialApi;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.AdminUser;
import com.jalvebex.chushou.util.AppPreferences;
import com.jalvebex.chushou.ui.AdminManagerActivity;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AdminListFragment extends Fragment {
    private RecyclerView recyclerView;
    private AdminAdapter adapter;
    /**
     * Backing list for the adapter; null until the first load, and after a load index 0 holds the
     * blank add entry and the rest are server results.
     */
    private ArrayList<AdminUser> admins;
    /**
     * Which of the host activity's tabs gets its title rewritten after each load.
     */
    private int tabIndex;
    /**
     * View type codes: getItemViewType returns one of them and onCreateViewHolder picks the row
     * layout by it.
     */
    private final int itemTypeAdmin = 0, itemTypeAdd = 1;
    /**
     * Host activity, used for the tab title, the add panel and toasts; stays null when the host is
     * not an AdminManagerActivity.
     */
    private AdminManagerActivity activity;
    private AddAdminClickListener addClickListener;

    public AdminListFragment() {
    }

    public static AdminListFragment newInstance(int index) {
        AdminListFragment fragment = new AdminListFragment();
        fragment.tabIndex = index;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rec_room_admin_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        adapter = new AdminAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        addClickListener = new AddAdminClickListener();

        // Called after the adapter is set, so the notifyDataSetChanged in the load callback has an
        // adapter to refresh.
        loadAdmins();
    }

    /**
     * 从网络获取房管列表
     */
    public void loadAdmins() {
        // The room id is sent as a string; a failure leaves the current list and title unchanged.
        SocialApi.getInstance().getManagerList(String.valueOf(AppPreferences.getInstance().getRoomId()), new ResponseCallback() {
            @Override
            public void onSuccess(Object o) {
                // Unchecked cast: the success payload is taken to be a list of AdminUser, and any
                // other type throws ClassCastException here.
                onAdminsLoaded((ArrayList<AdminUser>) o);
            }

            @Override
            public void onFailure(int errorCode, String info) {
                // ignore
            }

            public void onAdminsLoaded(ArrayList<AdminUser> result) {
                // Skips the update once the host is gone or finishing, before getString or the
                // adapter is touched.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                admins = result;
                // A null result becomes an empty list so the add row is still inserted; capacity 1
                // fits just that entry.
                if (admins == null) {
                    admins = new ArrayList<AdminUser>(1);
                }

                int count = 0;
                if (admins != null) {
                    count = admins.size();
                }
                // The count is taken before the blank entry is added, so three admins show 3 in
                // the title, not 4; the same count fills both format arguments.
                activity.setTabTitle(tabIndex, getString(R.string.rec_tab_room_admin, count, count));

                // empty entry at the top is shown as the "add admin" item
                AdminUser tmp = new AdminUser();
                // This inserts into the list returned by the server, so from here on it is the
                // adapter's list.
                admins.add(0, tmp);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host leaves activity null, and then every load returns early at the finishing
        // check.
        if (activity instanceof AdminManagerActivity) {
            this.activity = (AdminManagerActivity) activity;
        }
    }

    class AdminViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView avatarView;
        TextView nicknameView, idView;
        ImageButton deleteButton;

        public AdminViewHolder(View itemView) {
            super(itemView);
            avatarView = (RoundedImageView) itemView.findViewById(R.id.iv_icon);
            nicknameView = (TextView) itemView.findViewById(R.id.tv_nickname);
            idView = (TextView) itemView.findViewById(R.id.tv_id);
            deleteButton = (ImageButton) itemView.findViewById(R.id.btn_delete);
        }
    }

    class AddViewHolder extends RecyclerView.ViewHolder {

        public AddViewHolder(View itemView) {
            super(itemView);
        }
    }

    class AddAdminClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            activity.toggleAddPanel(true);
        }
    }

    class AdminAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null for a view type other than the two codes, which getItemViewType never
            // returns.
            RecyclerView.ViewHolder holder = null;
            if (viewType == itemTypeAdmin) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_room_admin_item, parent, false);
                holder = new AdminViewHolder(v);
            } else if (viewType == itemTypeAdd) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rec_room_admin_item_add, parent, false);
                holder = new AddViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Looked up for every row; for the add row this is the blank entry and goes unused.
            final AdminUser user = admins.get(position);
            if (holder instanceof AddViewHolder) {
                holder.itemView.setOnClickListener(addClickListener);
            } else if (holder instanceof AdminViewHolder) {
                // Admin rows react only through their delete button, not to taps on the whole row.
                holder.itemView.setOnClickListener(null);
                // An empty avatar URL shows the default icon instead of starting an image load.
                if (TextUtils.isEmpty(user.avatar)) {
                    ((AdminViewHolder) holder).avatarView.setImageResource(R.drawable.default_user_icon);
                } else {
                    ImageLoader.getInstance().displayImage(user.avatar, ((AdminViewHolder) holder).avatarView);
                }
                // Copied into finals so the dialog and delete callbacks keep this row's values
                // even if the holder is later bound to another admin.
                final String nickname = user.nickname;
                final String userId = user.uid;
                ((AdminViewHolder) holder).nicknameView.setText(nickname);
                ((AdminViewHolder) holder).idView.setText("ID: " + userId);
                ((AdminViewHolder) holder).deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ConfirmDialog dialog = ConfirmDialog.createWithTexts(getString(R.string.cancel),
                                getString(R.string.done), getString(R.string.rec_delete_admin_tip, nickname));

                        dialog.setListener(new ConfirmDialog.ButtonListener() {
                            @Override
                            public void onNegativeClick() {
                                dialog.dismiss();
                            }

                            @Override
                            public void onPositiveClick() {
                                // The dialog closes before the request is sent, so it is gone
                                // whether the delete succeeds or fails.
                                dialog.dismiss();

                                SocialApi.getInstance().deleteManager(userId, new ResponseCallback() {
                                    @Override
                                    public void onSuccess(Object o) {
                                        activity.showToast(getString(R.string.rec_delete_admin_success), false);
                                        // The list is re-fetched rather than the row removed
                                        // locally, which also refreshes the tab count and puts the
                                        // add row back in first place.
                                        loadAdmins();
                                    }

                                    @Override
                                    public void onFailure(int i, String s) {
                                        // The server's message is shown as an error toast, and the
                                        // list stays as it was.
                                        activity.showToast(s, true);
                                    }
                                });
                            }
                        });
                        // The tag "tip" names the dialog in the fragment manager.
                        dialog.show(getFragmentManager(), "tip");
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Gives 0 before the first load finishes, so the list starts empty.
            return admins != null ? admins.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Rows are told apart by uid alone: an entry whose uid is null or empty becomes
            // the "add admin" row, so a real admin without an id would also render as one.
            AdminUser user = admins.get(position);
            return (TextUtils.isEmpty(user.uid)) ? itemTypeAdd : itemTypeAdmin;
        }
    }
}
