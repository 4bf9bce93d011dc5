package com.garravia.edt.page;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garravia.edt.MainActivity;

/**
 * Base of every page: a view group that the page inflates its layout into and that PageManager
 * shows, hides and brings to front. Pages are built with the MainActivity as their context.
 */
public abstract class Page extends FrameLayout
{
	protected final MainActivity activity;

	/**
	 * The constructor used when the page is inflated from a layout.
	 */
	public Page(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public Page(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Throws ClassCastException for any other context, so a page can only be built inside
		// MainActivity.
		activity = (MainActivity) context;
	}

	public MainActivity getActivity() {
		return activity;
	}

	/**
	 * Called by PageManager each time the page is shown.
	 */
	public abstract void show();
}
