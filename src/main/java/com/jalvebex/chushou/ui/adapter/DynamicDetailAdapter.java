/*
 * Shows a feed entry's details as a header row followed by its comment list, plus the inherited
 * load-more footer. getItemViewType tags position 0 as the header (34) and later data positions as
 * comments (51), and LoadMoreAdapter routes creation to createItemViewHolder, which inflates the
 * matching layout. onBindViewHolder fills each row and maps an adapter position to a list index by
 * subtracting one for the header. Whether a header is counted depends on detail, which setDetail
 * can replace. Taps and delete presses go to the inherited itemActionListener with the comment
 * index, while picture taps are posted on the event bus.
 */
package com.jalvebex.chushou.ui.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvebex.chushou.event.EventBus;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.Comment;
import com.jalvebex.chushou.model.FeedInfo;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.util.Logger;
import com.jalvebex.chushou.view.CsSpacePictureWall;
import com.jalvebex.chushou.view.DecorationBuilder;
import com.jalvebex.chushou.view.RefreshCallbacks;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class DynamicDetailAdapter extends LoadMoreAdapter implements RefreshCallbacks.DividerProvider,
        DecorationBuilder.CommentActionListener
{
    /**
     * if set the detail we will show it in a special header view
     */
    private FeedInfo detail = null;

    /**
     * comment list
     */
    private ArrayList<Comment> dynamicItems = null;

    /**
     * A null newDetail starts the adapter without a counted header. The items list is held by
     * reference and must not be null, because size() is called on it directly.
     */
    public DynamicDetailAdapter(Context context, ArrayList<Comment> items, FeedInfo newDetail)
    {
        super(context);
        dynamicItems = items;
        detail = newDetail;
    }

    /**
     * Does not notify the adapter, so the caller must refresh the list before the header and the
     * row count change on screen.
     */
    public void setDetail(FeedInfo detail)
    {
        this.detail = detail;
    }

    /**
     * The header divider uses the right-side dimension for its left inset as well, so it is
     * symmetric, while comment dividers start at the left indent.
     */
    @Override
    public int getLeftMargin(int position, RecyclerView parent)
    {
        //first view is header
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
        // Built fresh on each call. The header gets the title divider height and comments get the
        // regular height.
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
    public int getItemViewType(int position)
    {
        //For this Adapter first item is header (34), the following are comment items (51)
        if(position == 0)
        {
            return 34;
        }else if(position < getDataCount()){
            return 51;
        }
        // Positions from getDataCount onward fall through to the base class, which returns 0x111
        // for the footer.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder createLoadMoreViewHolder(ViewGroup parent)
    {
        return new LoadMoreViewHolder(LayoutInflater.from(context).inflate(knownTotal,
                parent, false));
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        // 34 matches the header type from getItemViewType. Any other type, 51 or the base default,
        // gets a comment holder.
        if(viewType == 34)
        { //return header holder
            return new DynamicHeaderViewHolder(LayoutInflater.from(context).inflate(R.layout
                    .text_dynamic_layout, parent, false));
        }
        //return comment holder
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.comment_item,
                parent, false));
    }

    /**
     * For example, 5 comments with detail set give 6 data rows, and without detail they give 5.
     */
    @Override
    public int getDataCount()
    {
        //if detail is null we not show header
        return (detail == null) ? dynamicItems.size() : (dynamicItems.size() + 1);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position)
    {
        Logger.debug("TextDynDetailAdapter", " current view holder == "
                + viewHolder);

        int defaultUserIcon = R.drawable.default_user_icon;
        int manIcon = R.drawable.user_man_small;
        int femaleIcon = R.drawable.user_female_small;

        // Comment rows are bound only when the list is non-empty. Adapter row 1 maps to
        // dynamicItems index 0.
        if(viewHolder instanceof CommentViewHolder && dynamicItems.size() > 0)
        {
            final CommentViewHolder commentViewHolder = (CommentViewHolder) viewHolder;
            final Comment comment = dynamicItems.get(position-1); //-1 for header

            // Cleared before loading so a recycled row never keeps the previous author's avatar or
            // name.
            commentViewHolder.userIcon.setImageResource(defaultUserIcon);
            commentViewHolder.userName.setText("");
            //user info
            if (null != comment.author) {
                ImageLoader.getInstance().displayImage(comment.author.avatar, commentViewHolder.userIcon);
                commentViewHolder.userName.setText(comment.author.nickname);
            }

            //reply ?
            if (comment.parentId > 0) {
                // A parentId above zero selects the reply form, which prefixes the replied-to
                // nickname in color, so replyTo must be set for such comments.
                commentViewHolder.commentContent.setText(buildReplySpannable(comment.replyTo.nickname, comment.text));
            } else {
                commentViewHolder.commentContent.setText(comment.text);
            }

            commentViewHolder.commentTime.setText(CommonUtils.formatTimeAgoWithDate(comment
                    .createdTime));

            int genderIcon = manIcon;
            // Falls back to the male icon unless the author's gender is exactly "female".
            if (comment.author != null && comment.author.gender != null && comment.author.gender.equals("female")) {
                genderIcon = femaleIcon;
            }
            commentViewHolder.userName.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    context.getResources().getDrawable(genderIcon), null);
            commentViewHolder.userName.setCompoundDrawablePadding(
                    context.getResources().getDimensionPixelSize(R.dimen.gender_margin));

            commentViewHolder.opsButton.setImageResource(R.drawable
                    .delete_comment_item_btn);

            commentViewHolder.opsButton.setVisibility(View.VISIBLE);

            //bind listener
            commentViewHolder.opsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Reports position - 1, the index into dynamicItems rather than the adapter
                    // position. For example, the delete button on row 3 reports 2.
                    if (itemActionListener != null) itemActionListener.onItemAction(position - 1, v, ItemActionType
                            .DELETE_COMMENT_TYPE);
                }
            });
            // Attached only when a listener exists at bind time, and it reports the same shifted
            // index as the delete button.
            if(itemActionListener != null)
            {
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemActionListener.onItemAction(position - 1, viewHolder.itemView, ItemActionType.CLICK_ITEM_TYPE);
                    }
                });
            }
        }else if(viewHolder instanceof DynamicHeaderViewHolder && detail != null){
            DynamicHeaderViewHolder headViewHolder = (DynamicHeaderViewHolder) viewHolder;

            headViewHolder.timeText.setText(CommonUtils.formatTimeAgoWithDate(detail.createdTime));
            //picture dynamic: optional text plus picture wall
            if(detail.feedType == 1)
            {
                // Null or empty content hides the text view, so a picture-only entry leaves no
                // blank gap. Visibility is flipped only when it differs, because the holder may
                // carry state from an earlier bind.
                if (detail.content != null && !"".equals(detail.content))
                {
                    if(headViewHolder.contentText.getVisibility() == View.GONE)
                    {
                        headViewHolder.contentText.setVisibility(View.VISIBLE);
                    }
                    headViewHolder.contentText.setText(detail.content);
                }else if(headViewHolder.contentText.getVisibility() == View.VISIBLE){
                    headViewHolder.contentText.setVisibility(View.GONE);
                }

                // The picture wall is updated only when images exist, so with none it keeps what
                // it was given before. subItems must not be null.
                if (detail.subItems.size() > 0)
                {
                    headViewHolder.pictureWall.setImgs(detail.subItems);
                    // Replaced on each bind that has images. The tapped view's tag is cast to
                    // ImageTag and posted as the single payload of event 8 on the default bus.
                    headViewHolder.pictureWall.setOnImageClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CsSpacePictureWall.ImageTag tag = (CsSpacePictureWall.ImageTag)view.getTag();
                            EventBus.getDefaultBus().postSingleEvent(8, new Object[]{tag});
                        }
                    });
                }

            }else{
                //text dynamic
                headViewHolder.contentText.setText(detail.content);

            }
        }

    }

    /**
     * Caches the header row's time text, content text and picture wall from text_dynamic_layout,
     * so binding does no view lookups.
     */
    private class DynamicHeaderViewHolder extends RecyclerView.ViewHolder{

        public TextView timeText = null;

        public TextView contentText = null;

        public CsSpacePictureWall pictureWall = null;

        public DynamicHeaderViewHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.dynamic_time_text);
            contentText = (TextView) itemView.findViewById(R.id.broadcaster_dynamic_text);
            pictureWall = (CsSpacePictureWall) itemView.findViewById(R.id.picWall);
        }
    }
}
