/*
 * Builds a horizontally scrolling tab bar whose tabs come either from TabItem children declared in
 * XML or from the pages of a ViewPager's adapter. Each Tab holds content and style, and is paired
 * with a TabView placed inside SlidingTabStrip, which also paints the underline indicator. A click
 * flows through Tab.select and setSelectedTab to the selection listener, which moves the pager.
 * Pager scrolling flows back through TabLayoutOnPageChangeListener into setScrollPositionInternal
 * and setSelectedTab. Tabs and their views are recycled through two pools, and a Tab must come
 * from this layout's newTab before it can be passed to addTab.
 */
package com.jalvebex.chushou.view.tablayou;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pools;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvebex.chushou.lu.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The scroll view only ever has one direct child, the strip added in the constructor through
 * super.addView; every public addView overload is redirected to tab creation instead.
 */
public class ITabLayout extends HorizontalScrollView {
    /* 每个page的选项卡容器 */
    private SlidingTabStrip mTabStrip;
    /* 监听选项卡选中状态的变化 */
    private OnTabSelectedListener mOnTabSelectedListener;
    /* 对应的viewpager */
    private ViewPager mViewPager;
    /* viewpager的适配器 */
    private PagerAdapter mPagerAdapter;
    /**
     * Created lazily by animateToTab and then reused; it animates scrollX only, while the
     * indicator has its own animator inside the strip.
     */
    private ValueAnimator mScrollAnimator;
    /* 滚动的时候使用的差值器 */
    final Interpolator mScrollInterpolator;
    /**
     * Registered on the current adapter so that data changes rebuild all tabs; it is created once
     * and moved between adapters by setPagerAdapter.
     */
    private DataSetObserver mPagerAdapterObserver;
    /**
     * Kept across setupWithViewPager calls and reset each time, so scroll states left over from a
     * previous pager do not affect the new one.
     */
    private TabLayoutOnPageChangeListener mPageChangeListener;
    /* 处于选中状态 */
    private Tab mSelectedTab;
    /* 选项卡重用池 */
    private final Pools.Pool<TabView> mTabViewPool;
    /* 选项卡重用池 */
    private final Pools.Pool<Tab> mTabPool;
    /* 当前包含的选项卡 */
    private ArrayList<Tab> mTabs;
    /* 垂直方向的padding */
    private int mVerticalPadding;
    /* 选项卡排列方式，定义选项卡排列方式*/
    private int mTabGravity = TAB_GRAVITY_FILL;
    /* 选项卡大小，定义选项卡的大小*/
    private int mTabSizeMode = TAB_SIZE_MODE_AUTO;
    /* 设置最小专用高度*/
    private final float mTabMinHeightDp = 48;
    /* 选项卡内边距(dp)*/
    private final int mTabPaddingDp = 2;
    /* 指示器宽度是否以文字宽度为准*/
    private boolean mInlineLabel = false;
    /* 下划线长度比例(选中tab的宽或高)*/
    private float mIndicatorWidthRatio = 1.0f;
    /* 屏幕显示参数*/
    private DisplayMetrics mDisplayMetrics;

    public ITabLayout(Context context) {
        this(context, null);
    }

    public ITabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Styled attributes are read after the strip exists because the indicator colour and height
     * are pushed straight into it; applyGravity runs last so it sees the gravity and size mode
     * read from XML.
     */
    public ITabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mScrollInterpolator = new FastOutSlowInInterpolator();
        mDisplayMetrics = getResources().getDisplayMetrics();
        // Tab objects are recycled through a plain pool and TabViews through a synchronized pool
        // of TAB_COUNT_RECYCLE entries; a release into a full pool is not kept.
        mTabPool = new Pools.SimplePool<Tab>(16);
        mTabViewPool = new Pools.SynchronizedPool<>(TAB_COUNT_RECYCLE);
        mTabs = new ArrayList<>();
        // Captured before the setPadding below zeroes the top and bottom padding, so onMeasure can
        // still add it to the minimum tab height; horizontal padding is kept as is.
        mVerticalPadding = getPaddingBottom() + getPaddingTop();
        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Add the TabStrip
        mTabStrip = new SlidingTabStrip(context);
        setPadding(getPaddingLeft(), 0, getPaddingRight(), 0);
        // super.addView is required because this class's addView overrides accept only TabItem and
        // would throw for the strip.
        super.addView(mTabStrip, 0, generateDefaultLayoutParams());


        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ITabLayout);
        // Both integer attributes default to 0, which equals TAB_GRAVITY_FILL and
        // TAB_SIZE_MODE_AUTO, so by default tabs split the width evenly.
        mTabGravity = array.getInt(R.styleable.ITabLayout_tabGravity,
                0);
        mTabSizeMode = array.getInt(R.styleable.ITabLayout_tabSizeMode,
                0);
        int color = array.getColor(R.styleable.ITabLayout_tabIndicatorColor,
                Color.RED);
        mTabStrip.setIndicatorColor(color);
        // The fallback is 2dp converted to pixels and rounded, e.g. 6px on a display with density
        // 3.
        int height = array.getDimensionPixelSize(R.styleable.ITabLayout_tabIndicatorHeight,
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, mDisplayMetrics)));
        mTabStrip.setIndicatorHeight(height);
        int textAppearance = array.getResourceId(R.styleable.ITabLayout_tabTextAppearance, INVALIDATE_VALUE);
        // Only a positive resource id counts, since the default INVALIDATE_VALUE is -1; the id is
        // written to a static field on TabItem, so it is shared beyond this instance.
        if (textAppearance > 0) {
            TabItem.defaultTextAppearance = textAppearance;
        }
        mInlineLabel = array.getBoolean(R.styleable.ITabLayout_tabInlineLabel, false);
        // A ratio of 1 makes the indicator span the whole content width, and 0.5 trims a quarter
        // of the width from each side (see TabView.getContentLeft).
        mIndicatorWidthRatio = array.getFloat(R.styleable.ITabLayout_tabIndicatorWidthRatio, 1.0f);
        array.recycle();

        // Now apply the tab gravity and mode
        applyGravity();
    }

    /**
     * FILL centres the strip's children and START aligns them left; any other value leaves the
     * strip's gravity unchanged. Tab views already in the strip then get their width and weight
     * recomputed.
     */
    private void applyGravity() {
        switch (mTabGravity) {
            case TAB_GRAVITY_FILL:
                mTabStrip.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case TAB_GRAVITY_START:
                mTabStrip.setGravity(Gravity.LEFT);
                break;
        }
        updateTabViews(true);
    }

    /**
     * Resets the minimum width and reapplies the width and weight rules to every child already in
     * the strip; the one caller passes true, so each child is also relaid out.
     */
    private void updateTabViews(final boolean requestLayout) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View child = mTabStrip.getChildAt(i);
            child.setMinimumWidth(0);
            configureTabLayoutParams((LinearLayout.LayoutParams) child.getLayoutParams());
            if (requestLayout) {
                // Re-layout the child
                child.requestLayout();
            }
        }
    }

    /**
     * 设置生成的TabStrip宽度为WRAP_CONTENT
     */
    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        // Wrap width lets the strip grow wider than the scroll view, which is what makes START
        // gravity scrollable.
        final FrameLayout.LayoutParams lp = super.generateDefaultLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return lp;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The ideal height is 48dp plus the vertical padding saved in the constructor, e.g. at
        // density 2 with 8px top and 8px bottom padding: 96 + 16 = 112px.
        int idealHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mTabMinHeightDp, mDisplayMetrics)) + mVerticalPadding;
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // AT_MOST caps the ideal height at the parent's limit and UNSPECIFIED uses it unchanged,
        // and both become EXACTLY; an EXACTLY spec passes through untouched.
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(idealHeight,
                        MeasureSpec.getSize(heightMeasureSpec)), MeasureSpec.EXACTLY);
                break;
            case MeasureSpec.UNSPECIFIED:
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(idealHeight, MeasureSpec.EXACTLY);
                break;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean remeasure = false;
        // FILL forces the strip to exactly the view's width whenever they differ, so weighted tabs
        // share the visible width and never scroll. START only stretches a strip that is narrower,
        // leaving a wider strip free to scroll.
        switch (mTabGravity) {
            case TAB_GRAVITY_FILL://均分
                remeasure = (mTabStrip.getMeasuredWidth() != getMeasuredWidth());
                break;
            case TAB_GRAVITY_START://局左
                remeasure = (mTabStrip.getMeasuredWidth() < getMeasuredWidth());
                break;
        }

        // Only the strip is remeasured; the scroll view keeps its own measured size from
        // super.onMeasure.
        if (remeasure) {
            // Re-measure the child with a widthSpec set to be exactly our measure width
            int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), getMeasuredHeight());
            int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
                    MeasureSpec.EXACTLY);
            mTabStrip.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * All four overloads ignore the index and layout params and append the child as a new last
     * tab. The TabItem itself is never attached; only its properties are copied into a Tab.
     */
    @Override
    public void addView(View child) {
        addViewAsTab(child);
    }

    @Override
    public void addView(View child, int index) {
        addViewAsTab(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addViewAsTab(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        addViewAsTab(child);
    }

    /**
     * 将子item转化为选项卡
     */
    private void addViewAsTab(View view) {
        // Make sure that the view is an TabItem view
        if (!(view instanceof TabItem)) {
            // Any other child type, from XML inflation or from code, fails here.
            throw new IllegalArgumentException("Only ITabItem instances can be added to ITabLayout");
        }

        // Now that we know it's an TabItem, let's add it as a tab
        addTab((TabItem) view);
    }

    /**
     * The TabItem only carries attributes; its values are copied into a pooled Tab, and the tab is
     * selected only if it is the first one.
     */
    private void addTab(@NonNull TabItem item) {
        final Tab tab = newTab();
        configureTab(tab, item);
        // Add it to the end of the list
        addTab(tab);
    }

    /**
     * Copies every content and style property from the item onto the tab, then refreshes the tab's
     * view once at the end rather than after each setter.
     */
    private void configureTab(@NonNull Tab tab, @NonNull TabItem item) {
        tab.setText(item.text);
        tab.setPaddingStart(item.paddingStart);
        tab.setPaddingTop(item.paddingTop);
        tab.setPaddingEnd(item.paddingEnd);
        tab.setPaddingBottom(item.paddingBottom);

        tab.setIcon(item.icon);
        tab.setTextSize(item.textSize);
        tab.setTextColor(item.textColor);
        tab.setTextAppearance(item.textAppearance);
        tab.setOrientation2(item.orientation);
        tab.setIconSize(item.iconSize);
        tab.setMarginStart(item.marginStart);
        tab.setMarginTop(item.marginTop);
        tab.setMarginEnd(item.marginEnd);
        tab.setMarginBottom(item.marginBottom);
        tab.updateView();
    }

    /**
     * Reuses a pooled Tab when one is available, binds it to this layout and always pairs it with
     * a view from createTabView. The tab is not yet in mTabs or the strip, so addTab must follow.
     */
    @NonNull
    public Tab newTab() {
        Tab tab = mTabPool.acquire();
        if (tab == null) {
            tab = new Tab();
        }
        tab.parent = this;
        tab.view = createTabView(tab);
        return tab;
    }

    @NonNull
    private TabView createTabView(@NonNull final Tab tab) {
        TabView tabView = mTabViewPool.acquire();
        if (tabView == null) {
            tabView = new TabView(getContext());
        }
        // 直接绑定，不触发刷新
        tabView.tab = tab;
        tabView.setFocusable(true);
        return tabView;
    }

    /**
     * 添加选项卡
     *
     * @param tab 选项卡item
     */
    public void addTab(@NonNull Tab tab) {
        // Only the tab added to an empty list is selected automatically.
        addTab(tab, mTabs.isEmpty());
    }

    /**
     * 添加选项卡
     *
     * @param tab         选项卡item
     * @param setSelected 是否选中
     */
    public void addTab(@NonNull Tab tab, boolean setSelected) {
        // parent is set by newTab and cleared by Tab.reset, so tabs from another layout and tabs
        // already recycled are rejected.
        if (tab.parent != this) {
            throw new IllegalArgumentException("Tab belongs to a different TabLayout.");
        }
        // The view goes into the strip before the tab enters mTabs, both at the end, so the strip
        // child index equals the tab position; select() then relies on that position to find the
        // view.
        configureTabView(tab, setSelected);
        insertTab(tab, mTabs.size());
        if (setSelected) {
            tab.select();
        }
    }

    private void configureTabView(Tab tab, boolean setSelected) {
        TabView tabView = tab.view;
        mTabStrip.addView(tabView, createTabLayoutParams());
        if (setSelected) {
            tabView.setSelected(true);
        }
    }

    private LinearLayout.LayoutParams createTabLayoutParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        configureTabLayoutParams(lp);
        return lp;
    }

    /**
     * Only FILL combined with AUTO gives each tab width 0 and weight 1, which splits the strip
     * equally, e.g. 4 tabs in a 1080px strip get 270px each. Every other combination sizes each
     * tab to its content.
     */
    private void configureTabLayoutParams(LinearLayout.LayoutParams lp) {
        if (mTabGravity == TAB_GRAVITY_FILL && mTabSizeMode == TAB_SIZE_MODE_AUTO) {
            lp.width = 0;
            lp.weight = 1;
        } else {
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            lp.weight = 0;
        }
    }

    /**
     * An insert shifts the tabs that follow, so their stored positions are renumbered; addTab
     * always passes the end index, so the loop does nothing there.
     */
    private void insertTab(Tab tab, int position) {
        tab.setPosition(position);
        mTabs.add(position, tab);

        final int count = mTabs.size();
        for (int i = position + 1; i < count; i++) {
            mTabs.get(i).setPosition(i);
        }
    }

    /**
     * Package-level entry used by Tab.select; it always updates the selected view and the
     * indicator.
     */
    void selectTab(final Tab tab) {
        setSelectedTab(tab, true);
    }

    /**
     * An out-of-range position, or a child that is already selected, is ignored. Otherwise exactly
     * the child at that position becomes selected and every other child is cleared.
     */
    private void setSelectedTabView(int position) {
        final int tabCount = mTabStrip.getChildCount();
        if (position < tabCount && !mTabStrip.getChildAt(position).isSelected()) {
            for (int i = 0; i < tabCount; i++) {
                final View child = mTabStrip.getChildAt(i);
                child.setSelected((i == position));
            }
        }
    }

    public void setScrollPosition(int position, float positionOffset, boolean updateSelectedText) {
        setScrollPositionInternal(position, positionOffset, updateSelectedText, true);
    }

    private void setScrollPositionInternal(int position, float positionOffset, boolean updateSelectedText,
                                           boolean updateIndicatorPosition) {
        // Rounds to the nearest tab, e.g. position 2 with offset 0.6 gives 3, so the highlighted
        // tab switches once the pager is past halfway; a result outside the strip makes the call
        // do nothing.
        final int roundedPosition = Math.round(position + positionOffset);
        if (roundedPosition < 0 || roundedPosition >= mTabStrip.getChildCount()) {
            return;
        }
        if (updateIndicatorPosition) {
            mTabStrip.setIndicatorPosition(position, positionOffset);
        }
        // A running scroll animation is cancelled so that it cannot override the direct scrollTo
        // below on later frames.
        if (mScrollAnimator != null && mScrollAnimator.isRunning()) {
            mScrollAnimator.cancel();
        }

        scrollTo(calculateScrollX(position, positionOffset), 0);
        if (updateSelectedText) {
            setSelectedTabView(roundedPosition);
        }
    }

    /**
     * Installs this layout's listener with setOnPageChangeListener, which replaces any single
     * listener the pager had. It also sets a tab-selected listener that drives the pager and
     * rebuilds the tabs from the adapter; passing null clears the listener and all tabs.
     */
    public void setupWithViewPager(@Nullable ViewPager viewPager) {
        if (mViewPager != null && mPageChangeListener != null) {
            mViewPager.setOnPageChangeListener(null);
        }
        if (viewPager != null) {
            final PagerAdapter adapter = viewPager.getAdapter();
            // The adapter is required up front because the tab count and titles come from it.
            if (adapter == null) {
                throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
            }
            mViewPager = viewPager;
            if (mPageChangeListener == null) {
                mPageChangeListener = new TabLayoutOnPageChangeListener(this);
            }
            mPageChangeListener.reset();
            viewPager.setOnPageChangeListener(mPageChangeListener);

            // Now we'll add a tab selected listener to set 此选项卡使用ViewPager
            OnTabSelectedListener onTabSelectedListener = new ViewPagerOnTabSelectedListener(viewPager);
            // This overwrites any listener set earlier through setOnTabSelectedListener.
            setOnTabSelectedListener(onTabSelectedListener);

            setPagerAdapter(adapter, true);
        } else {
            // Otherwise, we'll uninstall any previous adapter observers/listeners
            mViewPager = null;
            setOnTabSelectedListener(null);
            setPagerAdapter(null, true);
        }
    }

    /**
     * Only one listener is held, so any later call, including setupWithViewPager, replaces it.
     */
    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        mOnTabSelectedListener = listener;
    }


    @Nullable
    public Tab getTabAt(int index) {
        // The index must lie in 0..getTabCount()-1; ArrayList.get throws for anything else.
        return mTabs.get(index);
    }

    public int getSelectedTabPosition() {
        // Returns INVALIDATE_VALUE (-1) when nothing is selected.
        return mSelectedTab != null ? mSelectedTab.getPosition() : INVALIDATE_VALUE;
    }

    /**
     * 移除所有选项卡
     */
    public void removeAllTabs() {
        // Remove all the views
        for (int i = mTabStrip.getChildCount() - 1; i >= 0; i--) {
            // Views are removed back to front so the indices of the remaining children stay valid
            // during the loop; each view goes back to its pool.
            removeTabViewAt(i);
        }

        // Removing through the iterator empties the list without a
        // ConcurrentModificationException; each tab is reset before it returns to the pool.
        for (final Iterator<Tab> i = mTabs.iterator(); i.hasNext(); ) {
            final Tab tab = i.next();
            i.remove();
            tab.reset();
            mTabPool.release(tab);
        }

        // No onTabUnselected callback is sent for the cleared selection.
        mSelectedTab = null;
    }

    /**
     * The view is reset so that it drops its tab and its selected state before it is pooled.
     */
    private void removeTabViewAt(int position) {
        final TabView view = (TabView) mTabStrip.getChildAt(position);
        mTabStrip.removeViewAt(position);
        if (view != null) {
            view.reset();
            mTabViewPool.release(view);
        }
        requestLayout();
    }

    public int getTabCount() {
        return mTabs.size();
    }


    /**
     * 选项卡的选中状态切换
     *
     * @param tab         被选中的选项卡
     * @param updateIndicator 是否更新视图
     */
    void setSelectedTab(final Tab tab, boolean updateIndicator) {
        // Selecting the current tab again calls onTabReselected and animates back to it; passing
        // null when nothing is selected does nothing.
        if (mSelectedTab == tab) {
            if (mSelectedTab != null) {
                if (mOnTabSelectedListener != null) {
                    mOnTabSelectedListener.onTabReselected(mSelectedTab);
                }
                animateToTab(tab.getPosition());
            }
        } else {

            final int newPosition = tab != null ? tab.getPosition() : INVALIDATE_VALUE;
            if (updateIndicator) {
                if (newPosition != INVALIDATE_VALUE) {
                    setSelectedTabView(newPosition);
                }
                // Animates when there is a previous valid selection; animateToTab returns at once
                // for -1. For the first selection it jumps straight to the position instead,
                // because there is no earlier indicator location to animate from.
                if ((mSelectedTab != null && mSelectedTab.getPosition() != INVALIDATE_VALUE) ||
                        newPosition == INVALIDATE_VALUE) {
                    animateToTab(newPosition);
                } else {
                    setScrollPosition(newPosition, 0f, true);
                }
            }
            // The old tab is reported as unselected before mSelectedTab changes, so a listener
            // calling getSelectedTabPosition in onTabSelected already sees the new tab.
            if (mSelectedTab != null && mOnTabSelectedListener != null) {
                mOnTabSelectedListener.onTabUnselected(mSelectedTab);
            }
            mSelectedTab = tab;
            if (mSelectedTab != null && mOnTabSelectedListener != null) {
                mOnTabSelectedListener.onTabSelected(mSelectedTab);
            }
        }
    }

    /**
     * One LinearLayout per tab, holding an optional icon at index 0 followed by single-line text.
     * Both child views are created on the first update with a tab and are kept when the view is
     * recycled.
     */
    private class TabView extends LinearLayout {
        private ImageView iconView;
        private TextView textView;
        private Tab tab;

        public TabView(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            setClickable(true);
        }

        /**
         * Unbinds the tab through setTab, which runs update with null and hides the children.
         */
        private void reset() {
            setTab(null);
            setSelected(false);
        }

        private void setTab(@Nullable final Tab tab) {
            if (tab != this.tab) {
                this.tab = tab;
                update();
            }
        }

        /**
         * A click on a bound tab selects it through the layout and is reported as handled even
         * when no OnClickListener is set.
         */
        @Override
        public boolean performClick() {
            final boolean handled = super.performClick();

            if (tab != null) {
                tab.select();
                return true;
            } else {
                return handled;
            }
        }

        /**
         * @return 内容宽度
         */
        public int getContentWidth() {
            // With an inline label the indicator is measured against the text view's width,
            // otherwise against the whole tab.
            return mInlineLabel ? textView.getWidth() : getWidth();
        }

        /**
         * @return 内容左边距
         */
        public int getContentLeft() {
            // Insets the indicator by half of the unused ratio on each side: content width 200 and
            // ratio 0.6 give round(200*0.4/2) = 40, so left is the tab's left + 40, plus the text
            // view's left offset when the label is inline.
            int left = Math.round(getContentWidth() * (1f - mIndicatorWidthRatio) / 2f);
            return mInlineLabel ? left + getLeft() + textView.getLeft() : left + getLeft();
        }


        /**
         * @return 内容右边距
         */
        public int getContentRight() {
            int right = Math.round(getContentWidth() * (1f - mIndicatorWidthRatio) / 2f);
            // Mirrors getContentLeft: a tab spanning 100..300 with ratio 0.6 and no inline label
            // gives 300 - 40 = 260. When inline, the gap to the right of the text view is
            // subtracted first.
            return mInlineLabel ? getRight() - (getWidth() - textView.getRight()) - right : getRight() - right;
        }

        /**
         * An accessibility selection event is sent only when the state actually turns on.
         */
        @Override
        public void setSelected(final boolean selected) {
            final boolean changed = isSelected() != selected;
            super.setSelected(selected);
            if (changed && selected) {
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
                if (textView != null) {
                    textView.setSelected(selected);
                }
                if (iconView != null) {
                    iconView.setSelected(selected);
                }
            }
        }

        /**
         * A null tab hides and clears both children without removing them. Otherwise the icon gets
         * its size and margins from the tab and is hidden when there is no drawable, and the text,
         * size, colour, padding and orientation are reapplied.
         */
        public void update() {
            final Tab tab = this.tab;
            final Drawable icon = tab != null ? tab.icon : null;

            if (tab == null) {
                if (iconView != null) {
                    iconView.setImageDrawable(null);
                    iconView.setVisibility(GONE);
                }
                if (textView != null) {
                    textView.setText(null);
                    textView.setVisibility(GONE);
                }
            } else {
                if (iconView == null) {
                    iconView = new ImageView(getContext());
                    // The icon is inserted at index 0 so it always comes before the text, which
                    // the orientation then places to the left of it or above it.
                    addView(iconView, 0, new LayoutParams(tab.iconSize, tab.iconSize));
                }
                LayoutParams lp = (LayoutParams) iconView.getLayoutParams();
                lp.width = tab.iconSize;
                lp.height = tab.iconSize;
                lp.topMargin = tab.marginTop;
                lp.bottomMargin = tab.marginBottom;
                lp.leftMargin = tab.marginStart;
                lp.rightMargin = tab.marginEnd;
                iconView.setLayoutParams(lp);

                if (icon != null) {
                    iconView.setVisibility(VISIBLE);
                } else {
                    iconView.setVisibility(GONE);
                }
                iconView.setImageDrawable(icon);


                if (textView == null) {
                    textView = new TextView(getContext());
                    textView.setGravity(Gravity.CENTER);
                    textView.setSingleLine();
                    addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }

                // The appearance is applied before the size and colour so that the explicit values
                // below override it; a zero id, the reset value, skips it.
                if (tab.textAppearance > 0) {
                    textView.setTextAppearance(getContext(), tab.textAppearance);
                }

                textView.setText(tab.text);
                // The tab's text size is interpreted in raw pixels, not sp.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tab.textSize);
                // A null colour leaves whatever colour the appearance or an earlier binding set.
                if (tab.textColor != null) {
                    textView.setTextColor(tab.textColor);
                }
                setPadding(tab.paddingStart,tab.paddingTop,tab.paddingEnd,tab.paddingBottom);
                setOrientation(tab.orientation);
            }
        }
    }

    /**
     * 进入选项卡动画
     */
    private void animateToTab(int newPosition) {
        // -1 means there is no target; smooth scrolling also needs real child widths, so before
        // attachment or layout the method jumps straight to the position.
        if (newPosition == INVALIDATE_VALUE) {
            return;
        }

        if (getWindowToken() == null || !ViewCompat.isLaidOut(this)
                || mTabStrip.hasUnlaidOutChild()) {
            // 如果我们还没有布局，我们不能平滑滚动，因此我们只需滚动到位置
            setScrollPosition(newPosition, 0f, true);
            return;
        }

        final int startScrollX = getScrollX();
        final int targetScrollX = calculateScrollX(newPosition, 0f);

        // The scroll animator is skipped when no scrolling is needed, but the indicator is
        // animated in every case.
        if (startScrollX != targetScrollX) {
            if ((mScrollAnimator == null)) {
                mScrollAnimator = new ValueAnimator();
                mScrollAnimator.setDuration(ANIMATION_DURATION);
                mScrollAnimator.setInterpolator(mScrollInterpolator);
                mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        // Each frame scrolls to the animated integer value between the start and
                        // target scrollX.
                        scrollTo((Integer) animator.getAnimatedValue(), 0);
                    }
                });
            }

            mScrollAnimator.setIntValues(startScrollX, targetScrollX);
            mScrollAnimator.start();
        }

        // Now animate the indicator
        mTabStrip.animateIndicatorToPosition(newPosition, ANIMATION_DURATION);
    }

    /**
     * @return 返回选项卡相对视图中的滚动X值
     */
    private int calculateScrollX(int position, float positionOffset) {
        // Only START gravity scrolls; with FILL the strip matches the view width, so scrollX stays
        // 0. Otherwise the selected tab is centred and shifted by half of its width plus the next
        // tab's width, times the offset: left 400, width 200, next width 300, view 1080, offset
        // 0.5 give 400 + 100 - 540 + 125 = 85.
        if (mTabGravity != TAB_GRAVITY_START) {
            return 0;
        }

        final View selectedChild = mTabStrip.getChildAt(position);
        final View nextChild = position + 1 < mTabStrip.getChildCount()
                ? mTabStrip.getChildAt(position + 1)
                : null;
        final int selectedWidth = selectedChild != null ? selectedChild.getWidth() : 0;
        final int nextWidth = nextChild != null ? nextChild.getWidth() : 0;

        // 由于我们偏移使用第一个和下一个宽度的一半
        // of 我们的尺寸为非线效果.
        final int scrollBase = selectedChild.getLeft() + (selectedWidth / 2) - (getWidth() / 2);
        final int scrollOffset = (int) ((selectedWidth + nextWidth) * positionOffset * 0.5f);

        return scrollBase + scrollOffset;

    }

    /**
     * Lays out the TabViews in a row and paints the indicator under them. selectedPosition and
     * positionOffset describe where the indicator should be, while indicatorLeft and
     * indicatorRight hold the pixel bounds actually drawn; -1 means hidden.
     */
    private class SlidingTabStrip extends LinearLayout {

        /* 指示器的高度*/
        private int indicatorHeight;
        private int selectedPosition = -1;
        private float positionOffset;
        private ValueAnimator indicatorAnimator;
        /*  indicator的左位置*/
        private int indicatorLeft = -1;
        /* indicator的右位置*/
        private int indicatorRight = -1;
        /**
         * Paint used to fill the indicator rectangle; its colour comes from setIndicatorColor.
         */
        private final Paint req;
        /* 当位置距离大于1中，优先使用滑动动画的偏移距离*/
        private final int animationOffsetDp = 24;//24dp


        public SlidingTabStrip(Context context) {
            super(context);
            // Needed so draw() runs and paints the indicator even though the strip has no
            // background.
            setWillNotDraw(false);
            req = new Paint();
        }

        /**
         * Invalidates only when the colour actually changes; setIndicatorHeight follows the same
         * rule.
         */
        void setIndicatorColor(int color) {
            if (req.getColor() != color) {
                req.setColor(color);
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        void setIndicatorHeight(int height) {
            if (indicatorHeight != height) {
                indicatorHeight = height;
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Tab bounds may move on layout, so a running indicator animation is restarted with
            // the remaining time, e.g. 40% done leaves round(0.6*300) = 180ms. Otherwise the
            // indicator is recomputed from the new bounds.
            super.onLayout(changed, l, t, r, b);

            if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
                // 布局完成后更新选项卡
                indicatorAnimator.cancel();
                animateIndicatorToPosition(selectedPosition,
                        Math.round((1f - indicatorAnimator.getAnimatedFraction()) * ANIMATION_DURATION));
            } else {
                // If we've been layed out, update the indicator position
                updateIndicatorPosition();
            }
        }

        /**
         * 每当选项卡选中时调用，偏移量一般为0
         *
         * @param position 位置
         */
        void setIndicatorPosition(int position, float positionOffset) {
            // Driven by pager scrolling; cancelling first stops a running animation from
            // overwriting the bounds computed from the live offset.
            if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
                indicatorAnimator.cancel();

            }
            this.selectedPosition = position;
            this.positionOffset = positionOffset;
            updateIndicatorPosition();
        }

        /**
         * 用来判断是否有选项卡宽度为0，即判断是否已经布局
         *
         * @return 如果有添加且绘制了上去，那么 就返回false，否则就是没有绘制上去，即返回true
         */
        boolean hasUnlaidOutChild() {
            // Any child with zero width counts as not yet laid out; an empty strip returns false.
            boolean flag= false;
            for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
                if (getChildAt(i).getWidth() <= 0){
                    flag= true;
                    break;
                }
            }
            return flag;
        }

        /**
         * 更新指示器的位置
         */
        private void updateIndicatorPosition() {
            // A position of -1, or a tab that has not been measured, hides the indicator by
            // setting both bounds to -1, which draw() skips.
            final View selectedTitle = getChildAt(selectedPosition);
            int left, right;
            if (selectedTitle == null || selectedTitle.getWidth() <= 0) {
                // If there isn't a selected view or it hasn't been laid out, hide the indicator
                left = right = INVALIDATE_VALUE;
            } else {
                if (selectedTitle instanceof TabView) {
                    left = ((TabView) selectedTitle).getContentLeft();
                    right = ((TabView) selectedTitle).getContentRight();
                } else {
                    left = selectedTitle.getLeft();
                    right = selectedTitle.getRight();
                }
                // Interpolates linearly toward the next tab's content bounds: left 40 and next
                // left 340 at offset 0.25 give 0.25*340 + 0.75*40 = 115.
                if (positionOffset > 0f && selectedPosition < getChildCount() - 1) {
                    // Draw the selection partway between the tabs
                    final TabView nextTitle = (TabView) getChildAt(selectedPosition + 1);
                    left = (int) (positionOffset * nextTitle.getContentLeft() +
                            (1.0f - positionOffset) * left);
                    right = (int) (positionOffset * nextTitle.getContentRight() +
                            (1.0f - positionOffset) * right);
                }
            }
            setIndicatorBounds(left, right);
        }

        /**
         * 将下划线指示器绘制到新选择的位置
         *
         * @param duration 动画时间
         */
        void animateIndicatorToPosition(final int position, int duration) {
            // A target one tab away or less animates from the currently drawn bounds. For jumps of
            // two or more tabs the indicator starts as a zero-width point 24dp beyond the target,
            // so it slides in over a short distance instead of crossing many tabs.
            if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
                indicatorAnimator.cancel();
            }

            final boolean isRtl = ViewCompat.getLayoutDirection(SlidingTabStrip.this)
                    == ViewCompat.LAYOUT_DIRECTION_RTL;

            // 如果我们还没有布局，我们不能设置动画，所以我们只需更新选择
            final View targetTitle = getChildAt(position);
            if (targetTitle == null) {
                // If we don't have a view, just update the position now
                updateIndicatorPosition();
                return;
            }

            final int targetLeft = ((TabView) targetTitle).getContentLeft();
            final int targetRight = ((TabView) targetTitle).getContentRight();

            final int startLeft;
            final int startRight;

            if (Math.abs(position - selectedPosition) <= 1) {
                // 如果我们的目标位置接近当前选定的视图，我们只需要设置边界
                startLeft = indicatorLeft;
                startRight = indicatorRight;
            } else {
                // 获取偏移量
                final int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        animationOffsetDp, mDisplayMetrics);
                // In left-to-right layouts, moving back starts to the right of the target and
                // moving forward starts to its left; RTL swaps the sides. At density 3 the offset
                // is 72px, so a forward jump to a tab spanning 500..700 starts at 428..428.
                if (position < selectedPosition) {
                    // 我们正在切换到'上一页'
                    if (isRtl) {
                        startLeft = startRight = targetLeft - offset;
                    } else {
                        startLeft = startRight = targetRight + offset;
                    }
                } else {
                    // 我们正在切换到下一页。
                    if (isRtl) {
                        startLeft = startRight = targetRight + offset;
                    } else {
                        startLeft = startRight = targetLeft - offset;
                    }
                }
            }

            // No animator is created when the indicator is already at its target.
            if (startLeft != targetLeft || startRight != targetRight) {
                ValueAnimator animator = indicatorAnimator = new ValueAnimator();
                animator.setDuration(duration);
                animator.setFloatValues(0, 1);
                animator.setInterpolator(mScrollInterpolator);
                final int finalStartLeft = startLeft;
                final int finalStartRight = startRight;
                final int deltaLeft = targetLeft - startLeft;
                final int deltaRight = targetRight - startRight;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        final float fraction = valueAnimator.getAnimatedFraction();
                        int left = Math.round(finalStartLeft + (fraction * deltaLeft));
                        int right = Math.round(finalStartRight + (fraction * deltaRight));
                        setIndicatorBounds(left, right);
                    }
                });
                animator.addListener(new EmptyAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The new position is committed only when the animation ends, and the
                        // offset is cleared because the indicator now rests on a whole tab.
                        selectedPosition = position;
                        positionOffset = 0f;
                    }
                });
                animator.start();
            }
        }

        /**
         * 设置指示器的左右范围
         */
        private void setIndicatorBounds(int indicatorLeft, int indicatorRight) {
            // Redraws only when the bounds actually change.
            if (indicatorLeft != this.indicatorLeft || indicatorRight != this.indicatorRight) {
                this.indicatorLeft = indicatorLeft;
                this.indicatorRight = indicatorRight;
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            // Painted after the children so it sits on top, along the strip's bottom edge with
            // indicatorHeight thickness; the check skips hidden (-1) or zero-width bounds.
            if (indicatorLeft >= 0 && indicatorRight > indicatorLeft) {
                // 在底部绘制下划线指示器
                final int height = getHeight();
                canvas.drawRect(indicatorLeft, height - indicatorHeight,
                        indicatorRight, height, req);
            }

        }

    }


    /**
     * The observer is detached from the old adapter before the switch and attached to the new one,
     * so only the current adapter triggers rebuilds; the tabs are rebuilt in every case.
     */
    private void setPagerAdapter(@Nullable final PagerAdapter adapter, final boolean addObserver) {
        if (mPagerAdapter != null && mPagerAdapterObserver != null) {
            // 如果我们已经有一个适配器，移除我们的观察者
            mPagerAdapter.unregisterDataSetObserver(mPagerAdapterObserver);
        }

        mPagerAdapter = adapter;

        if (addObserver && adapter != null) {
            // Register our observer on the new adapter
            if (mPagerAdapterObserver == null) {
                mPagerAdapterObserver = new AdapterDataObserver();
            }
            adapter.registerDataSetObserver(mPagerAdapterObserver);
        }

        // Finally make sure we reflect the new adapter
        populateFromAdapter();
    }

    /**
     * Rebuilds from scratch: every tab is recycled, then one tab per page is created with a
     * default TabItem's styling and the page title as its text, and added without selection.
     */
    private void populateFromAdapter() {
        removeAllTabs();
        if (mPagerAdapter != null) {
            final int adapterCount = mPagerAdapter.getCount();

            for (int i = 0; i < adapterCount; i++) {
                TabItem tabItem = new TabItem(getContext());
                Tab currentTab = newTab();
                configureTab(currentTab, tabItem);
                currentTab.setText(mPagerAdapter.getPageTitle(i));
                currentTab.updateView();
                addTab(currentTab, false);
            }

            // removeAllTabs cleared the selection, so a current item within range is always
            // selected here. That fires onTabSelected, which sets the pager to the page it already
            // shows.
            if (mViewPager != null && adapterCount > 0) {
                final int curItem = mViewPager.getCurrentItem();
                if (curItem != getSelectedTabPosition() && curItem < getTabCount()) {
                    selectTab(getTabAt(curItem));
                }
            }
        }else{
            removeAllTabs();
        }
    }

    /**
     * Any data change or invalidation rebuilds every tab from the adapter.
     */
    private class AdapterDataObserver extends DataSetObserver {
        AdapterDataObserver() {
        }

        @Override
        public void onChanged() {
            populateFromAdapter();
        }

        @Override
        public void onInvalidated() {
            populateFromAdapter();
        }
    }

    /**
     * 选项卡的数据与样式
     */
    public static class Tab {
        /* 所属的父布局*/
        private ITabLayout parent;
        /**
         * Set by newTab and cleared by reset; updateView does nothing while it is null.
         */
        private TabView view;
        private Drawable icon;
        private int iconSize;
        private CharSequence text;
        private Object tag;
        /**
         * Index in mTabs, kept in step by insertTab; -1 before insertion and after reset.
         */
        private int position = -1;
        /**
         * In pixels; applied with COMPLEX_UNIT_PX.
         */
        private int textSize;
        private ColorStateList textColor;
        private int textAppearance;
        /**
         * Passed to setOrientation on the tab view, so horizontal puts the icon left of the text
         * and vertical puts it above.
         */
        private int orientation;
        private int marginStart;
        private int marginTop;
        private int marginEnd;
        private int marginBottom;

        private int paddingStart;
        private int paddingTop;
        private int paddingEnd;
        private int paddingBottom;


        /**
         * Instances come only from ITabLayout.newTab, which also sets parent and view.
         */
        private Tab() {
            // 防止直接实例化
        }

        /**
         * Clears the layout and view references and the content before the tab goes back to the
         * pool.
         */
        private void reset() {
            parent = null;
            view = null;
            tag = null;
            icon = null;
            text = null;
            textColor = null;
            position = INVALIDATE_VALUE;
            iconSize = 0;
            textSize = 0;
            marginStart= 0;
            marginTop= 0;
            marginEnd= 0;
            marginBottom=0;
            paddingStart=0;
            paddingTop=0;
            paddingEnd=0;
            paddingBottom=0;
            textAppearance=0;
        }

        /**
         * 设置内容
         */
        @NonNull
        public Tab setText(@Nullable CharSequence text) {
            // Like every setter here, this only stores the value; call updateView for the view to
            // show it.
            this.text = text;
            return this;
        }

        /**
         * 设置图标
         */
        @NonNull
        public Tab setIcon(@Nullable Drawable icon) {
            this.icon = icon;
            return this;
        }

        /**
         * 设置方向
         */
        @NonNull
        public Tab setOrientation2(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * 设置样式
         */
        @NonNull
        public Tab setTextAppearance(int textAppearance) {
            this.textAppearance = textAppearance;
            return this;
        }

        /**
         * 设置内容字体
         */
        @NonNull
        public Tab setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        /**
         * 设置内容颜色
         */
        @NonNull
        public Tab setTextColor(ColorStateList textColor) {
            this.textColor = textColor;
            return this;
        }

        @NonNull
        public Tab setIconSize(int iconSize) {
            this.iconSize = iconSize;
            return this;
        }

        @NonNull
        public Tab setMarginStart(int marginStart) {
            this.marginStart = marginStart;
            return this;
        }

        @NonNull
        public Tab setMarginTop(int marginTop) {
            this.marginTop = marginTop;
            return this;
        }

        @NonNull
        public Tab setMarginEnd(int marginEnd) {
            this.marginEnd = marginEnd;
            return this;
        }

        @NonNull
        public Tab setMarginBottom(int marginBottom) {
            this.marginBottom = marginBottom;
            return this;
        }

        @NonNull
        public Tab setPaddingStart(int paddingStart) {
            this.paddingStart = paddingStart;
            return this;
        }

        @NonNull
        public Tab setPaddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
            return this;
        }

        @NonNull
        public Tab setPaddingEnd(int paddingEnd) {
            this.paddingEnd = paddingEnd;
            return this;
        }

        @NonNull
        public Tab setPaddingBottom(int paddingBottom) {
            this.paddingBottom = paddingBottom;
            return this;
        }

        @NonNull
        public Tab updateView() {
            // Reapplies all stored properties to the paired TabView.
            if (view != null) {
                view.update();
            }
            return this;
        }

        public int getPosition() {
            return position;
        }

        /**
         * Package-private so that only the layout renumbers tabs.
         */
        Tab setPosition(int position) {
            this.position = position;
            return this;
        }

        public void select() {
            // Throws for a tab whose parent is unset, such as one already reset on removal.
            if (parent == null) {
                throw new IllegalArgumentException("Tab not attached to a TabLayout");
            }
            parent.selectTab(this);
        }
    }

    /**
     * Called from setSelectedTab: onTabUnselected for the old tab comes before onTabSelected for
     * the new one, and onTabReselected when the current tab is selected again.
     */
    public interface OnTabSelectedListener {

        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    /**
     * No-op base so that anonymous listeners override only the callbacks they need.
     */
    static class EmptyAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    }

    /**
     * A {@link OnTabSelectedListener} class which contains the necessary calls back to the
     * provided {@link ViewPager} so that the tab position is kept in sync.
     */
    public static class ViewPagerOnTabSelectedListener implements OnTabSelectedListener {
        private final ViewPager viewPager;

        public ViewPagerOnTabSelectedListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        @Override
        public void onTabSelected(ITabLayout.Tab tab) {
            // Once the pager reports onPageSelected for this position,
            // TabLayoutOnPageChangeListener finds it already selected and does nothing, which ends
            // the round trip.
            viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ITabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(ITabLayout.Tab tab) {
        }
    }

    /**
     * A {@link ViewPager.OnPageChangeListener} class which contains the
     * necessary calls back to the provided {@link ITabLayout} so that the tab position is
     * kept in sync.
     * <p/>
     * <p>This class stores the provided TabLayout weakly, meaning that you can use {@link
     * ViewPager#addOnPageChangeListener(ViewPager.OnPageChangeListener) addOnPageChangeListener(OnPageChangeListener)}
     * without worrying about leaking memory.</p>
     */
    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Held weakly so that the pager holding this listener does not keep the layout alive.
         */
        private final WeakReference<ITabLayout> layoutRef;
        private int scrollState;
        private int previousScrollState;

        public TabLayoutOnPageChangeListener(ITabLayout tabLayout) {
            this.layoutRef = new WeakReference<>(tabLayout);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The previous state is kept because the decisions below depend on the transition, not
            // only on the current state.
            previousScrollState = scrollState;
            scrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final ITabLayout tabLayout = layoutRef.get();
            if (tabLayout != null) {
                // The highlighted text follows the scroll unless the pager is settling without
                // having been dragged just before.
                final boolean updateText = scrollState != ViewPager.SCROLL_STATE_SETTLING ||
                        previousScrollState == ViewPager.SCROLL_STATE_DRAGGING;
                // The indicator stays put while the pager settles straight from idle; in that case
                // onPageSelected animates it instead.
                final boolean updateIndicator = !(scrollState == ViewPager.SCROLL_STATE_SETTLING &&
                        previousScrollState == ViewPager.SCROLL_STATE_IDLE);
                tabLayout.setScrollPositionInternal(position, positionOffset, updateText, updateIndicator);
            }
        }

        @Override
        public void onPageSelected(int position) {
            final ITabLayout tabLayout = layoutRef.get();
            if (tabLayout != null && tabLayout.getSelectedTabPosition() != position) {
                // The indicator is moved here only when idle or settling from idle; during a drag
                // onPageScrolled already keeps it in place. The tab is selected and the listeners
                // fire either way.
                final boolean updateIndicator = scrollState == ViewPager.SCROLL_STATE_IDLE
                        || (scrollState == ViewPager.SCROLL_STATE_SETTLING
                        && previousScrollState == ViewPager.SCROLL_STATE_IDLE);
                tabLayout.setSelectedTab(tabLayout.getTabAt(position), updateIndicator);
            }
        }

        private void reset() {
            // Called before each new pager is attached so that no state carries over.
            scrollState = previousScrollState = ViewPager.SCROLL_STATE_IDLE;
        }
    }



    //时长
    public static final int ANIMATION_DURATION = 300;
    /**
     * Shared marker for no position, no selection, hidden indicator bounds and an unset text
     * appearance.
     */
    public static final int INVALIDATE_VALUE = -1;
    /* 选项卡大小模式：自动*/
    public static final int TAB_SIZE_MODE_AUTO = 0;
    /* 选项卡排列方式，定义选项卡排列方式，充满容器*/
    public static final int TAB_GRAVITY_FILL = 0;
    /* 选项卡排列方式，定义选项卡排列方式，靠左*/
    public static final int TAB_GRAVITY_START = 1;
    // 选项卡重用值
    private static final int TAB_COUNT_RECYCLE = 12;
}
