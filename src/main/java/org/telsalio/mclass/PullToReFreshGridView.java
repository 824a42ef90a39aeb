package org.telsalio.mclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.telsalio.weilan.R;

/**
 * A GridView with a pull-down header (layout head). The header is not placed by the grid: the
 * screen takes it from getView() and adds it above the grid. It stays hidden by a negative top
 * padding (dimen refreshheadview_padding_top) until the grid, scrolled to its top, is pulled
 * down; pulled far enough and released, it shows the refreshing state and calls onRefresh. The
 * screen ends that state with onRefreshComplete. Without a listener the grid does not react to
 * pulls.
 */
public class PullToReFreshGridView extends GridView {
	// The header moves one pixel for every three the finger moves.
	private static final int RATIO = 3;
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	private RefreshHeadView head;
	private View headView;
	private ImageView arrowImageView;
	private TextView tipsTextview;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	private int headContentHeight;
	private int state = DONE;
	private boolean isRecored;
	private float startY;
	private OnRefreshListener refreshListener;

	public PullToReFreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		head = new RefreshHeadView(context, null);
		headView = head.getview();
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		arrowImageView.setMinimumWidth(70);
		arrowImageView.setMinimumHeight(50);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		headContentHeight = Math.abs((int) getResources().getDimension(R.dimen.refreshheadview_padding_top));
		head.getpulltorefresh(null, headContentHeight);

		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
	}

	/**
	 * The header, not attached to any parent; the caller adds it to its own layout.
	 */
	public View getView() {
		return headView;
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void isrefreshing(String string) {
		state = REFRESHING;
		head.isrefreshing(string);
	}

	public void onRefreshComplete() {
		hide_head();
		((TextView) headView.findViewById(R.id.head_lastUpdatedTextView))
				.setText("最近更新:" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	private void hide_head() {
		state = DONE;
		head.refresh_fininsh();
	}

	private boolean at_top() {
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null && state != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isRecored = at_top();
				startY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!isRecored && at_top()) {
					isRecored = true;
					startY = event.getY();
				}
				if (!isRecored)
					break;
				int pull = (int) (event.getY() - startY) / RATIO;
				if (pull <= 0) {
					if (state != DONE)
						hide_head();
					break;
				}
				headView.setPadding(0, pull - headContentHeight, 0, 0);
				if (pull >= headContentHeight && state != RELEASE_TO_REFRESH) {
					state = RELEASE_TO_REFRESH;
					tipsTextview.setText("松开刷新");
					arrowImageView.startAnimation(animation);
				} else if (pull < headContentHeight && state != PULL_TO_REFRESH) {
					if (state == RELEASE_TO_REFRESH)
						arrowImageView.startAnimation(reverseAnimation);
					state = PULL_TO_REFRESH;
					tipsTextview.setText("下拉刷新");
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				isRecored = false;
				if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
					isrefreshing("正在刷新...");
					refreshListener.onRefresh();
				} else if (state != DONE) {
					hide_head();
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
