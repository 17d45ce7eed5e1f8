/*
 * Holds a main button and a fan of item images in one layer. The constructor adds the items hidden
 * and the button last, so the button draws above them. onLayout clamps the button center, taken
 * from posX and posY, into the window's visible area, then lays the items on a quarter circle
 * turned by menuPosition. ButtonTouchListener turns a tap into openMenu or shutMenu and, when
 * movable, a drag into setPosition, whose requestLayout repositions everything.
 */
package com.ai.ipu.mobile.ui.comp.menu;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 路径菜单: 铺满父布局的一层, 上面有一个主按钮, 点它时菜单项以按钮为圆心呈90度扇形展开, 再点收起。
 * 只有按钮和菜单项接收触摸, 其余地方的触摸交给下层的视图。
 */
public class PathMenu extends FrameLayout {

	/**
	 * 主按钮所在的屏幕区域, 菜单项朝屏幕中间展开
	 */
	public enum Position {
		LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM
	}

	private final Window window;
	private final ImageView button;
	private final ImageView[] items;
	private final boolean movable;
	/** 主按钮中心的屏幕坐标 */
	private int posX, posY;
	/**
	 * Region saved by the last openMenu, which onLayout reads for the fan direction; it starts as
	 * LEFT_TOP.
	 */
	private Position menuPosition = Position.LEFT_TOP;
	private boolean opened;

	/**
	 * @param window 所在窗口, 按钮限制在它的可见区域内(避开状态栏和导航栏)
	 * @param itemIds 各菜单项的图片资源id
	 * @param drawableId 主按钮的图片资源id
	 * @param movable 主按钮能否拖动
	 */
	public PathMenu(Window window, Context context, int[] itemIds, int drawableId, boolean movable) {
		super(context);
		this.window = window;
		this.movable = movable;
		items = new ImageView[itemIds.length];
		for (int i = 0; i < itemIds.length; i++) {
			items[i] = new ImageView(context);
			items[i].setImageResource(itemIds[i]);
			items[i].setVisibility(GONE);
			items[i].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An item click only closes the menu; this class sets no other action on
					// items.
					shutMenu(menuPosition);
				}
			});
			addView(items[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		button = new ImageView(context);
		button.setImageResource(drawableId);
		button.setOnTouchListener(new ButtonTouchListener());
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// 代码创建时没有布局文件, 这里补调一次, 让子类在此设置初始位置
		onFinishInflate();
	}

	/**
	 * 把主按钮中心移到屏幕坐标(x, y), 超出窗口可见区域的部分会被收回
	 */
	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
		requestLayout();
	}

	/**
	 * 主按钮当前所在的屏幕区域
	 */
	private Position getPosition() {
		// For example, on a 1080 by 1920 display, posX 300 and posY 1500 count as left and not
		// top, which gives LEFT_BOTTOM.
		boolean left = posX < getResources().getDisplayMetrics().widthPixels / 2;
		boolean top = posY < getResources().getDisplayMetrics().heightPixels / 2;
		return top ? (left ? Position.LEFT_TOP : Position.RIGHT_TOP) : (left ? Position.LEFT_BOTTOM : Position.RIGHT_BOTTOM);
	}

	/**
	 * 按按钮所在区域p展开菜单项
	 */
	public void openMenu(Position p) {
		menuPosition = p;
		opened = true;
		for (ImageView item : items) {
			item.setVisibility(VISIBLE);
		}
	}

	/**
	 * 收起菜单项
	 */
	public void shutMenu(Position p) {
		opened = false;
		for (ImageView item : items) {
			item.setVisibility(GONE);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int[] loc = new int[2];
		getLocationOnScreen(loc);
		Rect frame = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(frame);
		// The visible frame is in screen coordinates; shifting it by this view's screen origin
		// puts it in the same space as bounds.
		frame.offset(-loc[0], -loc[1]);
		Rect bounds = new Rect(0, 0, right - left, bottom - top);
		// 取不到窗口可见区域(不相交)时保持整个视图
		bounds.intersect(frame);
		int bw = button.getMeasuredWidth(), bh = button.getMeasuredHeight();
		// Keeps the whole button inside bounds. With bounds 0 to 1080 and bw 100, cx lies between
		// 50 and 1030, so posX 1070 with loc 0 lands at 1030. Writing bw - bw / 2 keeps odd widths
		// flush with the edge.
		int cx = Math.max(bounds.left + bw / 2, Math.min(posX - loc[0], bounds.right - bw + bw / 2));
		int cy = Math.max(bounds.top + bh / 2, Math.min(posY - loc[1], bounds.bottom - bh + bh / 2));
		button.layout(cx - bw / 2, cy - bh / 2, cx - bw / 2 + bw, cy - bh / 2 + bh);

		// 菜单项在半径为按钮边长两倍的四分之一圆弧上均匀分布, 朝屏幕中间
		int radius = 2 * Math.max(bw, bh);
		// sx is +1 for the left positions, so items go rightward. sy is +1 for the top positions,
		// because screen y grows downward.
		int sx = (menuPosition == Position.LEFT_TOP || menuPosition == Position.LEFT_BOTTOM) ? 1 : -1;
		int sy = (menuPosition == Position.LEFT_TOP || menuPosition == Position.RIGHT_TOP) ? 1 : -1;
		for (int i = 0; i < items.length; i++) {
			// Angles run evenly from 0 to 90 degrees, and a single item sits at 45, which also
			// avoids dividing by zero. For example, 3 items with radius 200 at LEFT_TOP get
			// offsets (200,0), (141,141) and (0,200).
			double angle = items.length == 1 ? Math.PI / 4 : Math.PI / 2 * i / (items.length - 1);
			int x = cx + sx * (int) (radius * Math.cos(angle));
			int y = cy + sy * (int) (radius * Math.sin(angle));
			int w = items[i].getMeasuredWidth(), h = items[i].getMeasuredHeight();
			items[i].layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
		}
	}

	/**
	 * 轻点主按钮时展开或收起菜单; 可拖动时, 移动超过触摸阈值就改为拖动按钮, 松手时不再算作点击
	 */
	private class ButtonTouchListener implements OnTouchListener {
		private float downX, downY;
		private boolean dragging;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				// Once dragging starts it stays on for the rest of the gesture, so moving back
				// inside the slop still follows the finger. The finger's point becomes the button
				// center.
				if (movable && (dragging || Math.abs(event.getRawX() - downX) > slop || Math.abs(event.getRawY() - downY) > slop)) {
					dragging = true;
					setPosition((int) event.getRawX(), (int) event.getRawY());
				}
				break;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					if (opened) {
						shutMenu(menuPosition);
					} else {
						openMenu(getPosition());
					}
				}
				break;
			default:
				break;
			}
			// Returning true consumes every event, so MOVE and UP keep arriving here and the
			// ImageView's own click handling never runs.
			return true;
		}
	}
}
