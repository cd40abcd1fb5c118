package ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * 图片点击状态变化类
 * */

public class StateImageView extends ImageView {
	/**
	 * 图片集合
	 * */
	private int[] drawables;
	/**
	 * 当前显示图片的单元
	 * */
	private int level = 0;
	/**
	 * 最大单元
	 * */
	private int maxLevel;
	/**
	 * 第一个动画
	 * */
	private Rotate3dAnimation firstAnimation;
	/**
	 * 第二个动画
	 * */
	private Rotate3dAnimation secondAnimation;

	/**
	 * 获取当前的显示内容所属Level
	 * */
	public int getCurrentLev() {
		return this.level;
	}

	public StateImageView(Context context) {
		this(context, null, 0);
	}

	public StateImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Every constructor ends here, which builds the animations that startAnimation() needs.
	 */
	public StateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		// 对第一个动画进行初始化
		firstAnimation = new Rotate3dAnimation(0, 90, 25 * density,
				25 * density, 0.0f, false);
		secondAnimation = new Rotate3dAnimation(-90, 0, 25 * density,
				25 * density, 0.0f, false);
		// 设定动画时间
		secondAnimation.setDuration(300);
		firstAnimation.setDuration(300);
		firstAnimation.setFillAfter(true);
		secondAnimation.setFillAfter(true);
		// 设置动画监听
		firstAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画完成之后转变图片并且启动下一个动画
				setImageResource(drawables[level]);
				StateImageView.this.startAnimation(secondAnimation);

			}
		});
	}

	/**
	 * 启动第一个动画
	 * */
	public void startAnimation() {
		// Cycles through the images; with 3 drawables level goes 0, 1, 2, 0.
		if (level != maxLevel) {
			level++;
		} else {
			level = 0;
		}
		startAnimation(firstAnimation);
	}

	/**
	 * 初始化图片
	 * 
	 * @param drawables
	 *            图片数组
	 * 
	 * @param level
	 *            当前显示的图片序号
	 * */
	public void setData(int[] drawables, int level) {
		this.drawables = drawables;
		this.level = level;
		maxLevel = drawables.length - 1;
		setImageResource(this.drawables[this.level]);
	}
}
