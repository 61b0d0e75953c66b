/*
 * Horizontal tab strip kept in step with a ViewPager. setViewPager registers a page-change
 * listener and builds one TextView tab per adapter page, and a tab click selects its page. Scroll
 * callbacks record the current page and fraction, scroll the strip, and trigger onDraw. onDraw
 * paints an indicator interpolated between the current and next tab, a full-width underline and
 * dividers. setViewPager must come before notifyDataSetChanged, because notifyDataSetChanged reads
 * the pager's adapter.
 */
package com.talneza.molishuwu.weidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talneza.molishuwu.R;

import java.util.Locale;

/**
 * ViewPager顶部的标签条
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	/**
	 * Child index equals page position, which is what the click listeners, scrollToChild and
	 * onDraw rely on.
	 */
	private LinearLayout tabsContainer;
	private ViewPager pager;
	private int tabCount;
	/**
	 * currentPosition and currentPositionOffset are written by onPageScrolled and read by onDraw.
	 * The offset runs from 0 to 1 toward the next page.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	/**
	 * Last scroll target, so scrollToChild skips a scrollTo that would not move the strip.
	 */
	private int lastScrollX = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int indicatorColor;
	private int underlineColor;
	private int dividerColor;
	private float indicatorHeight;
	private float underlineHeight;
	private float dividerPadding;
	private int tabPadding;
	private int scrollOffset;
	private int tabBackgroundResId;
	private boolean shouldExpand;
	private boolean textAllCaps;
	private int tabTextColor = 0xFF666666;
	private float tabTextSize;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		// ViewGroups skip onDraw by default; clearing the flag lets the indicator, underline and
		// dividers be painted.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, 0xFF666666);
		underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, 0x1A000000);
		dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, 0x1A000000);
		indicatorHeight = a.getDimension(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(8));
		underlineHeight = a.getDimension(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(2));
		dividerPadding = a.getDimension(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dp(12));
		tabPadding = (int) a.getDimension(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(24));
		scrollOffset = (int) a.getDimension(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, dp(52));
		tabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
		shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, false);
		textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, true);
		a.recycle();
		// The text size is fixed at 12sp and is not read from attributes.
		tabTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
	}

	private float dp(int value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(final ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				// The extra scroll is the swiped fraction of the current tab's width. For example,
				// offset 0.5 on a 200px tab scrolls 100px past its left edge.
				scrollToChild(position, (int) (positionOffset * tabsContainer.getChildAt(position).getWidth()));
				invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// When scrolling settles, the strip snaps to the selected tab with no
					// fractional offset.
					scrollToChild(pager.getCurrentItem(), 0);
				}
			}
		});
		notifyDataSetChanged();
	}

	// 重新读取标题
	public void notifyDataSetChanged() {
		// Rebuilds every tab from scratch; call this after the adapter's page count or titles
		// change.
		tabsContainer.removeAllViews();
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			// With shouldExpand, tabs share the width equally through zero width and weight 1.
			// Otherwise each tab wraps its text.
			tabsContainer.addView(tab, shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Styling runs after all tabs exist, because updateTabStyles walks children 0 to
		// tabCount-1.
		updateTabStyles();
		currentPosition = pager.getCurrentItem();
		// Posted so the first scroll runs after layout has given the tabs their positions.
		post(new Runnable() {
			@Override
			public void run() {
				scrollToChild(currentPosition, 0);
			}
		});
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabCount; i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setBackgroundResource(tabBackgroundResId);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
			tab.setTextColor(tabTextColor);
			if (textAllCaps) {
				// Upper-casing replaces the tab text itself. Titles are only reread from the
				// adapter by notifyDataSetChanged.
				tab.setText(tab.getText().toString().toUpperCase(Locale.getDefault()));
			}
		}
	}

	private void scrollToChild(int position, int offset) {
		// With no tabs, getChildAt would return null.
		if (tabCount == 0) {
			return;
		}
		int newScrollX = tabsContainer.getChildAt(position).getLeft() + offset;
		// Away from rest, the target tab is kept scrollOffset in from the left edge. With the 52dp
		// default, a tab whose left edge is at 600px scrolls to 600px minus 52dp. The first tab at
		// rest scrolls to its own left edge.
		if (position > 0 || offset > 0) {
			newScrollX -= scrollOffset;
		}
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabCount == 0) {
			return;
		}
		int height = getHeight();
		// 指示条，滑动时在两个标签之间插值
		View currentTab = tabsContainer.getChildAt(currentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Interpolates only while moving toward a next tab that exists. For example, offset 0.25
		// with the current tab at 0..100 and the next at 100..250 gives left 25 and right 137.5.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
			lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
		}
		paint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, paint);
		// 底线
		paint.setColor(underlineColor);
		// The underline spans the whole tab container, which can be wider than the visible strip.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
		// 分隔线
		paint.setColor(dividerColor);
		// A divider is drawn at the right edge of every tab except the last, inset by
		// dividerPadding at top and bottom.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, paint);
		}
	}

	public void setTextColorResource(int resId) {
		// Restyles the existing tabs at once. Tabs rebuilt later get the same color through
		// updateTabStyles.
		tabTextColor = getResources().getColor(resId);
		updateTabStyles();
	}
}
