/*
 * Shows a feed of posts in a RecyclerView: rows of feed type 0 show a video thumbnail, rows of
 * type 1 show text with a picture wall, and each row is followed by up to three replies. The feed
 * type doubles as the view type, so createItemViewHolder sets up the media layout once per holder
 * and bindItemViewHolder fills text, media, replies and click handlers per position. Delete
 * requests and picture taps are posted as events on the main bus rather than handled here. Row
 * taps open a screen with startActivityForResult, which requires the constructor's Context to be
 * an Activity.
 */
package com.jalvebex.chushou.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvebex.chushou.event.BusProvider;
import com.jalvebex.chushou.event.vo.ClickAttachEvent;
import com.jalvebex.chushou.event.vo.DeleteDynamicEvent;
import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.model.FeedAttachment;
import com.jalvebex.chushou.model.Comment;
import com.jalvebex.chushou.model.FeedInfo;
import com.jalvebex.chushou.ui.TextDynDetailActivity;
import com.jalvebex.chushou.ui.VideoPlayer;
import com.jalvebex.chushou.util.CommonUtils;
import com.jalvebex.chushou.view.CsSpacePictureWall;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DynamicAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
	/**
	 * Used for strings, resources and launching screens; the click handlers cast it to Activity.
	 */
	private Context context2 = null;
	private List<FeedInfo> dynamics = null;
	/**
	 * Loaded once in the constructor and reused for every row's see-more label.
	 */
	private final String seeMoreText;

	public DynamicAdapter(Context context)
	{
		context2 = context;
		seeMoreText = context.getString(R.string.str_see_more_text_temple);
	}

	/**
	 * Keeps the caller's list itself rather than copying it, and sends no change notification.
	 */
	public void setDynamics(List<FeedInfo> dynamics)
	{
		this.dynamics = dynamics;
	}

	@Override
	public int getItemCount()
	{
		// A null list counts as empty, but getItemViewType and binding assume it is set once any
		// items are reported.
		return dynamics == null ? 0 : dynamics.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		// Because the feed type is the view type, holders are only recycled between rows of the
		// same kind, so the visibility chosen in createItemViewHolder stays valid.
		return dynamics.get(position).feedType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createItemViewHolder(parent, viewType);
	}

	public DynamicViewHolder createItemViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.csspace_home_infos_item, parent, false);
		DynamicViewHolder holder = new DynamicViewHolder(view);
		// Type 0 gets the video thumbnail with its resume icon; every other type gets the picture
		// wall instead.
		if (viewType == 0)
		{
			holder.picWall.setVisibility(View.GONE);
			holder.thumbnailView.setVisibility(View.VISIBLE);
			holder.resumeView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.picWall.setVisibility(View.VISIBLE);
			holder.thumbnailView.setVisibility(View.GONE);
			holder.resumeView.setVisibility(View.GONE);
		}
		// Bold is applied once at creation rather than on every bind, since it never differs per
		// row.
		holder.timeText.getPaint().setFakeBoldText(true);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindItemViewHolder((DynamicViewHolder)holder, position);
	}

	public void bindItemViewHolder(final DynamicViewHolder dynamicViewHolder, int position)
	{
		final FeedInfo feed = dynamics.get(position);
		// Types other than 0 and 1 skip media and content binding and only get replies, time and
		// buttons below.
		if (feed.feedType == 0)
		{
			dynamicViewHolder.picContainer.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(feed.video.screenshot, dynamicViewHolder.thumbnailView);
			if(TextUtils.isEmpty(feed.video.desc))
			{
				// Writes back into the model so the format string never receives null as the
				// description.
				feed.video.desc = "";
			}
			dynamicViewHolder.contentText.setText(context2.getString(R.string.publish_video_status_tip, feed.video.name, feed.video.desc));
		}
		else if (feed.feedType == 1)
		{
			// Hides the whole picture area when there are no attachments, so an empty wall takes
			// no space.
			if (feed.subItems == null || feed.subItems.size() == 0)
			{
				dynamicViewHolder.picContainer.setVisibility(View.GONE);
			}
			else
			{
				dynamicViewHolder.picContainer.setVisibility(View.VISIBLE);
			}
			dynamicViewHolder.picWall.setImgs(feed.subItems);
			// The adapter itself is the image click listener; see onClick.
			dynamicViewHolder.picWall.setOnImageClickListener(this);
			// Empty content hides the text view instead of blanking it, so a picture-only post
			// leaves no gap.
			if (!TextUtils.isEmpty(feed.content))
			{
				dynamicViewHolder.contentText.setVisibility(View.VISIBLE);
				dynamicViewHolder.contentText.setText(feed.content);
			}
			else
			{
				dynamicViewHolder.contentText.setVisibility(View.GONE);
			}
		}
		bindReplies(dynamicViewHolder, feed);
		dynamicViewHolder.timeText.setText(CommonUtils.formatTimeAgoWithDate(feed.createdTime));
		// The listener reads the feed back from the tag and posts it in a DeleteDynamicEvent; the
		// adapter itself removes nothing here.
		dynamicViewHolder.arrowButton.setTag(feed);
		dynamicViewHolder.arrowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BusProvider.getInstance().getMainBus().post(new DeleteDynamicEvent((FeedInfo)v.getTag()));
			}
		});
		// feed.replyCount is the total reply count. For example, with 3 loaded replies and
		// replyCount 10, the button shows 7 in place of "#". It appears only when all three reply
		// slots are filled.
		final int replyCount = feed.comments == null ? 0 : feed.comments.size();
		if (replyCount >= 3 && feed.replyCount > replyCount)
		{
			dynamicViewHolder.seeMoreButton.setVisibility(View.VISIBLE);
			int moreCount = feed.replyCount - replyCount;
			dynamicViewHolder.seeMoreButton.setText(seeMoreText.replace("#", String.valueOf(moreCount)));
			dynamicViewHolder.seeMoreButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The see-more button reuses the row's own click handler, so it opens the same
					// screen as tapping the row.
					dynamicViewHolder.itemView.performClick();
				}
			});
		}
		else
		{
			dynamicViewHolder.seeMoreButton.setVisibility(View.GONE);
			// Clearing the listener matters because recycled holders would otherwise keep the
			// previous row's handler.
			dynamicViewHolder.seeMoreButton.setOnClickListener(null);
		}
		// A new listener is made on each bind, capturing this position's feed.
		dynamicViewHolder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (feed.feedType == 1)
				{
					// Text posts open TextDynDetailActivity with request code 22, passing feedId
					// under "timeLineId".
					Intent intent = new Intent(context2, TextDynDetailActivity.class);
					intent.putExtra("timeLineId", feed.feedId);
					((Activity)context2).startActivityForResult(intent, 22, null);
				}
				else
				{
					if (feed.feedType == 0)
					{
						// A negative video state means the video is gone, so only a toast is shown
						// and no player starts.
						if (feed.video.state < 0)
						{
							CommonUtils.showToast(context2.getString(R.string.video_deleted));
						}
						else
						{
							// Playable videos open VideoPlayer with a VIEW intent whose URI is
							// built from the video id, using request code 33.
							final Intent intent = new Intent(context2, VideoPlayer.class);
							intent.setData(CommonUtils.buildPlayUri(String.valueOf(feed.video.videoId), "2,1"));
							intent.setAction("android.intent.action.VIEW");
							((Activity)context2).startActivityForResult(intent, 33, null);
						}
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v)
	{
		// Called for picture wall taps; the tapped view's tag must be a
		// CsSpacePictureWall.ImageTag, which is forwarded in a ClickAttachEvent.
		CsSpacePictureWall.ImageTag tag = (CsSpacePictureWall.ImageTag)v.getTag();
		BusProvider.getInstance().getMainBus().post(new ClickAttachEvent(tag));
	}

	/**
	 * Returns the index the feed had before removal, or -1 when feed is null or not in the list;
	 * only the first equal entry is removed and no notification is sent.
	 */
	public int removeDynamic(FeedInfo feed){
		int result = -1;
		if(feed != null){
			result = dynamics.indexOf(feed);
			dynamics.remove(feed);
		}
		return result;
	}

	private void bindReplies(DynamicViewHolder holder, FeedInfo feed)
	{
		List<Comment> comments = feed.comments;
		int size = comments == null ? 0 : comments.size();
		// Always visits all three reply slots: filled slots get data and any leftover slot is
		// hidden, so a recycled row never shows another feed's replies. Replies beyond the third
		// are ignored.
		for (int i = 0; i < 3; i++)
		{
			if (i < size)
			{
				Comment reply = comments.get(i);
				DynamicViewHolder.CommentItemHolder itemHolder = holder.getCommentHolder(i);
				itemHolder.topText.setText(reply.author.nickname);
				itemHolder.timeText.setText(CommonUtils.formatTimeAgoWithDate(reply.createdTime));
				// A positive parentId marks a reply to another reply, shown with the replied-to
				// nickname as a colored prefix.
				if (reply.parentId > 0)
				{
					itemHolder.bottomText.setText(buildReplySpannable(reply.replyTo.nickname, reply.text));
				}
				else
				{
					itemHolder.bottomText.setText(reply.text);
				}
				String avatarUrl = reply.author.avatar;
				// Empty or missing avatar URLs fall back to the default icon so a recycled view
				// doesn't keep an older image.
				if (TextUtils.isEmpty(avatarUrl))
				{
					itemHolder.avatar.setImageResource(R.drawable.default_user_icon);
				}
				else
				{
					ImageLoader.getInstance().displayImage(avatarUrl, itemHolder.avatar);
				}

				// no divider under the last reply when every reply is shown
				if (feed.replyCount <= size && i == size - 1)
				{
					itemHolder.dividerLine.setVisibility(View.INVISIBLE);
				}
				else
				{
					itemHolder.dividerLine.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				holder.hideCommentItem(i);
			}
		}
	}

	/**
	 * Builds reply_str + name + space + reply and colors only the name and its space. For example,
	 * with a prefix of length 3, name "Bob" and reply "hi", the span covers indices 3 to 7; its
	 * exclusive end keeps the appended "hi" uncolored.
	 */
	protected SpannableStringBuilder buildReplySpannable(String name, String reply)
	{
		SpannableStringBuilder builder = new SpannableStringBuilder("");
		String replyTo = context2.getResources().getString(R.string.reply_str);
		builder.append(replyTo);
		builder.append(name + " ");
		builder.setSpan(new ForegroundColorSpan(context2.getResources().getColor(R.color.nick_name_color)), replyTo.length(), builder.length(),
		                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		builder.append(reply);
		return builder;
	}


	/**
	 * Holds one row's views; the three reply rows start as ViewStubs and are inflated only when a
	 * feed first fills that slot.
	 */
	public static class DynamicViewHolder extends RecyclerView.ViewHolder
	{
		TextView timeText;
		ImageButton arrowButton;
		TextView contentText;
		ImageView thumbnailView;
		ImageView resumeView;
		CsSpacePictureWall<FeedAttachment> picWall;
		View picContainer;
		Button seeMoreButton;
		SparseArray<CommentItemHolder> commentHolders;
		SparseArray<ViewStub> commentStubs;

		DynamicViewHolder(View itemView)
		{
			super(itemView);
			timeText = (TextView)itemView.findViewById(R.id.tv_info_time);
			arrowButton = (ImageButton)itemView.findViewById(R.id.btn_arrow);
			contentText = (TextView)itemView.findViewById(R.id.tv_info_content);
			thumbnailView = (ImageView)itemView.findViewById(R.id.img_video_thumbnails);
			resumeView = (ImageView)itemView.findViewById(R.id.img_resume);
			picContainer = itemView.findViewById(R.id.rl_pic);
			picWall = (CsSpacePictureWall<FeedAttachment>)itemView.findViewById(R.id.picWall);
			seeMoreButton = (Button)itemView.findViewById(R.id.btn_see_more);
			// Stubs are keyed by slot 0 to 2; a stub is dropped once inflated, since a ViewStub
			// can be inflated only once.
			commentStubs = new SparseArray<>(3);
			commentStubs.append(0, (ViewStub)itemView.findViewById(R.id.vs_comment_1));
			commentStubs.append(1, (ViewStub)itemView.findViewById(R.id.vs_comment_2));
			commentStubs.append(2, (ViewStub)itemView.findViewById(R.id.vs_comment_3));
			commentHolders = new SparseArray<>(3);
		}

		/**
		 * Returns the reply holder for slot 0, 1 or 2, inflating its stub on first use and
		 * otherwise making the existing row visible again after hideCommentItem hid it.
		 */
		public CommentItemHolder getCommentHolder(int position)
		{
			CommentItemHolder holder = commentHolders.get(position);
			ViewStub stub = commentStubs.get(position);
			if (holder == null && stub != null)
			{
				holder = new CommentItemHolder(stub.inflate());
				commentHolders.append(position, holder);
				commentStubs.remove(position);
			}
			else
			{
				holder.root.setVisibility(View.VISIBLE);
			}
			return holder;
		}

		public void hideCommentItem(int position)
		{
			CommentItemHolder holder = commentHolders.get(position);
			// A slot never inflated is still an uninflated stub, which takes no space, so there is
			// nothing to hide.
			if (holder != null)
			{
				holder.root.setVisibility(View.GONE);
			}
		}

		/**
		 * Inner class tied to one DynamicViewHolder, wrapping one inflated reply row.
		 */
		class CommentItemHolder
		{
			private View root;
			private ImageView avatar;
			private TextView topText;
			private TextView timeText;
			private TextView bottomText;
			private View dividerLine;

			CommentItemHolder(View root)
			{
				this.root = root;
				avatar = (ImageView)root.findViewById(R.id.iv_thumb);
				topText = (TextView)root.findViewById(R.id.tv_top);
				timeText = (TextView)root.findViewById(R.id.tv_time);
				bottomText = (TextView)root.findViewById(R.id.tv_bottom);
				dividerLine = root.findViewById(R.id.diver_line);
			}
		}
	}
}
