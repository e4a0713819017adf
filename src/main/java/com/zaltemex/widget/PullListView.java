/*
 * Extends ListView with a hidden header row and footer row that are revealed by dragging down at
 * the top or up at the bottom of the list. onScroll records which rows are visible, and
 * onTouchEvent uses those positions to begin tracking a pull. As the drag grows, each end moves
 * through DONE, PULL_TO_REFRESH and RELEASE_TO_REFRESH, and a release past the threshold enters
 * REFRESHING and calls the OnRefreshListener with true for the top or false for the bottom. The
 * update methods map each state to padding, arrow animation, progress and label. An end leaves
 * REFRESHING only through reset(), and hasMore decides whether the footer shows anything and
 * whether a bottom pull is reported.
 */
package com.zaltemex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltemex.R;

public class PullListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Receives onRefresh; may stay null, in which case completed pulls still change state but
	 * notify no one.
	 */
	private OnRefreshListener refreshListener;
	private View headerView;
	/**
	 * Measured natural height of the header layout. Both header and footer are hidden by a
	 * negative padding of this size, and it is also the pull threshold in scaled drag units.
	 */
	private int headerHeight;
	private ImageView headerArrow;
	private TextView headerTipsText;
	private View headerProgress;
	private RotateAnimation headerArrowDown;
	private RotateAnimation headerArrowUp;
	/**
	 * Set on entering RELEASE_TO_REFRESH so that a drag back into PULL_TO_REFRESH plays the
	 * reverse arrow animation once; cleared on release or cancel.
	 */
	private boolean headerFlip;
	/**
	 * Holds one of the state constants below; it starts at DONE and returns to it after each pull.
	 */
	private int headerState;
	private int firstVisibleItem;
	/**
	 * Fed by onScroll; lastVisibleItem is one past the last visible position, so it equals
	 * totalItemCount exactly when the final row, the footer, is on screen.
	 */
	private int totalItemCount, lastVisibleItem;
	private boolean isTop = true;
	/**
	 * Touch origin for the header pull and for the horizontal check; footerDownY is the separate
	 * origin for the footer pull, so each end measures from the moment its own tracking began.
	 */
	private int downX, downY, footerDownY;
	/**
	 * True while the current gesture counts as a pull at that end; set on down, or mid-move once
	 * the list reaches that end, and cleared on release or cancel.
	 */
	private boolean headerTracking, footerTracking;
	/**
	 * pullable gates the header pull and refreshable gates the footer pull in onTouchEvent;
	 * neither affects a refresh already running.
	 */
	private boolean refreshable = true, pullable = true;
	private final static int RELEASE_TO_REFRESH = 0;
	private final static int PULL_TO_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;
	private final static int LOADING = 4;
	private int footerState;
	private View footerView;
	private ImageView footerArrow;
	private View footerProgress;
	private TextView footerTipsText;
	private RotateAnimation footerArrowDown;
	private RotateAnimation footerArrowUp;
	private boolean footerFlip;
	private String pullDownLabel;
	private String pullUpLabel;
	private String releaseDownLabel;
	private String releaseUpLabel;
	private LayoutInflater inflater;
	private int pullArrowRes = R.drawable.arrow_01;
	private int releaseArrowRes = R.drawable.arrow_02;
	/**
	 * When false, footer contents stay hidden and a bottom pull is not reported; a top refresh
	 * sets it back to true.
	 */
	private boolean hasMore=true;
	public PullListView(Context context) {
		super(context);
		init(context, null, -1);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, -1);

	}

	public PullListView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init(context, attrs, style);
	}

	/**
	 * Resolves the four labels, inflates and hides the header and footer, registers this view as
	 * its own scroll listener and builds the arrow animations. A style of -1 means no default
	 * style was given, so attributes are read without one.
	 */
	@SuppressLint("NewApi")
	private void init(Context context, AttributeSet attrs, int style) {

		if (attrs != null) {
			final TypedArray a;
			if (style == -1) {
				a = context.obtainStyledAttributes(attrs, R.styleable.PullListView);
			} else {
				a = context.obtainStyledAttributes(attrs, R.styleable.PullListView, style, 0);
			}
			// A label left unset in XML falls back to the string resource.
			if (a.hasValue(R.styleable.PullListView_fromBottomPullLabel)) {
				pullUpLabel = a.getString(R.styleable.PullListView_fromBottomPullLabel);
			} else {
				pullUpLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
			}

			if (a.hasValue(R.styleable.PullListView_fromBottomReleaseLabel)) {
				releaseUpLabel = a.getString(R.styleable.PullListView_fromBottomReleaseLabel);
			} else {
				releaseUpLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
			}

			if (a.hasValue(R.styleable.PullListView_pullLabel)) {
				pullDownLabel = a.getString(R.styleable.PullListView_pullLabel);
			} else {
				pullDownLabel = context.getString(R.string.pull_to_refresh_pull_label);
			}

			if (a.hasValue(R.styleable.PullListView_releaseLabel)) {
				releaseDownLabel = a.getString(R.styleable.PullListView_releaseLabel);
			} else {
				releaseDownLabel = context.getString(R.string.pull_to_refresh_release_label);
			}

			// The TypedArray must be recycled after the last read.
			a.recycle();
		} else {
			pullUpLabel = context.getString(R.string.pull_to_refresh_from_bottom_pull_label);
			releaseUpLabel = context.getString(R.string.pull_to_refresh_from_bottom_release_label);
			pullDownLabel = context.getString(R.string.pull_to_refresh_pull_label);
			releaseDownLabel = context.getString(R.string.pull_to_refresh_release_label);
		}
		// No solid cache color while scrolling and no visible highlight on pressed rows.
		this.setCacheColorHint(Color.TRANSPARENT);
		this.setSelector(new ColorDrawable(this.getResources().getColor(R.color.transparent)));

		inflater = LayoutInflater.from(context);
		// Inflated without a parent, so it has no layout params and measureView measures it with
		// MATCH_PARENT/WRAP_CONTENT defaults.
		headerView = inflater.inflate(R.layout.listview_header, null);
		headerArrow = (ImageView) headerView.findViewById(R.id.head_arrowImageView);
		headerArrow.setMinimumWidth(70);
		headerArrow.setMinimumHeight(50);
		headerProgress = headerView.findViewById(R.id.head_progressBar);
		headerTipsText = (TextView) headerView.findViewById(R.id.head_tipsTextView);
		// The header is not attached yet, so it is measured by hand to learn its height; a 60 px
		// header then gets a top padding of -60, collapsing it out of sight.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		headerView.invalidate();
		// Added as not selectable, so the header cannot be chosen as a list item.
		this.addHeaderView(headerView, null, false);
		footerView = inflater.inflate(R.layout.listview_footer, null);
		footerArrow = (ImageView) footerView.findViewById(R.id.foot_arrowImageView);
		footerArrow.setMinimumWidth(70);
		footerArrow.setMinimumHeight(50);
		footerProgress = footerView.findViewById(R.id.foot_progressBar);
		footerTipsText = (TextView) footerView.findViewById(R.id.foot_tipsTextView);
		// The footer is hidden by the header's height, not its own, since only the header was
		// measured.
		footerView.setPadding(0, 0, 0, -1 * headerHeight);
		footerView.invalidate();
		this.addFooterView(footerView, null, false);
		// Registering itself keeps firstVisibleItem, lastVisibleItem and totalItemCount current;
		// ListView holds a single scroll listener, so setting another one would stop these
		// updates.
		this.setOnScrollListener(this);
		// Flips the arrow 180 degrees about its center in 250 ms, and fillAfter keeps it flipped
		// afterwards; the ArrowUp animations turn it back in 200 ms.
		headerArrowDown = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		headerArrowDown.setInterpolator(new LinearInterpolator());
		headerArrowDown.setDuration(250);
		headerArrowDown.setFillAfter(true);

		headerArrowUp = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		headerArrowUp.setInterpolator(new LinearInterpolator());
		headerArrowUp.setDuration(200);
		headerArrowUp.setFillAfter(true);
		footerArrowDown = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		footerArrowDown.setInterpolator(new LinearInterpolator());
		footerArrowDown.setDuration(250);
		footerArrowDown.setFillAfter(true);
		footerArrowUp = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		footerArrowUp.setInterpolator(new LinearInterpolator());
		footerArrowUp.setDuration(200);
		footerArrowUp.setFillAfter(true);
		headerState = DONE;
		footerState = DONE;

		// Disables the platform overscroll effect at both ends of the list.
		this.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	/**
	 * Runs the pull state machines for both ends, then passes the event on to ListView; mostly
	 * horizontal moves are the exception and return true without reaching it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			// Header tracking starts here only when the first row, the header, is visible;
			// otherwise it may start later in ACTION_MOVE once the list reaches the top.
			if (firstVisibleItem == 0 && !headerTracking) {
				headerTracking = true;
			}
			if (lastVisibleItem == totalItemCount && !footerTracking) {
				footerTracking = true;
				footerDownY = (int) ev.getY();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// On release or cancel, a pull past the threshold becomes REFRESHING and notifies the
			// listener. A shorter pull falls back to DONE.
			if (headerState != REFRESHING && headerState != LOADING) {
				if (headerState == DONE) {
				}
				// PULL_TO_REFRESH at release means the threshold was not reached, so the header
				// collapses again.
				if (headerState == PULL_TO_REFRESH) {
					headerState = DONE;
					updateHeaderView();
				}
				// Past the threshold the header stays at full height and the listener is asked to
				// refresh from the top.
				if (headerState == RELEASE_TO_REFRESH) {
					headerState = REFRESHING;
					updateHeaderView();
					isTop = true;
					notifyRefresh(isTop);
				}
			}
			// Cleared so the next gesture decides afresh whether to track the header.
			headerTracking = false;
			headerFlip = false;
			// Same rules for the footer; when both ends are visible, one release can complete both
			// pulls.
			if (footerState != REFRESHING && footerState != LOADING) {
				if (footerState == DONE) {
				}
				if (footerState == PULL_TO_REFRESH) {
					footerState = DONE;
					updateFooterView();
				}
				// The footer reached the threshold: it shows at full height and a bottom refresh
				// is requested, which notifyRefresh drops while hasMore is false.
				if (footerState == RELEASE_TO_REFRESH) {
					footerState = REFRESHING;
					updateFooterView();
					isTop = false;
					notifyRefresh(isTop);
				}
			}
			footerTracking = false;
			footerFlip = false;

			break;
		case MotionEvent.ACTION_MOVE:
			int moveY = (int) ev.getY();
			// mostly horizontal drag: consume it without pull handling
			if (Math.abs(ev.getX() - downX) > Math.abs(moveY - downY)) {
				// Returning here also skips super.onTouchEvent, so the list does not scroll for
				// this event.
				return ret;
			}

			// When the list reaches the top mid-gesture, the drag origin moves to the current
			// point, so the pull distance counts only from there.
			if (!headerTracking && firstVisibleItem == 0) {
				headerTracking = true;
				downY = moveY;
			}
			// The blocks below run in order on one event, so a state set by an earlier block is
			// acted on by the later ones; DONE becomes PULL_TO_REFRESH and gets its padding in the
			// same move.
			if (pullable && headerState != REFRESHING && headerTracking && headerState != LOADING) {
				if (headerState == RELEASE_TO_REFRESH) {
					// Keeps the list pinned at the top while the pull is in progress.
					setSelection(0);
					// The drag is divided by 3, so a 60 px header needs a 180 px drag to arm the
					// refresh; dropping back below that disarms it, and returning to or above the
					// origin cancels it.
					if (((moveY - downY) / 3 < headerHeight) && (moveY - downY) > 0) {
						headerState = PULL_TO_REFRESH;
						updateHeaderView();
					} else if (moveY - downY <= 0) {
						headerState = DONE;
						updateHeaderView();
					}
				}

				if (headerState == PULL_TO_REFRESH) {
					setSelection(0);
					if ((moveY - downY) / 3 >= headerHeight) {
						headerState = RELEASE_TO_REFRESH;
						headerFlip = true;
						updateHeaderView();
					} else if (moveY - downY <= 0) {
						headerState = DONE;
						updateHeaderView();
					}
				}

				if (headerState == DONE) {
					if (moveY - downY > 0) {
						headerState = PULL_TO_REFRESH;
						updateHeaderView();
					}
				}

				if (headerState == PULL_TO_REFRESH) {
					// The header slides in at a third of the finger's speed: with headerHeight 60
					// and a 90 px drag, padding is -60 + 30 = -30, showing half the header.
					headerView.setPadding(0, (-1 * headerHeight) + ((moveY - downY) / 3), 0, 0);

				}

				if (headerState == RELEASE_TO_REFRESH) {
					// Past the threshold the padding turns positive, so the header keeps growing
					// with space above it; a 240 px drag with a 60 px header gives 20.
					headerView.setPadding(0, ((moveY - downY) / 3) - headerHeight, 0, 0);
				}
			}

			// Mirrors the header logic for the bottom, with the distance measured upward from
			// footerDownY.
			if (!footerTracking && lastVisibleItem == totalItemCount) {
				footerTracking = true;
				footerDownY = moveY;
			}
			if (refreshable && footerState != REFRESHING && footerTracking && footerState != LOADING) {
				if (footerState == RELEASE_TO_REFRESH) {
					// Keeps the last row in view while the footer is being pulled.
					setSelection(totalItemCount - 1);
					if ((footerDownY - moveY) / 3 < headerHeight && (footerDownY - moveY) > 0) {
						footerState = PULL_TO_REFRESH;
						updateFooterView();
					} else if (footerDownY - moveY <= 0) {
						footerState = DONE;
						updateFooterView();
					}
				}
				if (footerState == PULL_TO_REFRESH) {
					setSelection(totalItemCount - 1);
					if ((footerDownY - moveY) / 3 >= headerHeight) {
						footerState = RELEASE_TO_REFRESH;
						footerFlip = true;
						updateFooterView();
					} else if (footerDownY - moveY < 0) {
						footerState = DONE;
						updateFooterView();
					}
				}
				if (footerState == DONE) {
					if (footerDownY - moveY > 0) {
						footerState = PULL_TO_REFRESH;
						updateFooterView();
					}
				}

				// The positive-distance check keeps the footer from being pushed past its hidden
				// offset.
				if (footerState == PULL_TO_REFRESH && (footerDownY - moveY) > 0) {

					footerView.setPadding(0, 0, 0, (-1 * headerHeight) + ((footerDownY - moveY) * 1 / 3));
				}
				if (footerState == RELEASE_TO_REFRESH) {
					footerView.setPadding(0, 0, 0, ((footerDownY - moveY) / 3) - headerHeight);

				}
			}
			break;
		}
		// All other cases, pulls included, still reach ListView, so ordinary scrolling goes on
		// alongside them.
		ret = super.onTouchEvent(ev);
		return ret;
	}

	/**
	 * Applies the visuals for headerState; REFRESHING sets the top padding to 0, so the whole
	 * header stays visible until reset() moves it to DONE.
	 */
	private void updateHeaderView() {
		switch (headerState) {
		case RELEASE_TO_REFRESH:
			headerArrow.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			headerTipsText.setVisibility(View.VISIBLE);
			headerArrow.clearAnimation();
			headerArrow.startAnimation(headerArrowDown);
			headerTipsText.setText(releaseDownLabel);
			break;
		case PULL_TO_REFRESH:
			headerProgress.setVisibility(View.GONE);
			headerTipsText.setVisibility(View.VISIBLE);
			headerArrow.clearAnimation();
			headerArrow.setVisibility(View.VISIBLE);
			// Only a return from RELEASE_TO_REFRESH, marked by headerFlip, plays the arrow back;
			// clearing the flag makes it play once.
			if (headerFlip) {
				headerFlip = false;
				headerArrow.clearAnimation();
				headerArrow.startAnimation(headerArrowUp);
				headerTipsText.setText(pullDownLabel);
			} else {
				headerTipsText.setText(pullDownLabel);
			}
			break;
		case REFRESHING:
			headerView.setPadding(0, 0, 0, 0);
			headerProgress.setVisibility(View.VISIBLE);
			headerArrow.clearAnimation();
			headerArrow.setVisibility(View.GONE);
			headerTipsText.setText("正在加载...");
			break;
		case DONE:
			// Collapses the header to its hidden offset and restores the pull arrow image.
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
			headerProgress.setVisibility(View.GONE);
			headerArrow.clearAnimation();
			headerArrow.setImageResource(pullArrowRes);
			headerTipsText.setText("下拉刷新");
			break;
		}
	}

	/**
	 * Hides the footer's children only; footerView itself stays in the list, and its padding still
	 * follows footerState.
	 */
	private void hideFooter() {
		footerArrow.setVisibility(View.GONE);
		footerProgress.setVisibility(View.GONE);
		footerTipsText.setVisibility(View.GONE);
	}

	/**
	 * Same mapping as updateHeaderView, but each state first checks hasMore and only hides the
	 * contents when there is nothing more to load.
	 */
	private void updateFooterView() {

		switch (footerState) {
		case RELEASE_TO_REFRESH:
			if(hasMore) {
				footerArrow.setVisibility(View.VISIBLE);
				footerProgress.setVisibility(View.GONE);
				footerTipsText.setVisibility(View.VISIBLE);
				footerArrow.clearAnimation();
				footerArrow.startAnimation(footerArrowDown);
				footerTipsText.setText(releaseUpLabel);
			} else {
				hideFooter();
			}
			break;
		case PULL_TO_REFRESH:
			if(hasMore) {
				footerProgress.setVisibility(View.GONE);
				footerTipsText.setVisibility(View.VISIBLE);
				footerArrow.clearAnimation();
				footerArrow.setVisibility(View.VISIBLE);
				if (footerFlip) {
					footerFlip = false;
					footerArrow.clearAnimation();
					footerArrow.startAnimation(footerArrowUp);
					footerTipsText.setText(pullUpLabel);
				} else {
					footerTipsText.setText(pullUpLabel);
				}
			} else {
				// The flag is cleared even while hidden, so a stale flip cannot replay the arrow
				// animation after hasMore turns true.
				if (footerFlip) {
					footerFlip = false;
				}
				hideFooter();
			}
			break;
		case REFRESHING:
			footerView.setPadding(0, 0, 0, 0);
			if(hasMore) {
				footerProgress.setVisibility(View.VISIBLE);
				footerArrow.clearAnimation();
				footerArrow.setVisibility(View.GONE);
				footerTipsText.setText("正在加载...");
			} else {
				hideFooter();
			}
			break;
		case DONE:
			footerView.setPadding(0, 0, 0, -1 * headerHeight);
			if(hasMore) {
				footerProgress.setVisibility(View.GONE);
				footerArrow.clearAnimation();
				footerArrow.setImageResource(releaseArrowRes);
				footerTipsText.setText("上拉加载更多");
			} else {
				hideFooter();
			}
			break;
		}
	}

	/**
	 * Enables or disables pulling the header in onTouchEvent.
	 */
	public void setPullable(boolean pullable) {
		this.pullable = pullable;
	}

	/**
	 * Enables or disables pulling the footer in onTouchEvent.
	 */
	public void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/**
	 * Called when a refresh finishes; returns both ends to DONE, which collapses them to their
	 * hidden offsets.
	 */
	public void reset() {
		headerState = DONE;
		footerState = DONE;
		updateHeaderView();
		updateFooterView();
	}

	/**
	 * A bottom request is dropped while hasMore is false; a top request first sets hasMore to
	 * true, so bottom loading works again after a full refresh.
	 */
	private void notifyRefresh(boolean isTop) {
		if(!isTop) {
			if(!hasMore) {
				return;
			}
		} else {
			hasMore = true;
		}
		
		if (this.refreshListener != null)
			refreshListener.onRefresh(isTop);
	}

	/**
	 * Measures a detached view, using MATCH_PARENT/WRAP_CONTENT params when it has none. The
	 * height is exact only for a positive fixed height; otherwise it is unconstrained, so the view
	 * reports its natural height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int height;
		if (lpHeight > 0) {
			height = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(width, height);
	}

	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}

	public void setIsTop(boolean isTop) {
		this.isTop = isTop;
	}

	/**
	 * onRefresh receives true for a pull at the top and false for a pull at the bottom.
	 */
	public interface OnRefreshListener {
		public void onRefresh(boolean isTop);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * The counts passed in include the header and footer rows added in init.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
		this.firstVisibleItem = firstVisibleItem;
	}
	
	/**
	 * Takes effect on the next footer update; the current footer visuals are not redrawn here.
	 */
	public void setHasMore(boolean has) {
		hasMore = has;
	}

}
