/*
 * ListView with a pull-down header and a pull-up footer. onTouchEvent turns vertical drags at the
 * top into header height and drags at the bottom into footer bottom margin, both damped by
 * OFFSET_RADIO. On release, a pull past its threshold starts a refresh or load-more and notifies
 * the listener, and the header or footer is animated back. The caller ends those states with
 * stopRefresh and stopLoadMore. Header height and footer margin are the state shared by touch
 * handling, the spring-back animation and the hint updates.
 */
package com.talneza.molishuwu.weidgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talneza.molishuwu.R;

/**
 * 下拉刷新、上拉加载更多的ListView
 */
public class XListView extends ListView {

	/**
	 * Duration of the spring-back in milliseconds.
	 */
	private final static int SCROLL_DURATION = 400;
	private final static int PULL_LOAD_MORE_DELTA = 50;// 上拉超过50px加载更多
	private final static float OFFSET_RADIO = 1.8f;// 拖动阻尼

	/**
	 * -1 means no gesture is being tracked.
	 */
	private float lastY = -1;
	private ValueAnimator animator;// 弹回动画
	private IXListViewListener listViewListener;

	// 头部
	private View headerContainer;// 高度随下拉变化
	private View headerContent;
	private ImageView headerArrow;
	private View headerProgressBar;
	private TextView headerHintText;
	private TextView headerTime;
	private boolean enablePullRefresh = true;
	private boolean pullRefreshing = false;

	// 底部
	private View footerView;
	private View footerContent;
	private View footerProgressBar;
	private TextView footerHintText;
	private boolean enablePullLoad;
	private boolean pullLoading;
	private boolean isFooterReady = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View headerView = inflater.inflate(R.layout.vw_header, this, false);
		headerContent = headerView.findViewById(R.id.header_content);
		// The container's layout height is the visible pull distance. headerContent keeps its full
		// height, which serves as the refresh threshold.
		headerContainer = (View) headerContent.getParent();
		headerArrow = (ImageView) headerView.findViewById(R.id.header_arrow);
		headerProgressBar = headerView.findViewById(R.id.header_progressbar);
		headerHintText = (TextView) headerView.findViewById(R.id.header_hint_text);
		headerTime = (TextView) headerView.findViewById(R.id.header_hint_time);
		addHeaderView(headerView);

		footerView = inflater.inflate(R.layout.vw_footer, this, false);
		footerProgressBar = footerView.findViewById(R.id.footer_progressbar);
		footerHintText = (TextView) footerView.findViewById(R.id.footer_hint_text);
		// The bottom margin of footerContent is what grows while pulling up.
		footerContent = (View) footerHintText.getParent();
		// Tapping the footer is a second way to trigger load-more.
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (enablePullLoad && !pullLoading) {
					startLoadMore();
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只加一次，放在最后
		if (!isFooterReady) {
			isFooterReady = true;
			addFooterView(footerView);
		}
		super.setAdapter(adapter);
	}

	public void setPullRefreshEnable(boolean enable) {
		enablePullRefresh = enable;
		// INVISIBLE keeps the header's space and the container still follows drags. No refresh
		// starts on release, because enablePullRefresh is checked there.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Clears the loading flag, so a load in progress is treated as finished.
		pullLoading = false;
		ViewGroup.LayoutParams lp = footerContent.getLayoutParams();
		// Height 0 hides the footer content without removing the footer view.
		lp.height = enable ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
		footerContent.setLayoutParams(lp);
		setFooterState(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listViewListener = l;
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			// Now that pullRefreshing is false, resetHeaderHeight collapses the header to 0.
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			// Restores the normal footer hint; the footer margin is left as it is.
			setFooterState(false);
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	// 显示刷新结果
	public void refreshFinish(boolean success) {
		// Replaces the loading hint; the header stays open until stopRefresh.
		headerArrow.setVisibility(View.INVISIBLE);
		headerProgressBar.setVisibility(View.INVISIBLE);
		headerHintText.setText(success ? R.string.header_hint_refresh_finish_success
				: R.string.header_hint_refresh_finish_fail);
	}

	// 下拉中：ready为true时松手即刷新
	private void setHeaderState(boolean ready) {
		headerArrow.setVisibility(View.VISIBLE);
		headerProgressBar.setVisibility(View.INVISIBLE);
		headerArrow.setImageResource(ready ? R.drawable.arrow_up : R.drawable.arrow_down);
		headerHintText.setText(ready ? R.string.header_hint_refresh_ready : R.string.header_hint_refresh_normal);
	}

	private void setFooterState(boolean ready) {
		footerProgressBar.setVisibility(View.INVISIBLE);
		footerHintText.setVisibility(View.VISIBLE);
		footerHintText.setText(ready ? R.string.footer_hint_load_ready : R.string.footer_hint_load_normal);
	}

	// 头部内容高度即为刷新所需的下拉距离
	private int getHeaderHeight() {
		// This is the measured height, so it is 0 before the first layout.
		return headerContent.getHeight();
	}

	private int getHeaderVisibleHeight() {
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		lp.height = Math.max(0, height);
		headerContainer.setLayoutParams(lp);
	}

	private int getFooterBottomMargin() {
		return ((ViewGroup.MarginLayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int height) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) footerContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, height);
		footerContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// For example, with the container at 30px, a 20px finger move damped by 1.8 adds 11
		// (truncated from 11.1), giving 41.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (enablePullRefresh && !pullRefreshing) {
			// The hint switches to release-to-refresh once the visible height passes the full
			// content height.
			setHeaderState(getHeaderVisibleHeight() > getHeaderHeight());
		}
		// Keeps the list pinned to the top while the header grows.
		setSelection(0);
	}

	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		// Nothing to animate when the header is closed, or when it is refreshing and already at or
		// below the content height.
		if (height == 0 || (pullRefreshing && height <= getHeaderHeight())) {
			return;
		}
		// 刷新中停在头部高度，否则收起
		scrollBack(true, height, pullRefreshing ? getHeaderHeight() : 0);
	}

	private void updateFooterHeight(float delta) {
		int height = getFooterBottomMargin() + (int) delta;
		if (enablePullLoad && !pullLoading) {
			// Ready once the margin passes 50px; for example, a margin of 60 shows the release
			// hint.
			setFooterState(height > PULL_LOAD_MORE_DELTA);
		}
		setFooterBottomMargin(height);
	}

	private void resetFooterHeight() {
		int bottomMargin = getFooterBottomMargin();
		if (bottomMargin > 0) {
			scrollBack(false, bottomMargin, 0);
		}
	}

	// 松手后头部或底部弹回
	private void scrollBack(final boolean header, int from, int to) {
		// Cancels any running spring-back so two animators don't write the same layout params.
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofInt(from, to).setDuration(SCROLL_DURATION);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (header) {
					// Values pass through the setters, which clamp them to at least 0.
					setHeaderVisibleHeight((Integer) animation.getAnimatedValue());
				} else {
					setFooterBottomMargin((Integer) animation.getAnimatedValue());
				}
			}
		});
		animator.start();
	}

	private void startLoadMore() {
		// Set before the listener call so a tap or pull during loading can't start a second load.
		pullLoading = true;
		footerHintText.setVisibility(View.INVISIBLE);
		footerProgressBar.setVisibility(View.VISIBLE);
		if (listViewListener != null) {
			listViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds lastY when a gesture reaches here without a recorded down.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header takes the drag when the first row is visible and the header is already
			// open or the finger moves down. Moving up while it is open shrinks it.
			if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (getLastVisiblePosition() == getCount() - 1 && (getFooterBottomMargin() > 0 || deltaY < 0)) {
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		default:
			// UP, CANCEL and any other action end the gesture.
			lastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Refresh starts only if the visible height is strictly greater than the content
				// height.
				if (enablePullRefresh && !pullRefreshing && getHeaderVisibleHeight() > getHeaderHeight()) {
					// 开始刷新
					pullRefreshing = true;
					headerArrow.setVisibility(View.INVISIBLE);
					headerProgressBar.setVisibility(View.VISIBLE);
					headerHintText.setText(R.string.header_hint_refresh_loading);
					if (listViewListener != null) {
						listViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			} else if (getLastVisiblePosition() == getCount() - 1) {
				if (enablePullLoad && !pullLoading && getFooterBottomMargin() > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		// Every event is still passed on, so normal list scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	/**
	 * Called when a pull is released or the footer is tapped. The receiver must call stopRefresh
	 * or stopLoadMore when its work is done.
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
