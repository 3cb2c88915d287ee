/*
 * Shows a list of items as images, each loaded through the Universal Image Loader from the item's
 * toString(). setImgs picks a layout mode from the item count and adds one ImageView per item,
 * reusing ImageViews that the hierarchy listener collected when earlier children were removed.
 * onMeasure then sizes the children and the height for that mode, and onLayout places them left to
 * right with wrapping rows; all widths derive from maxWidth.
 */
package com.jalvebex.chushou.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvebex.chushou.lu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * 带空格显示图片的墙
 */
public class CsSpacePictureWall<T> extends ViewGroup implements ViewGroup.OnHierarchyChangeListener
{
	/**
	 * 一行列数
	 * 缺省值：3
	 */
	private int columns = 0;
	/**
	 * 单张图片最大边长占宽度的比例
	 * 缺省值：0.65
	 */
	private float ratio = 0;
	/**
	 * 图片间隔
	 * 缺省值：5
	 */
	private int spacing = 0;
	/**
	 * ImageWall最大宽度
	 */
	private int maxWidth;
	private LayoutMode layoutMode = LayoutMode.FLOW;
	public List<T> images;

	/**
	 * ImageViews removed from this group, waiting to be reused by setImgs.
	 */
	private LinkedList<ImageView> recycledViews = null;
	/**
	 * Static, so it is shared by every wall; each constructor and setDefaultLoading replace it for
	 * all instances.
	 */
	private static DisplayImageOptions displayOptions = null;

	public CsSpacePictureWall(Context context)
	{
		super(context);
		initAttributes(null, 0);
	}

	public CsSpacePictureWall(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(attrs, 0);
	}

	public CsSpacePictureWall(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(attrs, defStyle);
	}

	private void initAttributes(AttributeSet attrs, int defStyle)
	{
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CsSpacePictureWall, defStyle, 0);

		// Attributes are read by position in the styleable; spacing defaults to 5 pixels and the
		// loading image to resource 0.
		columns = a.getInteger(0, 3);
		ratio = a.getFloat(1, 0.65f);
		spacing = a.getDimensionPixelSize(2, 5);
		int loadingRes = a.getResourceId(3, 0);
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(loadingRes).cacheOnDisk(true).cacheInMemory(false).considerExifParams(true).build();

		a.recycle();

		recycledViews = new LinkedList<>();

		setOnHierarchyChangeListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int nCount = getChildCount();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Only the first exact width is kept; later width changes leave maxWidth as it was.
		if(widthMode == MeasureSpec.EXACTLY && maxWidth == 0)
		{
			maxWidth = width;
		}
		if(nCount == 0 || layoutMode == LayoutMode.EMPTY)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
		else if(layoutMode == LayoutMode.SINGLE)
		{
			View child = getChildAt(0);
			// With maxWidth 1000 and ratio 0.65, maxSize is 650 and the child may be at most 650
			// on either side.
			int maxSize = (int)(maxWidth * ratio);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST);
			child.measure(widthMeasureSpec, heightMeasureSpec);
			int measuredWidth = child.getMeasuredWidth();
			int measuredHeight = child.getMeasuredHeight();
			int max = Math.max(measuredWidth, measuredHeight);
			// A smaller image is scaled up keeping its aspect ratio: 300x200 gives r 1.5, then
			// 650x433, and the child is measured again exactly at that size.
			if(max < maxSize)
			{
				float r = (float)measuredWidth / measuredHeight;
				if(max == measuredWidth)
				{
					measuredWidth = maxSize;
					measuredHeight = (int)(measuredWidth / r);
				}
				else
				{
					measuredHeight = maxSize;
					measuredWidth = (int)(measuredHeight * r);
				}
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
				child.measure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if(layoutMode == LayoutMode.FLOW || layoutMode == LayoutMode.SQUARE)
		{
			int rows = 0;
			// SQUARE is only chosen for perfect-square counts, so the root is exact; FLOW rounds
			// up, e.g. 5 items in 3 columns give 2 rows.
			if(layoutMode == LayoutMode.SQUARE) rows = (int)Math.sqrt(nCount);
			else
			{
				if(nCount % columns == 0) rows = nCount / columns;
				else rows = nCount / columns + 1;
			}
			int spacingWidth = spacing * (columns - 1);
			int spacingHeight = spacing * (rows - 1);
			// Cells are squares sized by columns in both modes: maxWidth 1000, spacing 5 and 3
			// columns give blockWidth 330, and 2 rows give height 665. GONE children still count
			// toward rows.
			int blockWidth = (maxWidth - spacingWidth) / columns;
			int childSpec = MeasureSpec.makeMeasureSpec(blockWidth, MeasureSpec.EXACTLY);
			for(int i = 0; i < nCount; ++i)
			{
				View child = getChildAt(i);
				if(child.getVisibility() != GONE)
				{
					child.measure(childSpec, childSpec);
				}
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(rows * blockWidth + spacingHeight, MeasureSpec.EXACTLY);
		}
		// The base measure takes the size from an exact or at-most spec, so in SINGLE mode the
		// wall matches the upscaled child, or is maxSize on each side otherwise.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int nCount = getChildCount();
		int left = getPaddingStart();
		int top = getPaddingTop();
		if(nCount == 0 || layoutMode == LayoutMode.EMPTY)
		{
			return;
		}
		else if(layoutMode == LayoutMode.SINGLE)
		{
			View child = getChildAt(0);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			child.layout(left, top, left + w, top + h);
		}
		else if(layoutMode == LayoutMode.FLOW || layoutMode == LayoutMode.SQUARE)
		{
			int length = columns;
			if(layoutMode == LayoutMode.SQUARE) length = (int)Math.sqrt(nCount);
			int x = left;
			int y = top;
			for(int i = 0; i < nCount; i++)
			{
				View child = getChildAt(i);
				if(child.getVisibility() != GONE)
				{
					child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
					x = x + child.getMeasuredWidth() + spacing;
				}
				// Rows break by child index every length children, GONE ones included, and y
				// advances by the height of the child at the break.
				if(i % length + 1 == length)
				{
					x = left;
					y = y + child.getMeasuredHeight() + spacing;
				}
			}
		}
	}

	@Override
	public void onChildViewAdded(View parent, View child)
	{
	}

	@Override
	public void onChildViewRemoved(View parent, View child)
	{
		// removeAllViews in setImgs also reaches here, so the previous images are back in the pool
		// before new ones are bound.
		if(child instanceof ImageView)
			recycledViews.add((ImageView)child);
	}

	public void setImgs(List<T> data)
	{
		removeAllViews();
		images = data;

		int count;
		if(null == data) count = 0;
		else count = data.size();

		ImageView.ScaleType imgScaleType = ImageView.ScaleType.CENTER_CROP;
		if(count == 0)
			layoutMode = LayoutMode.EMPTY;
		else if(count == 1)
		{
			layoutMode = LayoutMode.SINGLE;
			imgScaleType = ImageView.ScaleType.FIT_START;
		}
		else if(Math.sqrt(count) % 1 != 0)
			layoutMode = LayoutMode.FLOW;
		else
			layoutMode = LayoutMode.SQUARE;
		ImageView imageView;
		for(int i = 0; i < count; i++)
		{
			imageView = null;
			if(!recycledViews.isEmpty())
			{
				// A reused view keeps any click listener set on it earlier.
				imageView = recycledViews.pop();
			}
			if(imageView == null)
			{
				imageView = new ImageView(getContext());
			}
			ImageTag tag = new ImageTag();
			tag.item = data.get(i);
			tag.items = data;
			bindImage(imageView, tag, imgScaleType);
		}
	}

	private void bindImage(ImageView imageView, ImageTag tag, ImageView.ScaleType scaleType)
	{
		if(imageView != null && tag != null)
		{
			imageView.setScaleType(scaleType);
			imageView.setTag(tag);
			addView(imageView);
			String url = tag.toText();
			ImageLoader.getInstance().displayImage(url, imageView, displayOptions);
		}
	}

	/**
	 * Applies only to the children present now, so it has to follow setImgs; views added later
	 * don't get it.
	 */
	public void setOnImageClickListener(OnClickListener listener)
	{
		int nCount = getChildCount();
		for(int i = 0; i < nCount; i++)
		{
			View child = getChildAt(i);
			child.setOnClickListener(listener);
		}
	}

	public void setDefaultLoading(int res)
	{
		// Non-positive ids are ignored; a new option set replaces the shared one for every wall
		// and for later loads.
		if(res > 0)
			displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(res).cacheOnDisk(true).cacheInMemory(false).considerExifParams(true).build();
	}

	private enum LayoutMode
	{
		EMPTY, SINGLE, FLOW, SQUARE
	}

	public class ImageTag
	{
		public T item;
		public List<T> items;

		public String toText()
		{
			if(item != null)
			{
				return item.toString();
			}
			return null;
		}
	}
}
