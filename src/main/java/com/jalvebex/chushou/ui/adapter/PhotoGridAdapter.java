/*
 * Shows chosen photos in a fixed grid, followed by an add-picture cell while there are fewer than
 * maxCount photos. getItemCount decides whether that cell exists and records its position in
 * addPosition, which getItemViewType then reads, so the count must be computed before view types
 * are asked for. The nested SpanLayoutManager measures square cells from the grid width and stores
 * the size in itemWidth, which createPhotoViewHolder uses for new cells. Clicks go to the two
 * listeners given to the constructor, and photo cells carry their position as the view tag.
 */
package com.jalvebex.chushou.ui.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvebex.chushou.lu.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.photoselector.c.c;

import java.util.List;

public class PhotoGridAdapter extends RecyclerView.Adapter
{
	/**
	 * View types: the add cell versus a photo cell.
	 */
	private final int itemTypeAdd = 1;
	private final int itemTypePhoto = 2;
	private List<c> photos;
	/**
	 * Upper limit on photos; at or above it the add cell disappears.
	 */
	private int maxCount = 9;
	/**
	 * -1 means there is no add cell.
	 */
	private int addPosition = -1;
	private View.OnClickListener addClickListener = null;
	private View.OnClickListener photoClickListener = null;
	private int itemWidth = 0;

	/**
	 * Only the two-listener constructor is public.
	 */
	private PhotoGridAdapter()
	{
	}

	public PhotoGridAdapter(View.OnClickListener addListener, View.OnClickListener photoListener)
	{
		addClickListener = addListener;
		photoClickListener = photoListener;
	}

	public void setMaxCount(int maxCount)
	{
		this.maxCount = maxCount;
	}


	public void setPhotos(List<c> photos)
	{
		notifyDataSetChanged();
		this.photos = photos;
	}

	// below the limit, one extra trailing slot holds the "add picture" button
	@Override
	public int getItemCount()
	{
		// With maxCount 9 and 4 photos this returns 5 and sets addPosition to 4; with 9 photos it
		// returns 9 and sets addPosition to -1.
		int size = photos == null ? 0 : photos.size();
		if (size < maxCount)
		{
			addPosition = size;
			return size + 1;
		}
		else
		{
			addPosition = -1;
		}
		return size;
	}

	@Override
	public int getItemViewType(int position)
	{
		return position == addPosition ? itemTypeAdd : itemTypePhoto;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createPhotoViewHolder(parent, viewType);
	}

	public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType)
	{
		ImageView itemView = new ImageView(parent.getContext());
		itemView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		itemView.setBackground(null);
		// Cells made before the layout manager's first measure get width 0, since itemWidth starts
		// at 0.
		itemView.setLayoutParams(new GridLayoutManager.LayoutParams(itemWidth, itemWidth));
		PhotoViewHolder holder = new PhotoViewHolder(itemView);
		// The view type is stored on the holder because binding needs it to skip add cells.
		holder.viewType = viewType;
		// The add cell's image and listener are set once here, since binding leaves it untouched.
		if (viewType == itemTypeAdd)
		{
			itemView.setImageResource(R.drawable.edit_dynamic_add_pic_bg);
			itemView.setOnClickListener(addClickListener);
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindPhotoViewHolder((PhotoViewHolder)holder, position);
	}

	public void bindPhotoViewHolder(PhotoViewHolder holder, int position)
	{
		if (holder.viewType == itemTypePhoto)
		{
			ImageView imageView = (ImageView)holder.itemView;
			// The position tag lets the one shared photo listener tell which photo was tapped.
			imageView.setTag(position);
			c photo = photos.get(position);
			ImageLoader.getInstance().displayImage(toFileUri(photo.a()), imageView);
			imageView.setOnClickListener(photoClickListener);
		}
	}

	private String toFileUri(String url)
	{
		// Prefixes the string with the file scheme so ImageLoader reads it as a local file.
		return "file://" + url;
	}


	static class PhotoViewHolder extends RecyclerView.ViewHolder
	{
		private int viewType;

		public PhotoViewHolder(View itemView)
		{
			super(itemView);
		}
	}

	/**
	 * Non-static, so onMeasure can write the adapter's itemWidth.
	 */
	public class SpanLayoutManager extends GridLayoutManager
	{

		public SpanLayoutManager(Context context, int spanCount)
		{
			super(context, spanCount);
		}

		// square cells sized from the width; the height fits all rows exactly
		@Override
		public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec)
		{
			int width = View.MeasureSpec.getSize(widthSpec);
			int spanCount = getSpanCount();
			int total = state.getItemCount();
			int rowCount = total / spanCount;
			if (total % spanCount != 0)
			{
				rowCount++;
			}
			// For example, a width of 1080 with 4 spans and 6 items gives 2 rows of 270 px cells
			// and a height of 540.
			int itemSize = width / spanCount;
			itemWidth = itemSize;
			heightSpec = View.MeasureSpec.makeMeasureSpec(itemSize * rowCount, View.MeasureSpec.EXACTLY);
			super.onMeasure(recycler, state, widthSpec, heightSpec);
		}

		@Override
		public boolean canScrollVertically()
		{
			// Vertical scrolling is off because the measured height already fits every row.
			return false;
		}
	}
}
