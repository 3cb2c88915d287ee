/*
 * Shows a feed post followed by its comments in a RecyclerView, where entry 0 of the comment list
 * is the post itself and every later entry is a comment. The LoadMoreAdapter base decides whether
 * a footer row follows the data, and it routes view creation to the two holder factories here.
 * onBindViewHolder then fills each row. It collapses the action button for the post row and
 * restores it for comment rows, because both row kinds use the same comment_item layout and
 * holders are recycled between them. The divider methods answer a decoration that asks for margins
 * and paint per position, and taps are forwarded to the inherited itemActionListener.
 */
package com.jalvebex.chushou.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalvebex.chushou.model.FeedItem;
import com.jalvebex.chushou.util.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.RefreshCallbacks;

import java.util.ArrayList;

public class CommentAdapter extends LoadMoreAdapter implements RefreshCallbacks.DividerProvider,
        DecorationBuilder.CommentActionListener
{
    /**
     * Entry 0 is bound as the post and the rest as comments. The list is held by reference, so
     * later changes made by the caller show up once the adapter is notified.
     */
    private ArrayList<FeedItem> comments = null;

    public CommentAdapter(Context context, ArrayList<FeedItem> comments)
    {
        super(context);
        this.comments = comments;
    }

    @Override
    public int getLeftMargin(int position, RecyclerView parent)
    {
        if(position == 0)
        {
            return context.getResources().getDimensionPixelSize(R.dimen.item_divider_margin_right);
        }
        return context.getResources().getDimensionPixelSize(R.dimen.item_divider_margin_left);
    }

    @Override
    public int getRightMargin(int position, RecyclerView parent)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.item_divider_margin_right);
    }

    @Override
    public Paint getDividerPaint(int position, RecyclerView parent)
    {
        // A new Paint is built on every call. Position 0 gets the title divider height and every
        // other row the regular divider height.
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        if(position == 0)
        { //White_10% divider color
            mPaint.setColor(context.getResources().getColor(R.color.white_10));
            mPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.title_divider_height));
        }else{ //White_5% divider color
            mPaint.setColor(context.getResources().getColor(R.color.white_5));
            mPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.divider_height));
        }

        return mPaint;
    }


    @Override
    public RecyclerView.ViewHolder createLoadMoreViewHolder(ViewGroup parent)
    {
        return new LoadMoreViewHolder(parent);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_item,
                parent, false));
    }

    @Override
    public int getDataCount()
    {
        // A null list counts as empty, so the base class then shows at most the footer row.
        return comments != null ? comments.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
    {
        int defaultUserIcon = R.drawable.default_user_icon;
        int manIcon = R.drawable.user_man_small;
        int femaleIcon = R.drawable.user_female_small;

        // Only item holders are bound, so the footer holder passes through untouched.
        if(viewHolder instanceof CommentViewHolder)
        {
            final CommentViewHolder commentViewHolder = (CommentViewHolder) viewHolder;
            final FeedItem item = comments.get(position);

            if(0 == position)
            { //Feed
                // The row is reset to the default icon and an empty name before loading, so a
                // recycled row shows no earlier user when the post has no owner.
                commentViewHolder.userIcon.setImageResource(defaultUserIcon);
                commentViewHolder.userName.setText("");
                //user info
                if (null != item.owner) {
                    ImageLoader.getInstance().displayImage(item.owner.avatar, commentViewHolder.userIcon);
                    commentViewHolder.userName.setText(item.owner.nickname);
                }

                commentViewHolder.commentContent.setText(item.title);

                commentViewHolder.commentTime.setText(CommonUtils.formatTimeAgoWithDate(item.time));

                // The male icon is the fallback: a missing owner, a missing gender, or any value
                // other than the exact, case-sensitive string "female" keeps it.
                int genderIcon = manIcon;
                if(item.owner != null && item.owner.gender != null && item.owner.gender.equals("female"))
                {
                    genderIcon = femaleIcon;
                }
                // The icon is placed to the right of the name and spaced by the gender_margin
                // dimension.
                commentViewHolder.userName.setCompoundDrawablesWithIntrinsicBounds(null,null,
                        context.getResources().getDrawable(genderIcon),null);
                commentViewHolder.userName.setCompoundDrawablePadding(getPixelSize(
                        R.dimen.gender_margin));

                // The post row offers no action. The button is shrunk to zero size and made
                // INVISIBLE rather than GONE, so it still takes part in the RelativeLayout pass
                // and only its right margin takes up space.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        commentViewHolder.opsButton.getLayoutParams();
                params.width = 0;
                params.height = 0;
                params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.comment_ops_btn_margin);
                commentViewHolder.opsButton.setLayoutParams(params);
                commentViewHolder.opsButton.setVisibility(View.INVISIBLE);
                // Clearing the listener stops a holder that last showed a comment from reporting
                // clicks on the post.
                viewHolder.itemView.setOnClickListener(null);
            }else{ //Comment
                //user info
                if (null != item.owner) {
                    ImageLoader.getInstance().displayImage(item.owner.avatar, commentViewHolder.userIcon);
                    commentViewHolder.userName.setText(item.owner.nickname);
                } else {
                    // Cancelling stops an avatar load started for this holder's previous binding
                    // from landing after the default icon is set.
                    ImageLoader.getInstance().cancelDisplayTask(commentViewHolder.userIcon);
                    commentViewHolder.userIcon.setImageResource(defaultUserIcon);
                    commentViewHolder.userName.setText("");
                }

                //reply ?
                if (item.kind > 0) {
                    // A kind (replyId) above zero marks a reply, so the target's nickname is prepended
                    // in color.
                    commentViewHolder.commentContent.setText(buildReplySpannable(item.parent.nickname, item.title));
                } else {
                    commentViewHolder.commentContent.setText(item.title);
                }

                commentViewHolder.commentTime.setText(CommonUtils.formatTimeAgoWithDate(item.time));

                int genderIcon = manIcon;
                if(item.owner != null && item.owner.gender != null && item.owner.gender.equals("female"))
                {
                    genderIcon = femaleIcon;
                }
                commentViewHolder.userName.setCompoundDrawablesWithIntrinsicBounds(null,null,
                        context.getResources().getDrawable(genderIcon),null);
                commentViewHolder.userName.setCompoundDrawablePadding(getPixelSize(
                        R.dimen.gender_margin));

                commentViewHolder.opsButton.setImageResource(R.drawable.delete_comment_item_btn);

                // Only a button left collapsed by the post-row branch needs restoring. A button
                // that is already visible keeps its params, which avoids a layout pass on every
                // bind.
                if(commentViewHolder.opsButton.getVisibility() == View.INVISIBLE)
                {
                    commentViewHolder.opsButton.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                            commentViewHolder.opsButton.getLayoutParams();
                    // Width and height both become comment_ops_btn_size and the right margin
                    // returns to zero, undoing the collapse exactly.
                    params.height = params.width = context.getResources().getDimensionPixelSize(
                            R.dimen.comment_ops_btn_size);
                    params.rightMargin = 0;
                    commentViewHolder.opsButton.setLayoutParams(params);
                }

                //bind listener
                commentViewHolder.opsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(itemActionListener != null)
                        {
                            itemActionListener.onItemAction(position, v, ItemActionType.DELETE_COMMENT_TYPE);
                        }
                    }
                });

                // The delete button checks for a listener at click time. The row click, by
                // contrast, is attached only if a listener exists at bind time.
                if(itemActionListener != null)
                {
                    viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            itemActionListener.onItemAction(position, viewHolder.itemView, ItemActionType.CLICK_ITEM_TYPE);
                        }
                    });
                }
            }

        }
    }

    /**
     * Converts a dimension resource to whole pixels, used here for the gender icon padding.
     */
    private int getPixelSize(int dimenId)
    {
        return context.getResources().getDimensionPixelSize(dimenId);
    }
}
