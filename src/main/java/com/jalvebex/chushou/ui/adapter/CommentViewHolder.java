/*
 * Holds direct references to the avatar, name, text, time and action-button views of one comment
 * row. The views are looked up once when the holder is built, so binding code can set them without
 * searching again. LeaveCommentAdapter creates it for its comment_item rows.
 */
package com.jalvebex.chushou.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.view.RoundedImageView;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    public RoundedImageView userIcon = null;
    public TextView userName = null;
    public TextView commentContent = null;
    public TextView commentTime = null;
    public ImageView opsButton = null;

    public CommentViewHolder(View itemView) {
        super(itemView);
        userIcon = (RoundedImageView) itemView.findViewById(R.id.user_icon);
        userName = (TextView) itemView.findViewById(R.id.user_name);
        commentContent = (TextView) itemView.findViewById(R.id.comment_content);
        commentTime = (TextView) itemView.findViewById(R.id.comment_time);
        opsButton = (ImageView) itemView.findViewById(R.id.ops_btn);
    }
}
