/*
 * Shows FeedItem entries as comment rows in a load-more RecyclerView, reusing CommentViewHolder
 * for each item. LoadMoreAdapter supplies the row creation hooks, and onBindViewHolder fills only
 * CommentViewHolder rows with the owner's avatar, name and gender icon, the item title and its
 * time. Tapping a row opens LeaveComDetailActivity for result, so the Context passed to the
 * constructor must be an Activity.
 */
package com.jalvebex.chushou.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.FeedItem;
import com.jalvebex.chushou.ui.LeaveComDetailActivity;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.RefreshCallbacks;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class LeaveCommentAdapter extends LoadMoreAdapter implements RefreshCallbacks.DividerProvider, DecorationBuilder.CommentActionListener {
    /**
     * Shared with the caller by reference; getDataCount and binding assume it is non-null.
     */
    private ArrayList<FeedItem> comments = null;

    public LeaveCommentAdapter(ArrayList<FeedItem> comments, Context context) {
        super(context);
        this.comments = comments;
    }

    @Override
    public Paint getDividerPaint(int position, RecyclerView parent) {
        // Same divider style for every position; a fresh Paint is made on each call.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.white_5));
        paint.setStrokeWidth(context.getResources().getDimension(R.dimen.divider_height));
        return paint;
    }

    @Override
    public int getLeftMargin(int position, RecyclerView parent) {
        return context.getResources().getDimensionPixelSize(R.dimen.item_divider_margin_left);
    }

    @Override
    public int getRightMargin(int position, RecyclerView parent) {
        return context.getResources().getDimensionPixelSize(R.dimen.item_divider_margin_right);
    }

    @Override
    public RecyclerView.ViewHolder createLoadMoreViewHolder(ViewGroup group) {
        // Delegates to the inherited createLoadingMoreViewHolder instead of inflating a layout of
        // its own.
        return createLoadingMoreViewHolder(group);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup group, int viewType) {
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_item, group, false));
    }

    @Override
    public int getDataCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Adds nothing to the inherited view type.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            FeedItem item = comments.get(position);
            CommentViewHolder viewHolder = (CommentViewHolder) holder;
            // Icon and name are reset before the owner check, so a recycled row with no owner
            // shows defaults rather than the previous user.
            viewHolder.userIcon.setImageResource(R.drawable.default_user_icon);
            viewHolder.userName.setText("");
            if (item.owner != null) {
                ImageLoader.getInstance().displayImage(item.owner.avatar, viewHolder.userIcon);
                viewHolder.userName.setText(item.owner.nickname);
            }
            viewHolder.commentContent.setText(item.title);
            viewHolder.commentTime.setText(CommonUtils.formatTimeAgoWithDate(item.time));
            // Only an exact "female" picks the female icon; a missing owner or gender gives the
            // male icon.
            int genderIcon = item.owner != null && item.owner.gender != null && item.owner.gender.equals("female") ? R.drawable.user_female_small
                    : R.drawable.user_man_small;
            viewHolder.userName
                    .setCompoundDrawablesWithIntrinsicBounds(null, null, context.getResources().getDrawable(genderIcon), null);
            viewHolder.userName.setCompoundDrawablePadding(getPixelSize(R.dimen.gender_margin));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the detail screen with request code 0, passing the item id under
                    // "timelineId".
                    Intent intent = new Intent(context, LeaveComDetailActivity.class);
                    intent.putExtra("timelineId", item.id);
                    ((Activity) context).startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * Converts a dimension resource to whole pixels.
     */
    private int getPixelSize(int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }
}
