package org.telsalio.mclass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.telsalio.weilan.R;

/**
 * The "working" bar above a pull-to-refresh grid (layout head). The screen adds getview() to this
 * layout, then hands over the grid and the hiding padding with getpulltorefresh. isrefreshing
 * shows the bar with a text while a load or save runs; refresh_fininsh hides it.
 */
public class RefreshHeadView extends LinearLayout {
	private LinearLayout headView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private int headContentHeight;

	public RefreshHeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
	}

	/**
	 * The bar, not attached to any parent.
	 */
	public View getview() {
		return headView;
	}

	public void getpulltorefresh(PullToRefreshGridView gridview, int paddingTop) {
		headContentHeight = Math.abs(paddingTop);
		refresh_fininsh();
	}

	public void isrefreshing(String string) {
		headView.setPadding(0, 0, 0, 0);
		progressBar.setVisibility(View.VISIBLE);
		arrowImageView.clearAnimation();
		arrowImageView.setVisibility(View.GONE);
		tipsTextview.setText(string);
		lastUpdatedTextView.setVisibility(View.GONE);
	}

	public void refresh_fininsh() {
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		progressBar.setVisibility(View.GONE);
		arrowImageView.clearAnimation();
		arrowImageView.setVisibility(View.VISIBLE);
		tipsTextview.setText("下拉刷新");
		lastUpdatedTextView.setVisibility(View.VISIBLE);
	}
}
