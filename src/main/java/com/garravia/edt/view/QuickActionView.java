/*
 * Shows a caller-supplied view in a full-width popup above or below an anchor view, with an arrow
 * pointing at the anchor's centre. show reads the screen size and stores the anchor's screen
 * bounds in mRect. prepare then computes the side margins, onTop, popupY and the height, and
 * finalShow uses those fields to pick the arrow and the animation and to display the popup. The
 * three must run in that order, which show does.
 */
package com.garravia.edt.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garravia.edt.R;
import com.garravia.edt.util.Util;

public class QuickActionView extends PopupWindow {

	private static final String TAG = QuickActionView.class.getSimpleName();

	private Context context;
	private ViewGroup content;

	private int screenWidth, screenHeight;
	private int tabsWidth;

	/**
	 * The anchor's bounds in screen coordinates, written by show and read by prepare and
	 * finalShow.
	 */
	private final Rect mRect = new Rect();

	/**
	 * Both are results of prepare: the popup's top y on screen, and whether it sits above the
	 * anchor.
	 */
	private int popupY;
	private boolean onTop;

	public QuickActionView(final Context context) {
		super(context);

		this.context = context;

		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		setContentView(LayoutInflater.from(context).inflate(
				R.layout.quick_action, null));

		content = (ViewGroup) getContentView().findViewById(R.id.qa_content);

		// Dismiss the popup when a touch falls outside the content area
		setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean intercept = false;

				View content = getContentView().findViewById(R.id.qa_content);

				float pointX = event.getRawX();
				float pointY = event.getRawY();

				int[] screenLocation = new int[2];
				content.getLocationOnScreen(screenLocation);

				// The hit box is the content view's screen rectangle, narrowed by its left and
				// right padding. A touch outside it dismisses the popup and is consumed, while
				// touches inside return false so the popup's own views handle them.
				if (pointX < screenLocation[0] + content.getPaddingLeft()
						|| pointY < screenLocation[1]
						|| pointX > screenLocation[0] + content.getWidth()
								- content.getPaddingRight()
						|| pointY > screenLocation[1] + content.getHeight()) {
					dismiss();

					intercept = true;
				}

				return intercept;
			}
		});

		// Any background must be set for outside touches to reach the popup.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Any earlier child is removed, so the content area always holds exactly the view last passed
	 * in.
	 */
	public void setView(View v) {
		content.removeAllViews();
		content.addView(v);
	}

	public void show(View anchor) {
		screenWidth = Util.getScreenWidth();
		screenHeight = Util.getScreenHeight();

		setWidth(screenWidth);
		tabsWidth = (int) context.getResources().getDimension(
				R.dimen.tabs_width);

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		// For example, an anchor at (100, 400) that is 200 by 50 gives the rect (100, 400, 300,
		// 450), with centre x 200.
		mRect.set(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		getContentView().setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

		// Second pass measures again with the margins set by the first one
		prepare(anchor);
		prepare(anchor);

		finalShow(anchor);
	}

	public void prepare(View anchor) {
		// Measuring at the exact screen width with an unspecified height gives the content's full
		// natural height, which the code below reads as rootHeight.
		getContentView().measure(
				View.MeasureSpec.makeMeasureSpec(screenWidth,
						View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		int screenWidth = Util.getScreenWidth();
		// The arrow position is measured from the right edge of the tabs area, so the tab width is
		// subtracted from the anchor's centre x.
		int arrowPointX = mRect.centerX() - tabsWidth;

		// Fifteen percent of the screen width is shared between the two side margins according to
		// which quarter the arrow falls in. With a width of 1000, marginSize is 150: the left
		// quarter gives 15+tabs and 135, the right quarter gives 135+tabs and 15, and the middle
		// gives 75+tabs and 75.
		int marginSize = (int) (screenWidth * 0.15f);

		if (arrowPointX <= screenWidth / 4) {
			setMargins((int) (marginSize * 0.1f) + tabsWidth,
					(int) (marginSize * 0.9f));
		} else if (arrowPointX >= screenWidth * 3 / 4) {
			setMargins((int) (marginSize * 0.9f) + tabsWidth,
					(int) (marginSize * 0.1f));
		} else {
			setMargins(marginSize / 2 + tabsWidth, marginSize / 2);
		}

		int rootHeight = getContentView().getMeasuredHeight();

		int offset = mRect.height() / 2;

		// The popup goes on whichever side of the anchor has more screen space, and ties put it
		// below.
		onTop = mRect.top > screenHeight - mRect.bottom;

		// The popup overlaps the anchor by half its height. Above an anchor with top 400 and
		// height 50, a content 300 tall gets popupY = 400 - 300 + 25 = 125; below it, popupY = 450
		// - 25 = 425.
		popupY = onTop ? mRect.top - rootHeight + offset : mRect.bottom
				- offset;

		// The space available runs from the screen edge to the anchor's vertical centre, on the
		// side that was chosen.
		int availableHeight = onTop ? mRect.top + offset : screenHeight
				- mRect.bottom + offset;

		// Height is capped to the available space, and set back to WRAP_CONTENT when it fits.
		if (rootHeight > availableHeight) {
			setHeight(availableHeight);
		} else {
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	public void finalShow(View anchor) {
		View root = getContentView();

		// A popup above the anchor points down at it, and one below points up. Only the chosen
		// arrow is visible, and the other stays INVISIBLE so it keeps its space.
		int arrowId = onTop ? R.id.qa_arrow_down : R.id.qa_arrow_up;
		View arrow = root.findViewById(arrowId);
		View arrowUp = root.findViewById(R.id.qa_arrow_up);
		View arrowDown = root.findViewById(R.id.qa_arrow_down);

		if (arrowId == R.id.qa_arrow_up) {
			arrowUp.setVisibility(View.VISIBLE);
			arrowDown.setVisibility(View.INVISIBLE);
		} else if (arrowId == R.id.qa_arrow_down) {
			arrowUp.setVisibility(View.INVISIBLE);
			arrowDown.setVisibility(View.VISIBLE);
		}

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
		// The arrow is centred on the anchor's x by setting its left margin to the centre minus
		// half the arrow's measured width.
		param.leftMargin = mRect.centerX() - arrow.getMeasuredWidth() / 2;

		setAnimationStyle(onTop ? R.style.PopUp : R.style.PopDown);
		// The popup is as wide as the screen, so horizontal centring puts it at x 0, and popupY is
		// the offset from the top.
		showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, popupY);
	}

	/**
	 * The header and footer get the same left and right margins, and the content wrapper gets them
	 * as padding, so all three line up.
	 */
	public void setMargins(int leftMargin, int rightMargin) {
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) getContentView()
				.findViewById(R.id.qa_header).getLayoutParams();
		param.leftMargin = leftMargin;
		param.rightMargin = rightMargin;

		param = (LinearLayout.LayoutParams) getContentView().findViewById(
				R.id.qa_footer).getLayoutParams();
		param.leftMargin = leftMargin;
		param.rightMargin = rightMargin;

		getContentView().findViewById(R.id.qa_content_wrapper).setPadding(
				leftMargin, 0, rightMargin, 0);
	}
}
