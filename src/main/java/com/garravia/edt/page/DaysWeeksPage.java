/*
 * Hosts a days list and a weeks list that are built elsewhere, and switches between them, a
 * spinner, an empty message and a retry button. setEDTViews stores both views and adds them to
 * their containers. detachAndGetDaysList and detachAndGetWeeksList remove those views again so
 * they can be placed in another parent. isActive reports whether the days container currently
 * holds a child.
 */
package com.garravia.edt.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garravia.edt.R;
import com.garravia.edt.GarraVia;

public class DaysWeeksPage extends Page
{
	// Attributs
	private View infos = null;
	private ViewGroup daysContainer = null;
	private ViewGroup weeksContainer = null;
	private View days = null;
	private View weeks = null;
	private View noModules = null;
	private LinearLayout loading = null;
	private View retry = null;

	// Constructeur
	public DaysWeeksPage(Context context) {
		this(context, null);
	}
	public DaysWeeksPage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public DaysWeeksPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.days_weeks, this, true);

		infos = findViewById(R.id.days_weeks);
		loading = (LinearLayout) findViewById(R.id.day_loading);
		noModules = findViewById(R.id.no_modules);
		daysContainer = (ViewGroup) findViewById(R.id.days);
		weeksContainer = (ViewGroup) findViewById(R.id.weeks);
		retry = findViewById(R.id.retry);
		// Retry goes to the shared EDT manager, the same call DaysPage makes.
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GarraVia.getEDTManager().retry();
			}
		});
	}

	// Accesseurs
	public void showRetry() {
		infos.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		noModules.setVisibility(View.GONE);
		retry.setVisibility(View.VISIBLE);
	}

	public void clear() {
		// Clearing only returns to the loading state; any attached lists stay in their containers.
		loading();
	}

	public void loading() {
		infos.setVisibility(View.GONE);
		retry.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
		noModules.setVisibility(View.GONE);
	}

	public void noModules() {
		loading.setVisibility(View.GONE);
		infos.setVisibility(View.GONE);
		noModules.setVisibility(View.VISIBLE);
	}

	public void showViews() {
		loading.setVisibility(View.GONE);
		infos.setVisibility(View.VISIBLE);
		noModules.setVisibility(View.GONE);
		retry.setVisibility(View.GONE);
	}

	// Mise en place de la page
	public void setEDTViews(View days, View weeks) {
		loading.setVisibility(View.GONE);
		infos.setVisibility(View.VISIBLE);
		noModules.setVisibility(View.GONE);
		this.days = days;
		this.weeks = weeks;
		// addView throws IllegalStateException if a view still has another parent, so callers must
		// detach it first, for example with DaysPage.detachAndGetList.
		daysContainer.addView(days);
		weeksContainer.addView(weeks);
	}

	@Override
	public void show() {
		
	}

	public View detachAndGetDaysList() {
		daysContainer.removeView(days);
		return days;
	}

	public View detachAndGetWeeksList() {
		weeksContainer.removeView(weeks);
		return weeks;
	}

	public boolean isActive() {
		// Becomes true once setEDTViews has added the days view, and false again after
		// detachAndGetDaysList removes it.
		return daysContainer.getChildCount() > 0;
	}
}
