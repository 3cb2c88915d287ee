/*
 * Lists comments, each paired with a summary of the post it was left on, in a load-more
 * RecyclerView. Item rows come from createItemViewHolder and load-more rows from
 * createLoadMoreViewHolder, both hooks of LoadMoreAdapter, and onBindViewHolder binds only
 * FansCommentViewHolder rows. Delete and open-post taps are not acted on here but passed to the
 * inherited itemActionListener with the row position and an ItemActionType. Divider paint and
 * margins come from the DividerProvider methods.
 */
package com.jalvebex.chushou.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.Comment;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.RefreshCallbacks;
import com.jalvebex.chushou.view.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class FansCommentAdapter extends LoadMoreAdapter implements RefreshCallbacks.DividerProvider, DecorationBuilder.CommentActionListener {
    /**
     * Held by reference from the constructor; getDataCount and binding read it directly, so it
     * must not be null.
     */
    private ArrayList<Comment> comments = null;

    public FansCommentAdapter(Context context, ArrayList<Comment> comments) {
        super(context);
        this.comments = comments;
    }

    @Override
    public Paint getDividerPaint(int position, RecyclerView parent) {
        // A new Paint is built on each call, with the same color and stroke width for every
        // position.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.white_5));
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.divider_height));
        return paint;
    }

    @Override
    public int getLeftMargin(int position, RecyclerView parent) {
        // Margins ignore the position, so every divider is inset by the same amount.
        return context.getResources().getDimensionPixelSize(R.dimen.item_divider_margin_left);
    }

    @Override
    public int getRightMargin(int position, RecyclerView parent) {
        return context.getResources().getDimensionPixelSize(R.dimen.item_divider_margin_right);
    }

    @Override
    public RecyclerView.ViewHolder createLoadMoreViewHolder(ViewGroup group) {
        return new LoadMoreAdapter.LoadMoreViewHolder(LayoutInflater.from(context).inflate(knownTotal, group, false));
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup group, int viewType) {
        return new FansCommentViewHolder(LayoutInflater.from(context).inflate(R.layout.fans_comment_item, group, false));
    }

    @Override
    public int getDataCount() {
        return comments.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Load-more rows fail this check and are left as created.
        if (holder instanceof FansCommentViewHolder) {
            FansCommentViewHolder viewHolder = (FansCommentViewHolder) holder;
            Comment comment = comments.get(position);
            // Reset to the default icon first so a recycled row doesn't show the previous
            // commenter while the new avatar loads.
            viewHolder.userIcon.setImageResource(R.drawable.default_user_icon);
            if (comment.author != null) {
                ImageLoader.getInstance().displayImage(comment.author.avatar, viewHolder.userIcon);
                viewHolder.userName.setText(comment.author.nickname);
            } else {
                // Cleared when there is no author, since the recycled view may still hold an older
                // name.
                viewHolder.userName.setText("");
            }
            viewHolder.commentContent.setText(comment.text);
            viewHolder.commentTime.setText(CommonUtils.formatTimeAgo(comment.createdTime));
            // Only an exact "female" picks the female icon; a missing author or gender falls back
            // to the male icon.
            int genderIcon = comment.author != null && comment.author.gender != null && comment.author.gender.equals("female") ? R.drawable.user_female_small
                    : R.drawable.user_man_small;
            viewHolder.userName
                    .setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(genderIcon), null);
            viewHolder.userName.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.gender_margin));
            // Binding assumes every comment has its feed set.
            viewHolder.dynamicTimeText.setText(CommonUtils.formatTimeAgoWithDate(comment.feed.createdTime));
            if (comment.feed.feedType == 1) {
                // A picture-only post, with no text and at least one attachment, shows pic_tip_str
                // in place of empty content; otherwise the content is shown as is.
                if(TextUtils.isEmpty(comment.feed.content) && comment.feed.subItems.size() != 0)
                {
                    viewHolder.broadcasterDynamicText.setText(context.getString(R.string.pic_tip_str));
                }
                else {
                    viewHolder.broadcasterDynamicText.setText(comment.feed.content);
                }
            } else {
                // Any feed type other than 1 is treated as a video post.
                if(TextUtils.isEmpty(comment.feed.video.desc))
                {
                    comment.feed.video.desc = "";
                }
                // The status line always passes "" as the description, so only the video name
                // varies here.
                String statusStr = context.getString(R.string.publish_video_status_tip, comment.feed.video.name, "");
                viewHolder.broadcasterDynamicText.setText(statusStr);
            }
            viewHolder.opsButton.setImageResource(R.drawable.delete_comment_item_btn);
            viewHolder.opsButton.setVisibility(View.VISIBLE);
            // The position is captured at bind time and reported with each action until the row is
            // bound again.
            final int pos = position;
            viewHolder.opsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //删除评论
                    itemActionListener.onItemAction(pos, viewHolder.opsButton, ItemActionType.DELETE_COMMENT_TYPE);
                }
            });
            // Taps on the post summary area report DETAIL_DN_TYPE with the tapped view rather than
            // the ops button.
            viewHolder.itemView.findViewById(R.id.broadcaster_status_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemActionListener.onItemAction(pos, v, ItemActionType.DETAIL_DN_TYPE);
                }
            });
        }
    }

    /**
     * Extends the plain comment row with the post's time and summary text.
     */
    public static class FansCommentViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView userIcon = null;
        public TextView userName = null;
        public TextView commentContent = null;
        public TextView commentTime = null;
        public ImageView opsButton = null;
        public TextView dynamicTimeText = null;
        public TextView broadcasterDynamicText = null;

        public FansCommentViewHolder(View itemView) {
            super(itemView);
            userIcon = (RoundedImageView) itemView.findViewById(R.id.user_icon);
            userName = (TextView) itemView.findViewById(R.id.user_name);
            commentContent = (TextView) itemView.findViewById(R.id.comment_content);
            commentTime = (TextView) itemView.findViewById(R.id.comment_time);
            opsButton = (ImageView) itemView.findViewById(R.id.ops_btn);
            dynamicTimeText = (TextView) itemView.findViewById(R.id.dynamic_time_text);
            broadcasterDynamicText = (TextView) itemView.findViewById(R.id.broadcaster_dynamic_text);
        }
    }
}
