/*
 * Lists the videos still held by UploadService and lets the user pause, requeue or delete them. In
 * onAttach the fragment binds to the service, copies its pending videos into two parallel lists
 * and registers itself as the UploadListener. uploadIds holds the keys and uploads holds the
 * items. Each listener callback finds a row by looking up its key in uploadIds, then edits the
 * same index in both lists before notifying the adapter. UploadAdapter draws each row from its
 * status code, and a row click opens a dialog whose choice goes back to the service through the
 * video's key.
 */
package com.jalvebex.chushou.ui.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvebex.chushou.UploadService;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.PendingVideo;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.util.NetworkUtils;
import com.jalvebex.chushou.view.ConfirmDialog;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.ItemsDialog;
import com.jalvebex.chushou.view.RefreshCallbacks;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NoPublishVideoFragment extends Fragment implements UploadService.UploadListener {

    private final String TAG = "NoPubVideoFragment";

    private RecyclerView recyclerView = null;
    private UploadAdapter adapter = null;
    /**
     * Row data, kept index-aligned with uploadIds: the video at uploads[i] belongs to the key at
     * uploadIds[i], so every add and remove touches both lists at the same index.
     */
    private List<PendingVideo> uploads = null;
    /**
     * Service keys used for lookup; indexOf on this list gives the row position used for both
     * lists and for adapter notifications.
     */
    private List<String> uploadIds = null;
    private View emptyView = null;

    /**
     * Set once the binding connects and cleared on disconnect; the dialog actions call into it.
     */
    private UploadService uploadService = null;
    private ServiceConnection serviceConnection = null;
    private LinearLayoutManager layoutManager = null;

    public static NoPublishVideoFragment newInstance() {
        return new NoPublishVideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        // The lists are created once here; onServiceConnected clears and refills these same
        // objects rather than replacing them.
        uploads = new LinkedList<PendingVideo>();
        uploadIds = new LinkedList<String>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Intent intent = new Intent(activity, UploadService.class);

        // The connection fills the lists once the binder arrives; BIND_AUTO_CREATE below starts
        // the service if it is not running.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                uploadService = ((UploadService.UploadBinder) service).getService();
                uploadService.setListener(NoPublishVideoFragment.this);

                ArrayMap<String, PendingVideo> videos = uploadService.getVideos();
                // Both lists are cleared before refilling from the service's map, so a reconnect
                // replaces the old rows instead of duplicating them.
                uploadIds.clear();
                uploads.clear();
                int size = videos.size();
                for (int i = 0; i < size; ++i) {
                    uploadIds.add(videos.keyAt(i));
                    uploads.add(videos.valueAt(i));
                }
                // The two lists are reversed together, which keeps each key at the same index as
                // its video: keys A,B,C with videos a,b,c become C,B,A and c,b,a.
                Collections.reverse(uploadIds);
                Collections.reverse(uploads);

                // adapter is still null if the connection arrives before onViewCreated; the
                // adapter then reads the filled lists when it is attached.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                Logger.debug(TAG, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                uploadService = null;
                Logger.debug(TAG, "onServiceDisconnected");
            }
        };
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops the service from calling into this fragment after it leaves
        // the activity.
        if (uploadService != null) {
            uploadService.setListener(null);
        }
        // Undoes the bindService call made in onAttach, using the same connection object.
        getActivity().unbindService(serviceConnection);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.no_publish_video_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.video_info_list);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created only here, so listener callbacks that arrive earlier change the
        // lists and skip notifications.
        recyclerView.setAdapter(adapter = new UploadAdapter());
        // With no item animator, notifyItemChanged rebinds rows in place without change
        // animations, which matters for frequent progress updates.
        recyclerView.setItemAnimator(null);
        DecorationBuilder.DividerDecorationBuilder builder = new DecorationBuilder.DividerDecorationBuilder(getActivity());
        // The adapter itself supplies the divider paint through DividerProvider.
        recyclerView.addItemDecoration(builder.setDividerProvider(adapter).applyDefaults().build());
        emptyView = view.findViewById(R.id.empty_video_layout);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onAdded(String key, PendingVideo pendingVideo) {
        Logger.debug(TAG, "onInsertVideo = " + pendingVideo);
        uploadIds.add(key);
        uploads.add(pendingVideo);
        int size = uploadIds.size();
        if (adapter != null) {
            adapter.notifyItemInserted(size - 1);
        }
    }

    @Override
    public void onRemoved(String key) {
        Logger.debug(TAG, "onDeleteVideo = " + key);
        int index = uploadIds.indexOf(key);
        if (index >= 0) {
            uploadIds.remove(index);
            uploads.remove(index);
            if (adapter != null) {
                adapter.notifyItemRemoved(index);
            }
        }
    }

    @Override
    public void onPaused(String key) {
        Logger.debug(TAG, "onPauseVideo = " + key);
        int index = uploadIds.indexOf(key);
        if (index >= 0) {
            // 1: paused
            uploads.get(index).status = 1;
            if (adapter != null) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onResumed(String key) {
        Logger.debug(TAG, "onContinueUploadVideo = " + key);
        int index = uploadIds.indexOf(key);
        if (index >= 0) {
            // 4: uploading
            uploads.get(index).status = 4;
            if (adapter != null) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onProgressChanged(String key, double percent) {
        Logger.debug(TAG, "onUploadProgress = " + key + ", percent=" + percent);
        int index = uploadIds.indexOf(key);
        if (index >= 0) {
            PendingVideo pendingVideo = uploads.get(index);
            pendingVideo.progress = (int) (percent * 100);
            pendingVideo.status = 4;
            if (adapter != null) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    @Override
    public void onSuccess(String key) {
        Logger.debug(TAG, "onUploadFinished = " + key);
        int index = uploadIds.indexOf(key);
        if (index >= 0) {
            uploadIds.remove(index);
            uploads.remove(index);
            if (adapter != null) {
                adapter.notifyItemRemoved(index);
            }
        }
    }

    @Override
    public void onFailed(String key) {
        Logger.debug(TAG, "onUploadFailure = " + key);
        int index = uploadIds.indexOf(key);
        if (index >= 0) {
            // 2: failed
            uploads.get(index).status = 2;
            if (adapter != null) {
                adapter.notifyItemChanged(index);
            }
        }
    }

    private class UploadAdapter extends RecyclerView.Adapter implements RefreshCallbacks.DividerProvider {
        /**
         * One paint is shared by all dividers: antialiased, colour white_5, and 0.5dp wide
         * converted to pixels, for example 1.5px at a display density of 3.
         */
        Paint paint = new Paint();

        public UploadAdapter() {
            paint.setAntiAlias(true);
            paint.setColor(getResources().getColor(R.color.white_5));
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getResources().getDisplayMetrics()));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindVideo((UploadViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createVideoViewHolder(parent, viewType);
        }

        public UploadViewHolder createVideoViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.no_publish_video_item, parent, false);
            return new UploadViewHolder(view);
        }

        public void bindVideo(UploadViewHolder viewHolder, int position) {
            // The position indexes uploads directly; getItemCount counts uploadIds, which always
            // has the same size.
            PendingVideo video = uploads.get(position);
            if (video != null) {
                viewHolder.title.setText(video.title);
                viewHolder.sizeText.setText(CommonUtils.formatFileSize(video.size));
                // The default icon is set first, so a recycled row does not keep showing the
                // previous video's thumbnail while the file image loads.
                viewHolder.thumbnail.setImageResource(R.drawable.video_info_defaul_icon);
                // The thumbnail is loaded from the local file path, turned into a file URI for
                // ImageLoader.
                String url = Uri.fromFile(new File(video.filePath)).toString();
                ImageLoader.getInstance().displayImage(url, viewHolder.thumbnail);
            }
            // Status: 0 waiting, 1 paused, 2 failed, 4 uploading
            if (video.status == 4) {
                // Uploading is the only state that turns sizeText back on, and the other three
                // hide it, so a row rebound from another state needs this.
                if (viewHolder.progressBar.getVisibility() == View.GONE) {
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                }
                if (viewHolder.sizeText.getVisibility() == View.GONE) {
                    viewHolder.sizeText.setVisibility(View.VISIBLE);
                }
                viewHolder.sizeText.setText(CommonUtils.formatFileSize(video.size));
                setUploadStatus(viewHolder, R.drawable.uploading_icon, R.string.uploading, false);
            } else if (video.status == 0) {
                viewHolder.sizeText.setVisibility(View.GONE);
                setUploadStatus(viewHolder, R.drawable.waiting_upload_icon, R.string.waiting_upload, false);
            } else if (video.status == 2) {
                // Failed is the only state that passes true, which hides the progress bar; the
                // other states force it visible.
                setUploadStatus(viewHolder, R.drawable.upload_failed_icon, R.string.upload_failed, true);
                viewHolder.sizeText.setVisibility(View.GONE);
            } else if (video.status == 1) {
                setUploadStatus(viewHolder, R.drawable.pasue_upload_icon, R.string.upload_paused, false);
                viewHolder.sizeText.setVisibility(View.GONE);
            }

            // Progress is set for every status, so paused and waiting rows keep showing the last
            // stored percentage.
            viewHolder.progressBar.setProgress(video.progress);
            // The tag carries the video to the row's click handler and to the search in
            // deleteVideoFile.
            viewHolder.itemView.setTag(video);
        }

        @Override
        public int getItemCount() {
            // Counting also toggles the empty placeholder: 0 rows show it and 1 or more hide it,
            // so each adapter count refreshes its visibility.
            int count = uploadIds == null ? 0 : uploadIds.size();
            if (count > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            return count;
        }

        @Override
        public Paint getDividerPaint(int position, RecyclerView recyclerView) {
            return paint;
        }

    }

    private class UploadViewHolder extends RecyclerView.ViewHolder {

        RoundedImageView thumbnail = null;
        TextView title = null;
        TextView statusInfo = null;
        TextView sizeText = null;
        ProgressBar progressBar = null;

        public UploadViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.video_title);
            statusInfo = (TextView) itemView.findViewById(R.id.video_status_info);
            sizeText = (TextView) itemView.findViewById(R.id.video_size);
            progressBar = (ProgressBar) itemView.findViewById(R.id.upload_progress);
            thumbnail = (RoundedImageView) itemView.findViewById(R.id.video_thumbnail);
            // The listener reads the video from the row's tag at click time, so it acts on
            // whichever video was last bound to this holder.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a network connection no dialog opens, only a toast.
                    if (!NetworkUtils.isNetworkConnected()) {
                        CommonUtils.showToast(getString(R.string.check_network_status));
                        return;
                    }

                    PendingVideo pendingVideo = (PendingVideo) v.getTag();

                    // Failed or paused rows offer retry or delete, uploading rows offer pause, and
                    // waiting rows offer removal; any other code does nothing.
                    if (pendingVideo.status == 2 || pendingVideo.status == 1) {
                        showDeleteDialog(pendingVideo);
                    } else if (pendingVideo.status == 4) {
                        showPauseDialog(pendingVideo);
                    } else if (pendingVideo.status == 0) {
                        showDoneDialog(pendingVideo);
                    }
                }
            });
        }
    }

    /**
     * Sets the status icon and text on statusInfo. A showRetryIcon of true hides the progress bar,
     * and false forces it visible.
     */
    private void setUploadStatus(UploadViewHolder viewHolder, int resIconId, int resTextId, boolean showRetryIcon) {
        Resources res = getResources();
        Drawable drawable = res.getDrawable(resIconId);
        int iconSize = res.getDimensionPixelSize(R.dimen.upload_status_icon_w_h);
        // setCompoundDrawables draws with the drawable's own bounds, so they are set here to a
        // square of upload_status_icon_w_h pixels.
        drawable.setBounds(0, 0, iconSize, iconSize);
        viewHolder.statusInfo.setCompoundDrawables(drawable, null, null, null);
        viewHolder.statusInfo.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.upload_status_icon_padding));
        viewHolder.statusInfo.setText(getString(resTextId));

        if (showRetryIcon) {
            if (viewHolder.progressBar.getVisibility() == View.VISIBLE) {
                viewHolder.progressBar.setVisibility(View.GONE);
            }
        } else {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void showPauseDialog(final PendingVideo video) {
        final ConfirmDialog dialog = ConfirmDialog.createWithTexts(getString(R.string.click_incorrect_str), getString(R.string.pause),
                getString(R.string.confirm_pause_current_upload));
        dialog.setListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onNegativeClick() {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositiveClick() {
                // This only asks the service to pause by key; the row itself is not changed here.
                uploadService.pauseUpload(video.key);
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    private void showDeleteDialog(final PendingVideo video) {
        final ConfirmDialog dialog = ConfirmDialog.createWithTexts(getString(R.string.delete_str), getString(R.string.goon),
                getString(R.string.upload_again_tip));
        dialog.setListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onNegativeClick() {
                // The negative button opens a second choice: position 0 removes the upload and
                // deletes the file, 1 removes it and keeps the file, and 2 or above does nothing.
                final ItemsDialog itemsDialog = new ItemsDialog();
                itemsDialog.setItems(getResources().getTextArray(R.array.arr_delete_video), new ItemsDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (position < 2) {
                            deleteVideoFile(video, position == 0);
                        }
                    }
                });
                itemsDialog.show(getFragmentManager(), "delete");
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositiveClick() {
                // The positive button requeues the upload through the service by key.
                uploadService.queueUpload(video.key);
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    private void showDoneDialog(final PendingVideo video) {
        final ConfirmDialog dialog = ConfirmDialog.createWithTexts(getString(R.string.click_incorrect_str), getString(R.string.done),
                getString(R.string.delete_upload_tip));
        dialog.setListener(new ConfirmDialog.ButtonListener() {
            @Override
            public void onNegativeClick() {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositiveClick() {
                // The positive button here leads to the same delete choices as the failed and
                // paused dialog.
                final ItemsDialog itemsDialog = new ItemsDialog();
                itemsDialog.setItems(getResources().getTextArray(R.array.arr_delete_video), new ItemsDialog.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (position < 2) {
                            deleteVideoFile(video, position == 0);
                        }
                    }
                });
                itemsDialog.show(getFragmentManager(), "delete");
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.show(getFragmentManager(), "");
    }

    /**
     * Searches only the RecyclerView's attached child views, matching the video by id through each
     * row's tag. It then asks the service to drop the upload by key and, when delete is true,
     * removes the file if it exists. Within this class, the lists change only on connect and in
     * the listener callbacks, not here.
     */
    private void deleteVideoFile(PendingVideo video, boolean delete) {
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; ++i) {
            View view = recyclerView.getChildAt(i);
            PendingVideo item = (PendingVideo) view.getTag();
            if (video.id == item.id) {
                uploadService.removeUpload(item.key);
                File file = new File(video.filePath);
                if (delete && file.exists()) {
                    file.delete();
                }
                // Stops at the first matching row.
                break;
            }
        }
    }
}
