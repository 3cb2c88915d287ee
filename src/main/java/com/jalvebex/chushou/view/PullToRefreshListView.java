/*
 * Extends ListView with a pull-down refresh header and an automatic paging footer. The attribute
 * constructor inflates and measures the header, adds it as a non-selectable list header, and hides
 * it with a negative top padding equal to its height. Touch moves then drive a state machine
 * (DONE, PULL_To_REFRESH, RELEASE_To_REFRESH, REFRESHING), and updateHeaderState redraws the
 * arrow, spinner and text after each change. The refresh listener runs on release past the
 * threshold, and onRefreshComplete returns the header to DONE. An internal scroll listener
 * forwards events to any caller listener and asks the paging listener for more rows when the last
 * row shows, until onLoadMoreComplete is called; a velocity tracker reports vertical flings to a
 * separate listener.
 */
package com.jalvebex.chushou.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;
import com.jalvebex.chushou.util.Logger;

public class PullToRefreshListView extends ListView {
	// 头部布局
	private ViewGroup headView;
	private LayoutInflater inflater;
	private ImageView arrowImageView;
	private MyLoadingImageView progressBar;
	private TextView tipsTextView;
	private RotateAnimation flipUpAnimation, flipDownAnimation;
	/**
	 * Measured size of contentLayout taken before the header is attached; headHeight is both the
	 * hidden offset and the unit for the pull thresholds.
	 */
	private int headHeight, headWidth;
	/**
	 * Holds one of the state constants declared near the bottom of the class; initialised to DONE.
	 */
	private int headState;
	private int touchSlop;

	private OnRefreshListener refreshListener;
	private OnListScrollListener listScrollListener;

	private View extraHeaderView = null; //类型为"1"时头部布局中的扩展视图
	private int extraPaddingTop = 0; //extraHeaderView的顶部padding
	private String pullStyle = null;
	private ViewGroup contentLayout;
	private Integer[] originalPadding = new Integer[4]; //contentLayout的初始padding
	private final Rect tempRect = new Rect();
	private final PointF tempPoint = new PointF();
	private View firstItemView = null;
	/**
	 * Set when the paging listener is called and cleared by onLoadMoreComplete or when the list
	 * drops below 10 rows; it stops the same bottom position from requesting twice.
	 */
	private boolean isLoadingMore = false;
	/**
	 * While true, a LoadingFooterView is kept at the end of the list.
	 */
	private boolean hasMoreItems = false;
	private LoadingFooterView footerView;
	private PullToRefreshListView.OnPagingListener pagingListener;

	// 箭头反转
	private boolean isFlipped;
	/**
	 * Updated on every scroll and on touch down and move; 0 means the header row is the first
	 * visible position.
	 */
	private int firstVisibleItem;
	/**
	 * The caller's scroll listener; setOnScrollListener stores it here so the internal listener
	 * stays installed on the list.
	 */
	AbsListView.OnScrollListener userScrollListener;

	/**
	 * This constructor only installs the scroll listener; no header is inflated here, so headView
	 * and the views inside it stay null.
	 */
	public PullToRefreshListView(Context context) {
		super(context);
		setOnScrollListener(internalScrollListener);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Index 0 of the pulltype styleable selects the header layout and index 1 is kept as
		// pullStyle; an absent or empty type counts as "0".
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.pulltype);
		String type = typedArray.getString(0);
		pullStyle = typedArray.getString(1);
		if (type == null || type.length() == 0) {
			type = "0";
		}
		typedArray.recycle();
		int res;
		if (type.equals("1")) {
			res = R.layout.online_refresh_head_homemain;
		} else {
			res = R.layout.online_refresh_head;
		}
		// Must be set before initHeaderView, which inflates this layout id.
		headLayoutId = res;
		initHeaderView(context, type);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		// Only the internal listener reaches ListView itself; any other listener is kept and
		// called from it, so paging keeps working when a caller sets its own listener.
		if (l == internalScrollListener) {
			super.setOnScrollListener(l);
		} else {
			this.userScrollListener = l;
		}
	}

	private int headLayoutId;

	@SuppressLint("NewApi")
	private void initHeaderView(Context context, String type) {
		isLoadingMore = false;
		hasMoreItems = false;
		setOnScrollListener(internalScrollListener);
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		inflater = LayoutInflater.from(context);
		// Inflated without a parent, so it has no layout params and measureView falls back to
		// match-parent width and wrap-content height.
		headView = (ViewGroup) inflater.inflate(headLayoutId, null);
		if (type != null && type.equals("1")) {
			extraHeaderView = headView.findViewById(R.id.ll_btn);
		}
		contentLayout = headView.findViewById(R.id.text_contentLayout);
		// Saved so that DONE can restore these values after REFRESHING has added extraPaddingTop
		// to the top padding.
		originalPadding[0] = contentLayout.getPaddingLeft();
		originalPadding[1] = contentLayout.getPaddingTop();
		originalPadding[2] = contentLayout.getPaddingRight();
		originalPadding[3] = contentLayout.getPaddingBottom();
		arrowImageView = (ImageView) headView
				.findViewById(R.id.head_arrowImageView);
		progressBar = (MyLoadingImageView) headView
				.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		// Measured by hand because the header is not attached yet and its height is needed now to
		// hide it.
		measureView(headView);
		headHeight = contentLayout.getMeasuredHeight();
		headWidth = contentLayout.getMeasuredWidth();
		// findViewById matches the view itself first, so this is contentLayout's own measured
		// height and equals headHeight; the release threshold and the refreshing padding both rely
		// on this.
		contentHeight = contentLayout.findViewById(R.id.text_contentLayout)
				.getMeasuredHeight();
		// A negative top padding of the full height pushes the header just out of view above the
		// first row.
		headView.setPadding(0, -1 * headHeight, 0, 0);
		headView.invalidate();
		Logger.info("size", "width:" + headWidth + " height:" + headHeight);
		// Added as a header before any adapter is set, so the list wraps any later adapter in a
		// HeaderViewListAdapter and position 0 is always this header.
		addHeaderView(headView, null, false);
		flipUpAnimation = new RotateAnimation(0, -180,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(250);
		// fillAfter keeps the arrow at its end angle after each flip instead of snapping back.
		flipUpAnimation.setFillAfter(true);
		flipDownAnimation = new RotateAnimation(-180, 0,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(200);
		flipDownAnimation.setFillAfter(true);

		headState = DONE;// 初始化状态
		setScrollingCacheEnabled(false);
	}

	private final AbsListView.OnScrollListener internalScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (PullToRefreshListView.this.userScrollListener != null) {
				PullToRefreshListView.this.userScrollListener.onScrollStateChanged(view, scrollState);
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			PullToRefreshListView.this.firstVisibleItem = firstVisibleItem;
			if (PullToRefreshListView.this.userScrollListener != null) {
				PullToRefreshListView.this.userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
			int maxCount = firstVisibleItem + visibleItemCount;
			// totalItemCount includes the header and any footer; below 10, paging is switched off
			// and the footer removed.
			if (totalItemCount < 10) {
				setHasMoreItems(false);
				isLoadingMore = false;
			} else if (!isLoadingMore && hasMoreItems && maxCount == totalItemCount) {
				if (pagingListener != null) {
					isLoadingMore = true;
					pagingListener.onLoadMore();
				}
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Pull handling is active only with a refresh listener; the fling tracking below runs
		// regardless.
		if (refreshListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				firstVisibleItem = PullToRefreshListView.this.getFirstVisiblePosition();
				boolean isAtTop = false;
				// With the extended header layout, a header whose top is above the list edge means
				// the list is not fully at the top, so no pull may start.
				if (extraHeaderView != null && headView.getTop() < 0) {
					isAtTop = false;
				} else {
					isAtTop = true;
				}
				// startY anchors every pull distance until ACTION_UP or ACTION_CANCEL clears
				// isPullStarted.
				if (firstVisibleItem == 0 && !isPullStarted && isAtTop) {
					isPullStarted = true;
					startY = (int) event.getY();
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				lastY = event.getY();
				int curY = (int) event.getY();
				firstVisibleItem = PullToRefreshListView.this.getFirstVisiblePosition();
				boolean isAtTop = false;
				if (extraHeaderView != null && headView.getTop() < 0) {
					isAtTop = false;
				} else {
					isAtTop = true;
				}
				// A pull can also start in the middle of a gesture, when a drag that began lower
				// in the list reaches the top.
				if (!isPullStarted && firstVisibleItem == 0 && isAtTop) {
					isPullStarted = true;
					startY = curY;
				}

				// The three transition checks run in order and can cascade within one event; the
				// padding updates after them use the resulting state.
				if (headState != REFRESHING && isPullStarted && headState != LOADING) {
					if (headState == RELEASE_To_REFRESH) {
						// setSelection(0) pins the header row at the top so the list does not
						// scroll while the header is stretched.
						setSelection(0);

						// When the halved distance falls below the header height the state drops
						// back to pulling, and moving back above the start point ends the pull.
						if (((curY - startY) / RATIO < contentHeight) && (curY - startY) > 0) {
							headState = PULL_To_REFRESH;
							updateHeaderState();
						} else if ((curY - startY) <= 0) {
							headState = DONE;
							updateHeaderState();
						}
					}
					if (headState == PULL_To_REFRESH) {
						setSelection(0);

						// With headHeight 120, a 240 px drag halves to 120, reaches the threshold
						// and switches to release; isFlipped tells updateHeaderState to animate
						// the arrow back if the user returns.
						if (((curY - startY) / RATIO >= contentHeight)) {
							headState = RELEASE_To_REFRESH;
							isFlipped = true;
							updateHeaderState();
						} else if ((curY - startY) <= 0) {
							headState = DONE;
							updateHeaderState();
						}
					}

					if (headState == DONE) {
						if ((curY - startY) > 0 && firstVisibleItem == 0) {
							headState = PULL_To_REFRESH;
							updateHeaderState();
						}
					}

					if (headState == PULL_To_REFRESH) {
						// The visible part grows at half the finger speed: with headHeight 120 and
						// a 100 px drag, the padding is -120 + 50 = -70.
						headView.setPadding(0, -1 * headHeight + (curY - startY) / RATIO, 0, 0);
						if (extraHeaderView != null) {
							// Shrinks the extra view's top padding linearly from extraPaddingTop
							// to 0 as the header appears; with extraPaddingTop 40 the same drag
							// gives (120 - 50) * 40 / 120 = 23 in integer math.
							int padding = (headHeight - (curY - startY)/ RATIO) * extraPaddingTop / headHeight;
							extraHeaderView.setPadding(0, padding, 0, 0);
						}
					}

					if (headState == RELEASE_To_REFRESH) {
						// Past the threshold the padding turns positive, so the header keeps
						// stretching beyond its full height.
						headView.setPadding(0, (curY - startY) / RATIO - headHeight, 0, 0);
						if (extraHeaderView != null) {
							extraHeaderView.setPadding(0, 0, 0, 0);
						}
					}
				}

				break;
			}

			case MotionEvent.ACTION_UP:
				// Releasing short of the threshold hides the header; releasing past it enters
				// REFRESHING and calls the refresh listener once.
				if (headState != REFRESHING && headState != LOADING) {
					if (headState == PULL_To_REFRESH) {
						headState = DONE;
						updateHeaderState();
					}
					if (headState == RELEASE_To_REFRESH) {
						headState = REFRESHING;
						updateHeaderState();
						notifyRefresh();
					}
				}
				if (firstItemView != null && PullToRefreshListView.this.getFirstVisiblePosition() == 1) {
					final float deltaY = lastY - initialY;
					if (deltaY > 0) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								smoothScrollTo(1);
							}
						});
					} else if (deltaY < 0) {
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								smoothScrollTo(2);
							}
						});
					}
				}
				// Cleared on every release so the next gesture must start at the top again.
				isPullStarted = false;
				isFlipped = false;
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture never refreshes; a pull in progress collapses back to DONE.
				if (headState == PULL_To_REFRESH || headState == RELEASE_To_REFRESH) {
					headState = DONE;
					updateHeaderState();
				}
				isPullStarted = false;
				isFlipped = false;
				break;

			}
		}
		if (listScrollListener != null) {
			// The tracker is obtained on the first event and recycled on UP or CANCEL, so each
			// gesture gets its own tracker.
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Velocity is in pixels per second, and more than 100 in either direction counts
				// as a fling.
				velocityTracker.computeCurrentVelocity(1000);

				float yv = velocityTracker.getYVelocity();
				if (yv > 100) {
					// 向下滑动
					if (listScrollListener != null) {
						listScrollListener.onFlingDown();
					}
				} else if (yv < -100) {
					// Upward flings are reported only once the first child has scrolled up by at
					// least extraPaddingTop, which stays 0 unless setExtraViewPaddingTop was used.
					if (listScrollListener != null && getChildAt(0) != null && getChildAt(0).getTop() <= -extraPaddingTop) {
						// 向上滑动
						listScrollListener.onFlingUp();
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				break;
			}

		}
		return super.onTouchEvent(event);
	}

	private VelocityTracker velocityTracker;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Recorded in the intercept pass, which sees the down event before the touched
				// child handles it.
				initialY = lastY = event.getY();
				break;
		}
		return super.onInterceptTouchEvent(event);
	}

	@SuppressLint("NewApi")
	private void smoothScrollTo(int position) {
		// On HONEYCOMB and later the target position is aligned with the list's top edge; older
		// versions fall back to the scrolling calls available there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			smoothScrollToPositionFromTop(position, 0);
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			int curFirstVisibleItem = getFirstVisiblePosition();
			if (position > curFirstVisibleItem) {
				smoothScrollToPosition(position);
			} else {
				smoothScrollToPosition(curFirstVisibleItem - position);
			}

			return;
		}
		setSelectionFromTop(position, 0);
	}

	// 当状态改变时候，调用该方法，以更新界面
	private void updateHeaderState() {
		// Only updates views for the state already stored in headState; the REFRESHING and DONE
		// cases also reset the header padding.
		switch (headState) {
		case RELEASE_To_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(flipUpAnimation);
			tipsTextView.setText(getContext().getString(R.string.release_to_refresh));
			Logger.verbose("PullToRefreshListView","当前状态，松开刷新");

			break;
		case PULL_To_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			// 是由RELEASE_To_REFRESH状态转变来的
			if (isFlipped) {
				isFlipped = false;
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(flipDownAnimation);
				tipsTextView.setText(getContext().getString(R.string.pulldown_to_refresh));
			} else {
				tipsTextView.setText(getContext().getString(R.string.pulldown_to_refresh));
			}
			Logger.verbose("PullToRefreshListView","当前状态，下拉刷新");
			break;

		case REFRESHING:
			// Because contentHeight equals headHeight, this padding is 0, so the header is shown
			// at exactly its full height while refreshing.
			headView.setPadding(0, contentHeight - headHeight, 0, 0);

			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			if (extraHeaderView != null) {
				extraHeaderView.setPadding(0, 0, 0, 0);
				// The extra view's top padding is moved onto contentLayout, so the text keeps its
				// offset while the extra view sits at the top.
				contentLayout.setPadding(originalPadding[0], originalPadding[1]+ extraPaddingTop, originalPadding[2], originalPadding[3]);
			}
			tipsTextView.setText(getContext().getString(R.string.refreshing));

			Logger.verbose("PullToRefreshListView","当前状态正在刷新...");
			break;
		case DONE:
			// Hides the header again and restores the extra view and contentLayout paddings saved
			// at init.
			headView.setPadding(0, -1 * headHeight, 0, 0);
			if (extraHeaderView != null) {
				extraHeaderView.setPadding(0, extraPaddingTop, 0, 0);
				contentLayout.setPadding(originalPadding[0], originalPadding[1], originalPadding[2], originalPadding[3]);
			}
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);

			tipsTextView.setText(getContext().getString(R.string.pulldown_to_refresh));
			Logger.verbose("PullToRefreshListView","当前状态，done");

			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;

	}

	public void setOnListScrollListener(OnListScrollListener flingListener) {
		this.listScrollListener = flingListener;
	}

	/**
	 * Must be called after each refresh: touch events ignore the REFRESHING state, so this is the
	 * only way back to DONE. It also scrolls to the top.
	 */
	public void onRefreshComplete() {
		headState = DONE;
		 updateHeaderState();
		invalidateViews();
		setSelection(0);
	}

	private void notifyRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	// 测量视图大小
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// The width is measured against an unspecified parent spec of size 0.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// A positive fixed layout height is used exactly; otherwise the header takes its natural
		// height.
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	// 下拉头定义
	private static final int DONE = 3;
	/**
	 * LOADING blocks pull handling in the same way as REFRESHING.
	 */
	private static final int RELEASE_To_REFRESH = 0;
	private static final int PULL_To_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int LOADING = 4;
	/**
	 * Measured in initHeaderView; a pull must cover RATIO times this many pixels to reach the
	 * release state.
	 */
	private int contentHeight;
	// 实际的padding的距离与界面上偏移距离的比例
	private static final int RATIO = 2;

	/**
	 * True from the first down or move event at the top of the list until the gesture ends.
	 */
	private boolean isPullStarted = false;
	private float initialY;
	private float lastY;
	/**
	 * Y of the event that started the pull, in view pixels; the pull distance is the current Y
	 * minus this.
	 */
	private int startY;


	/**
	 * Overload taking BaseAdapter; calls with other ListAdapter types, such as the rewrap in
	 * setHasMoreItems, go to ListView's own method.
	 */
	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * 返回下拉头部视图
	 */
	public View getHeadView() {
		return headView;

	}

	/**
	 * 设置扩展头部视图的顶部padding
	 */
	public void setExtraViewPaddingTop(int paddingtop) {
		if (extraHeaderView != null) {
			extraPaddingTop = paddingtop;
			// Only the extended header layout has an extra view, so for type "0" the value is
			// ignored and not stored.
			extraHeaderView.setPadding(0, paddingtop, 0, 0);
		}
	}

	public void setPagingableListener(PullToRefreshListView.OnPagingListener listener) {
		pagingListener = listener;
        // A null listener leaves the paging state unchanged; a non-null one turns paging on, which
        // rewraps the adapter, so an adapter must already be set.
        if (listener != null) {
            setHasMoreItems(true);
        }
	}

	private void setHasMoreItems(boolean value) {
		hasMoreItems = value;

		// Turning paging off removes the footer if one was created.
		if (!hasMoreItems) {
			if (footerView != null) {
				removeFooterView(footerView);
			}
		} else {
			View loadView = findViewById(R.id.loading_view);
			// A footer is added only when no view with the loading_view id is found among the
			// list's current views; the adapter is then set again so that a new wrapper includes
			// the footer.
			if (null == loadView) {
				footerView = new LoadingFooterView(getContext());
				addFooterView(footerView);
				setAdapter(((HeaderViewListAdapter) getAdapter()).getWrappedAdapter());
			}
		}
	}

	/**
	 * Resets the loading state after more items were loaded.
	 * 
	 * @param hasMore
	 *            true if can send request to load more items, false otherwise.
	 * @param filledScreen
	 *            true to move the selection one item up.
	 */
	public void onLoadMoreComplete(boolean hasMore, boolean filledScreen) {
		try {
			// getCount includes the header and the footer, so a list with fewer than 10 rows in
			// total stops paging whatever hasMore says.
			boolean more = (getAdapter().getCount() < 10) ? false : hasMore;
			setHasMoreItems(more);
			isLoadingMore = false;
			if (filledScreen) {
				// Moves the selection back one row from the current first visible position.
				PullToRefreshListView.this.setSelection(PullToRefreshListView.this.getFirstVisiblePosition() - 1);
			}
		} catch (Exception e) {
			// Any failure, such as having no adapter, is only printed and leaves the loading state
			// as it was.
			e.printStackTrace();
		}
	}

	/*
	 * 滑动接口
	 */
	public interface OnListScrollListener {
		void onFlingUp();

		void onFlingDown();
	}

	/**
	 * Callback invoked when the list reaches the last item.
	 */
	public interface OnPagingListener {
		/**
		 * Called when the last item is visible. A call to
		 * {@link PullToRefreshListView#onLoadMoreComplete(boolean, boolean)} is expected
		 * once loading has completed.
		 */
		void onLoadMore();
	}

}
