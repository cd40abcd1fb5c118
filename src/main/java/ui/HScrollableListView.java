package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged sideways: touches are passed to the ScrollableRelativeLayout
 * that is child 0 of the touched row.
 */
public class HScrollableListView extends ListView {
	// 位移阈值
	private int mTouchSlop = 30;

	private float mDownX;

	private float mDownY;

	// 超出位移阈值
	private boolean mSwiping = false;

	// 点击到的可滚动布局
	private ScrollableRelativeLayout mFocusedSrl;

	public HScrollableListView(Context context) {
		super(context);
	}

	public HScrollableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HScrollableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 事件
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleActionDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			return handleActionMove(ev);
		case MotionEvent.ACTION_UP:
			handleActionUp(ev);
			break;
		}

		return super.onTouchEvent(ev);
	}

	/**
	 * 按下
	 * 
	 * @param ev
	 */
	private void handleActionDown(MotionEvent ev) {
		// Each press starts a new gesture, with no swipe and no row yet.
		mSwiping = false;
		mFocusedSrl = null;
		mDownX = ev.getX();
		mDownY = ev.getY();
		// 判断点击到的是哪一项中需要移动的组件
		int mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
		// Each row must be a ViewGroup whose first child is a ScrollableRelativeLayout, or the
		// casts below throw ClassCastException.
		if (mDownPosition != AdapterView.INVALID_POSITION) {
			ViewGroup item = (ViewGroup) getChildAt(mDownPosition
					- getFirstVisiblePosition());
			mFocusedSrl = (ScrollableRelativeLayout) item.getChildAt(0);
			if (mFocusedSrl != null) {
				mFocusedSrl.onDealTouchEvent(ev);
			}
		}
	}

	/**
	 * 移动
	 * 
	 * @param ev
	 * 
	 * @return
	 */
	private boolean handleActionMove(MotionEvent ev) {
		if (mFocusedSrl == null) {
			// 移动不在有效范围内，走正常的事件流
			return super.onTouchEvent(ev);
		}
		// 横向位移
		float differentDistanceX = ev.getX() - mDownX;
		// 垂直位移
		float differentDistanceY = ev.getY() - mDownY;
		// A horizontal swipe needs X to dominate, X above 30 px and Y below 30 px; e.g. dx=40,
		// dy=10 qualifies, dx=40, dy=35 does not. Once it qualifies, the row follows the finger
		// for the rest of the gesture.
		if (mSwiping || Math.abs(differentDistanceX) > Math.abs(differentDistanceY)
				&& Math.abs(differentDistanceX) > mTouchSlop
				&& Math.abs(differentDistanceY) < mTouchSlop) {
			// 判断出位移阈值,丢弃此事件序列
			mSwiping = true;
			// The copy goes back through onTouchEvent as ACTION_CANCEL and reaches super, which
			// ends the list's own press and scroll handling for this gesture.
			MotionEvent cancelEvent = MotionEvent.obtain(ev);
			int pointerIndex = ev.getActionIndex();
			cancelEvent
					.setAction(MotionEvent.ACTION_CANCEL | (pointerIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
			onTouchEvent(cancelEvent);
			if (mSwiping) {
				// 判断是否满足位移阈值，满足的话就移动上次的点到current，然后后续的屏蔽
				mFocusedSrl.onDealTouchEvent(ev);
				return true;
			} else {
				return super.onTouchEvent(ev);
			}
		}

		// Moves below the threshold go to the list's own handling, so it can scroll for them.
		return super.onTouchEvent(ev);
	}

	/**
	 * 放上
	 * 
	 * @param ev
	 */
	private void handleActionUp(MotionEvent ev) {
		if (mFocusedSrl == null) {
			return;
		}
		// The row gets ACTION_UP, and focus is cleared, only after a swipe was recognized.
		if (mSwiping) {
			mFocusedSrl.onDealTouchEvent(ev);
			// 取消选中
			mFocusedSrl = null;
		}
	}

}
