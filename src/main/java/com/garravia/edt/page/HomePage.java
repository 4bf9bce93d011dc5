/*
 * Home screen that summarises the timetable: modules in progress, the next ones, and a bar showing
 * how far through the shown day the clock is. Data comes from GarraVia's EDT manager. clear,
 * showRetry, noModules and outdatedData switch the loading, retry and message views. update
 * rebuilds the module cards and the day header, then calls updateFast, which refreshes only the
 * clock and countdown texts from the showTime and nextTime values that update leaves behind.
 */
package com.garravia.edt.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.GarraVia;
import com.garravia.edt.data.Day;
import com.garravia.edt.data.Week;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.ModuleView;

import java.util.List;

public class HomePage extends Page {
	
	private static final String TAG = HomePage.class.getSimpleName();
	
	private View loading = null;
	private View infos = null;
	private View noModules = null;
	private View outdatedData = null;
	private View retry = null;
	
	private TextView currentDayView = null;
	private TextView currentWeekView = null;
	
	private TextView dayTitle = null;
	private TextView dayStartTime = null;
	private TextView dayEndTime = null;
	private View dayProgressBar = null;
	private TextView currentTime = null;
	
	private ViewGroup currentModulesLayout = null;
	private ViewGroup currentModules = null;
	private TextView currentModulesTitle = null;
	
	private ViewGroup nextModulesLayout = null;
	private ViewGroup nextModules = null;
	private TextView nextModulesTitle = null;
	private TextView nextModulesTime = null;
	
	/**
	 * showTime is true only while the shown day is today. nextTime holds the start of the next
	 * module when it falls today, and -1 otherwise; updateFast reads both.
	 */
	private boolean showTime = false;
	private int nextTime = -1;
	
	public HomePage(Context context) {
		super(context, null);
		init(context);
	}
	
	public HomePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public HomePage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.home, this, true);
		
		loading = findViewById(R.id.loading);
		retry = findViewById(R.id.retry);
		
		infos = findViewById(R.id.home_infos);
		noModules = findViewById(R.id.no_modules);
		outdatedData = findViewById(R.id.outdated_data);
		
		dayTitle = (TextView) findViewById(R.id.home_day_title);
		dayStartTime = (TextView) findViewById(R.id.day_start_time);
		dayEndTime = (TextView) findViewById(R.id.day_end_time);
		currentTime = (TextView) findViewById(R.id.current_time);
		dayProgressBar = findViewById(R.id.day_progress_bar);
		currentDayView = (TextView) findViewById(R.id.home_day);
		currentWeekView = (TextView) findViewById(R.id.home_week);
		
		// Day and week are set once, when the view is inflated. Week ids are 0-based here, so id 0
		// prints "Semaine 1".
		currentDayView.setText(Time.getDayName(Time.getCurrentYear(), Time.getCurrentDayId()));
		currentWeekView.setText("Semaine " + (Time.getCurrentWeekId() + 1));
		
		currentModulesLayout = (ViewGroup) findViewById(R.id.current_modules_layout);
		currentModules = (ViewGroup) findViewById(R.id.current_modules);
		currentModulesTitle = (TextView) findViewById(R.id.current_modules_title);
		
		nextModulesLayout = (ViewGroup) findViewById(R.id.next_modules_layout);
		nextModules = (ViewGroup) findViewById(R.id.next_modules);
		nextModulesTitle = (TextView) findViewById(R.id.next_modules_title);
		nextModulesTime = (TextView) findViewById(R.id.next_modules_time);
		
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GarraVia.getEDTManager().retry();
			}
		});
	}
	
	/**
	 * Returns to the loading state: all module cards are removed, and both module sections and
	 * every status view except the loading one are hidden.
	 */
	public void clear() {
		currentModules.removeAllViews();
		nextModules.removeAllViews();
		
		currentModulesLayout.setVisibility(View.GONE);
		nextModulesLayout.setVisibility(View.GONE);
		
		loading.setVisibility(View.VISIBLE);
		infos.setVisibility(View.GONE);
		outdatedData.setVisibility(View.GONE);
		noModules.setVisibility(View.GONE);
		retry.setVisibility(View.GONE);
	}
	
	public void outdatedData() {
		outdatedData.setVisibility(View.VISIBLE);
	}
	
	public void showRetry() {
		loading.setVisibility(View.GONE);
		retry.setVisibility(View.VISIBLE);
	}
	
	public void noModules() {
		infos.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		noModules.setVisibility(View.VISIBLE);
		retry.setVisibility(View.GONE);
	}
	
	/**
	 * Changes only two texts and builds no views. The countdown is nextTime minus the current
	 * minute count; for example, nextTime 840 at minute 800 gives formatDuration(40). The
	 * countdown is blank when there are no next-module cards or nextTime is -1.
	 */
	public void updateFast() {
		// Current Time
		if (showTime)
			this.currentTime.setText(Time.formatTime(Time.getCurrentMinuts()));
		else
			this.currentTime.setText("");
			
		// Next modules time
		if (this.nextModules.getChildCount() > 0 && this.nextTime != -1)
			this.nextModulesTime.setText("dans " + Time.formatDuration(this.nextTime - Time.getCurrentMinuts()));
		else
			this.nextModulesTime.setText("");
	}
	
	public void update() {
		nextModules.removeAllViews();
		currentModules.removeAllViews();
		
		// Modules
		List<com.garravia.edt.data.Module> currentModules = GarraVia.getEDTManager().getCurrentModules();
		List<com.garravia.edt.data.Module> nextModules = GarraVia.getEDTManager().getNextModules();
		
		// Modules
		for (com.garravia.edt.data.Module m : currentModules) {
			ModuleView view = new ModuleView(this.getActivity());
			view.setModule(m);
			((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin = Util.dpToPixels(10);
			this.currentModules.addView(view);
		}
		
		for (com.garravia.edt.data.Module m : nextModules) {
			ModuleView view = new ModuleView(this.getActivity());
			view.setModule(m);
			((LinearLayout.LayoutParams) view.getLayoutParams()).bottomMargin = Util.dpToPixels(10);
			this.nextModules.addView(view);
		}
		
		// Title
		if (this.currentModules.getChildCount() > 0) {
			if (this.currentModules.getChildCount() == 1)
				this.currentModulesTitle.setText("En cours");
			else
				this.currentModulesTitle.setText("En cours (" + this.currentModules.getChildCount() + ")");
			
			this.currentModulesLayout.setVisibility(View.VISIBLE);
		} else
			this.currentModulesLayout.setVisibility(View.GONE);
		
		if (this.nextModules.getChildCount() > 0) {
			if (this.nextModules.getChildCount() == 1)
				this.nextModulesTitle.setText("Prochain cours");
			else
				this.nextModulesTitle.setText("Prochains cours (" + this.nextModules.getChildCount() + ")");
			
			this.nextModulesLayout.setVisibility(View.VISIBLE);
		} else
			this.nextModulesLayout.setVisibility(View.GONE);
			
		// Day View
		Day currentDay = GarraVia.getEDTManager().getCurrentDay();
		Day nextDay = GarraVia.getEDTManager().getNextDay();
		Week currentWeek = GarraVia.getEDTManager().getCurrentWeek();
		Week nextWeek = GarraVia.getEDTManager().getNextWeek();
		
		// With no day in progress, the header falls back to the next day and its week.
		if (currentDay == null) {
			currentDay = nextDay;
			currentWeek = nextWeek;
		}
		
		// Start and end times of the day: the earliest start, as modules can be listed out of order
		int dayStartTime = currentDay.getModules().get(0).getStartTime();
		for (com.garravia.edt.data.Module m : currentDay.getModules())
			if (m.getStartTime() < dayStartTime)
				dayStartTime = m.getStartTime();
		this.dayStartTime.setText(Time.formatDuration(dayStartTime));
		
		// The end is the latest start plus duration over all modules; for example, modules at 480
		// for 120 and at 600 for 90 give 690.
		int dayEndTime = 0;
		for (com.garravia.edt.data.Module m : currentDay.getModules())
			if (m.getStartTime() + m.getDuration() > dayEndTime)
				dayEndTime = m.getStartTime() + m.getDuration();
		
		this.dayEndTime.setText(Time.formatDuration(dayEndTime));
		
		// Year and day-of-year are computed both for the shown day and for today, so the same-day,
		// next-day and within-seven-days checks compare like with like.
		final int dayYear = Time.getDayYear(currentWeek.getYear(), currentWeek.getNum(), currentDay.getId());
		final int currentYear = Time.getCurrentYear();
		
		final int dayDayOfYear = Time.dayOfWeekToDayOfYear(currentWeek.getYear(), currentWeek.getNum(), currentDay.getId());
		final int currentDayOfYear = Time.getCurrentDayId();
		
		// Progress and title
		if (dayYear == currentYear && dayDayOfYear == currentDayOfYear) {
			// Today gets a live bar and the clock. Otherwise the title is "Demain" for the next
			// day, including day 0 of next year when today is the year's last day (day-of-year ids
			// start at 0). A weekday name is used within seven days, and a full day name beyond
			// that.
			this.dayTitle.setText("Aujourd'hui");
			
			// Progress becomes a layout weight. Before the day starts it is Integer.MAX_VALUE.
			// After that, with fraction f elapsed, it is 1/f - 1, the weight that leaves a sibling
			// of weight 1 exactly the share f. For example, start 480, end 1080, now 780: f =
			// 300/600 = 0.5, weight 1, so both parts are equal.
			float progress = Integer.MAX_VALUE;
			
			if (Time.getCurrentMinuts() > dayStartTime) {
				progress = (float) (Time.getCurrentMinuts() - dayStartTime) / (float) (dayEndTime - dayStartTime);
				
				progress = 1 / progress - 1;
			}
			
			LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, progress);
			this.dayProgressBar.setLayoutParams(barParams);
			
			this.showTime = true;
		} else {
			// Tomorrow 
			if ((dayYear == currentYear && dayDayOfYear == currentDayOfYear + 1) || (dayYear == currentYear + 1 && Time.isLastDayOfYear(currentYear, currentDayOfYear) && dayDayOfYear == 0))
				this.dayTitle.setText("Demain");
			else if (Time.inLessThanSevenDays(currentYear, currentDayOfYear, dayYear, dayDayOfYear))
				this.dayTitle.setText(Time.getDay(currentDay.getId()));
			else
				this.dayTitle.setText(Time.getDayName(dayYear, dayDayOfYear));
				
			// Zero width and no weight, so the bar is empty for any day other than today, and the
			// clock text is cleared.
			LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
			this.dayProgressBar.setLayoutParams(barParams);
			
			this.showTime = false;
		}
		
		// Next module time
		this.nextTime = -1;
		
		// nextTime stays -1 unless the next module day is today and next modules exist; in that
		// case the start of the first listed module is used.
		if (nextWeek != null && nextDay != null) {
			final int nextDayYear = Time.getDayYear(nextWeek.getYear(), nextWeek.getNum(), nextDay.getId());
			final int nextDayOfYear = Time.dayOfWeekToDayOfYear(nextWeek.getYear(), nextWeek.getNum(), nextDay.getId());
			
			if (nextDayYear == currentYear && nextDayOfYear == currentDayOfYear && nextModules.size() > 0)
				this.nextTime = nextModules.get(0).getStartTime();
		}
		
		// Mise à jour de l'affichage du temps
		this.updateFast();
		
		// Display content
		loading.setVisibility(View.GONE);
		infos.setVisibility(View.VISIBLE);
		retry.setVisibility(View.GONE);
	}
	
	@Override
	public void show() {
		
	}
}
