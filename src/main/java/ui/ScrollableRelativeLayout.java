package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;

/**
 * 支持左右滑动的布局
 * 
 */
public class ScrollableRelativeLayout extends RelativeLayout {

	/**
	 * 用于滚动效果
	 */
	private Scroller mScroller;

	/**
	 * 是否正在拖动
	 */
	private boolean mIsBeingDragged = false;

	/**
	 * 上一个x坐标
	 */
	private float mLastMotionX;

	/**
	 * 当前可滚动最大值
	 */
	private int mMaxScrollX;

	/**
	 * 滚动阈值
	 */
	private int mTouchSlop;

	private float density;

	public ScrollableRelativeLayout(Context context) {
		super(context);
		initial();
	}

	public ScrollableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initial();
	}

	public ScrollableRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initial();
	}

	/**
	 * 初始化数据,创建滚动器
	 */
	void initial() {
		mScroller = new Scroller(getContext());
		mTouchSlop = 30;
		density=getResources().getDisplayMetrics().density;
		// The row is 80 dp wider than the screen; e.g. density 2 gives mMaxScrollX 160 px, width
		// widthPixels+160 and height 120 px.
		mMaxScrollX = (int) ( density*80);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(mMaxScrollX
				+ getResources().getDisplayMetrics().widthPixels, (int)(density*60));
		this.setLayoutParams(lp);
	}

	/**
	 * 处理事件
	 * 
	 * @param e
	 */
	public void onDealTouchEvent(MotionEvent e) {
		final int action = e.getAction();
		final float x = e.getX();
		switch (action) {
		// 按下
		case MotionEvent.ACTION_DOWN:
			// 中断滚动
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		// 滚动
		case MotionEvent.ACTION_MOVE:
			// 不允许父组件截断事件
			getParent().getParent().requestDisallowInterceptTouchEvent(true);
			final float deltaX = mLastMotionX - x;
			mLastMotionX = x;
			final float oldX = getScrollX();
			final float newX = oldX + deltaX;
			// Offsets outside the open range (0, mMaxScrollX) are dropped, not clamped, so a fast
			// move can stop short of either end until ACTION_UP snaps it.
			if (newX > 0 && newX < mMaxScrollX ) {
				scrollTo((int) newX, getScrollY());
			}
			break;
		// 放开
		case MotionEvent.ACTION_UP:
			int mScrollXCurrent = getScrollX();
			// Snaps to the nearer end: with mMaxScrollX 160, offset 79 closes to 0 and 80 opens to
			// 160.
			if (mScrollXCurrent < mMaxScrollX / 2) {
				smoothScrollTo(0);
			} else {
				smoothScrollTo(mMaxScrollX);
			}
			break;
		}
	}

	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// Runs on each draw; invalidate keeps frames coming until the Scroller finishes.
		if (!mScroller.isFinished()) {
			if (mScroller.computeScrollOffset()) {
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = mScroller.getCurrX();
				int y = mScroller.getCurrY();

				if (oldX != x || oldY != y) {
					scrollTo(x, y);
				}

				invalidate();
			}
		}
	}

	/**
	 * 定点滚动
	 * 
	 * @param targetScrollX
	 */
	public void smoothScrollTo(int targetScrollX) {
		int dx = targetScrollX - getScrollX();
		int dy = getScrollY();
		int duration = 500;
		mScroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
		invalidate();
	}

}
