/*
 * Base RecyclerView adapter that appends one footer row after a subclass's data while more data is
 * known to exist. Subclasses report their data row count and create their own holders.
 * getItemCount adds the footer, getItemViewType marks the last position with type 0x111, and
 * onCreateViewHolder sends that type to the footer factory and every other type to
 * createItemViewHolder. The footer appears only when knownTotal is not -1 and totalCount exceeds
 * the data count. LoadMoreViewHolder switches the footer between a loading state and a retry
 * state.
 */
package com.jalvebex.chushou.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.Logger;

/**
 * Extend this adapter you may implements the createItemViewHolder and getDataCount
 */
public abstract class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with subclasses, which check it for null before reporting row and button actions.
     */
    protected ItemActionListener itemActionListener = null;

    /**
     * Here it only acts as a switch: -1 turns the footer off, and any other value allows it. The
     * comparison against the data count uses totalCount.
     */
    protected int knownTotal = -1;

    private View footerView = null;

    protected Context context = null;

    protected View.OnClickListener retryListener = null;

    /**
     * Starts at 0, so until setTotalCount is called the data count is never below it and no footer
     * appears.
     */
    private int totalCount = 0;

    /**
     * Becomes true when getItemViewType types the footer position, and isLoadingMore reports it.
     */
    protected boolean loadingMore = false;

    public LoadMoreAdapter(Context pContext) {
        this.context = pContext;
    }

    @Override
    public int getItemViewType(int pPosition) {
        int pType;
        // the last position is the load more footer while more data remains
        if ((pPosition == (getItemCount() - 1)) && (knownTotal != -1) && getDataCount() < getTotalCount()) {
            Logger.debug("LoadMoreAdapter", " load more comming load more type ");
            loadingMore = true;
            pType = 0x111;
        } else {
            pType = super.getItemViewType(pPosition);
        }

        return pType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup pViewGroup, int pType) {
        RecyclerView.ViewHolder pHolder = null;
        // Subclass view types must differ from 0x111, or their rows would get footer holders.
        if (pType == 0x111) {
            Logger.debug("LoadMoreAdapter", " load more comming ");
            pHolder = createLoadMoreViewHolder(pViewGroup);
        } else {
            pHolder = createItemViewHolder(pViewGroup, pType);
        }

        return pHolder;
    }

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup pViewGroup, int pType);

    @Override
    public int getItemCount() {
        // One extra row is added unless the footer is switched off or the data already reaches
        // totalCount. For example, 25 rows against a total of 25 give exactly 25 items.
        return ((((knownTotal == -1) || getDataCount() >= getTotalCount()) ? 0 : 1) + getDataCount());
    }

    public RecyclerView.ViewHolder createLoadMoreViewHolder(ViewGroup pViewGroup) {
        if (footerView != null) {
        }

        // Subclasses may override this to supply their own footer. By default it inflates
        // loading_more_layout.
        return createLoadingMoreViewHolder(pViewGroup);
    }

    /**
     * must implemented by subclass
     */
    public abstract int getDataCount();

    /**
     * set the load more value; -1 disables the load more footer
     */
    public void setKnownTotal(int pTotal) {
        this.knownTotal = pTotal;
    }

    public View getFooterView() {
        return footerView;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * set total count
     */
    public void setTotalCount(int count) {
        totalCount = count;
    }

    /**
     * get total count
     */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * set item action listener
     */
    public void setItemActionListener(ItemActionListener listener)
    {
        itemActionListener = listener;
    }

    public void setRetryListener(View.OnClickListener listener)
    {
        retryListener = listener;
    }

    public class LoadMoreViewHolder extends RecyclerView.ViewHolder {

        public View loadingLayout = null;

        public View retryLayout = null;

        public Button retryButton = null;


        public LoadMoreViewHolder(View pView) {
            super(pView);

            loadingLayout = pView.findViewById(R.id.loading_layout);
            retryLayout = pView.findViewById(R.id.re_try_layout);
            retryButton = (Button) pView.findViewById(R.id.re_try_btn);

            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The retryListener field is read at click time, so a listener set after the
                    // footer was created still receives taps.
                    if(retryListener != null)
                    {
                        retryListener.onClick(v);
                    }
                }
            });
        }

        public void showRetryLayout()
        {
            // Each view changes only when it is in the opposite state. A view that is INVISIBLE,
            // rather than GONE or VISIBLE, is left as it is.
            if(loadingLayout.getVisibility() == View.VISIBLE)
            {
                loadingLayout.setVisibility(View.GONE);
            }
            if(retryLayout.getVisibility() == View.GONE)
            {
                retryLayout.setVisibility(View.VISIBLE);
            }
        }

        public void showLoadingLayout()
        {
            if(retryLayout.getVisibility() == View.VISIBLE)
            {
                retryLayout.setVisibility(View.GONE);
            }
            if(loadingLayout.getVisibility() == View.GONE)
            {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    protected RecyclerView.ViewHolder createLoadingMoreViewHolder(ViewGroup pViewGroup)
    {
        return new LoadMoreViewHolder(LayoutInflater.from(context).inflate(
                R.layout.loading_more_layout, pViewGroup, false));
    }


    /**
     * Builds reply_str, then userName and a space, then commentText, coloring only the name and
     * its trailing space. For example, if reply_str were 2 characters long, "Amy" would color
     * indices 2 to 6. SPAN_INCLUSIVE_EXCLUSIVE keeps the appended comment text out of the span.
     */
    protected SpannableStringBuilder buildReplySpannable(final String userName, final String
            commentText)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder("");

        String replyStr = context.getResources().getString(R.string.reply_str);
        builder.append(replyStr);

        builder.append(userName + " ");

        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                R.color.nick_name_color)), replyStr.length(), builder.length(),
                Spannable
                        .SPAN_INCLUSIVE_EXCLUSIVE);

        builder.append(commentText);

        return builder;
    }



}
