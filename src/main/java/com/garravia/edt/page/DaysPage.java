/*
 * Day-by-day timetable built on a PinnedHeaderListView fed by a DayAdapter, with header and footer
 * rows that ask the shared EDT manager for more weeks. The manager drives the page. loading,
 * showRetry, noModules and clear switch between the list, the spinner, the empty message and the
 * retry button. addWeek pushes a week's seven days into the adapter and stops the matching header
 * or footer spinner. The scroll helpers find a day by tag or name and add one position to skip the
 * header row.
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
import com.garravia.edt.adapter.DayAdapter;
import com.garravia.edt.data.Day;
import com.garravia.edt.data.Week;
import com.garravia.edt.pinnedheader.PinnedHeaderListView;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.DayView;
import com.garravia.edt.view.ModuleSimpleView;
import com.garravia.edt.view.ModuleView;

public class DaysPage extends Page
{
	// Classe
	private static final String TAG = DaysPage.class.getSimpleName();

	// Attributs
	private ViewGroup listContainer = null;
	private PinnedHeaderListView listView = null;
	private View noModules = null;
	private LinearLayout loading = null;
	private LinearLayout header = null;
	private LinearLayout footer = null;
	private View retry = null;

	private DayAdapter adapter = null;

	// Constructeur
	public DaysPage(Context context) {
		this(context, null);
	}
	public DaysPage(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public DaysPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		Log.log(TAG, "init");

		LayoutInflater.from(context).inflate(R.layout.days, this, true);

		// Attributes
		listContainer = (ViewGroup) findViewById(R.id.list_container);
		listView = (PinnedHeaderListView) findViewById(R.id.days_list);

		// Header
		header = (LinearLayout) View.inflate(context, R.layout.day_page_header, null);
		// The header is not selectable and occupies list position 0, so adapter index i sits at
		// list position i + 1.
		listView.addHeaderView(header, null, false);

		header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GarraVia.getEDTManager().setErrorShown(false);
				// A header tap calls loadWeek(false) and a footer tap calls loadWeek(true); each
				// first clears the manager's error-shown flag.
				GarraVia.getEDTManager().loadWeek(false);
			}
		});

		// Footer
		footer = (LinearLayout) View.inflate(context, R.layout.day_page_footer, null);
		listView.addFooterView(footer, null, false);

		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GarraVia.getEDTManager().setErrorShown(false);
				GarraVia.getEDTManager().loadWeek(true);
			}
		});

		// Adapter
		adapter = new DayAdapter(context);
		listView.setOnScrollListener(adapter);
		listView.setAdapter(adapter);

		// Infos
		listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(R.layout.header, listView, false));
		loading = (LinearLayout) findViewById(R.id.day_loading);
		noModules = findViewById(R.id.no_modules);
		retry = findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GarraVia.getEDTManager().retry();
			}
		});
	}

	// Accesseurs

	public void loading() {
		listView.setVisibility(View.GONE);
		retry.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
	}

	public void showRetry() {
		listView.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		noModules.setVisibility(View.GONE);
		retry.setVisibility(View.VISIBLE);
	}

	public void addWeek(Week week, boolean addToTop) {
		// Ajout à l'adapter
		if(addToTop) {
			// Days are added from 6 down to 0 so that, with each call placed above the previous
			// one, the week ends up in order 0 to 6 at the top.
			for(int j = 6; j >= 0; j --) {
				final Day day = week.getDay(j);
				day.setName(Time.getDayName(week.getYear(), week.getNum(), j));
				adapter.addToTop(day, week.getYear(), week.getNum());
			}

			// Fin du chargement
			headerLoading(false);
		} else {
			for(int j = 0; j < 7; j ++) {
				final Day day = week.getDay(j);
				day.setName(Time.getDayName(week.getYear(), week.getNum(), j));
				adapter.add(day, week.getYear(), week.getNum());
			}

			// Arrêt du chargement
			footerLoading(false);
		}
		adapter.notifyDataSetChanged();

		// Suppression de la vue de chargement
		if(listView.getVisibility() != VISIBLE) {
			listView.setVisibility(VISIBLE);
			GarraVia.getEDTManager().goToCurrentModule();
		}
		loading.setVisibility(GONE);
		noModules.setVisibility(GONE);
		retry.setVisibility(View.GONE);
	}

	public void noMoreModules() {
		loading.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	public void goToDay(Day day) {
		if(day == null) return;

		// Matches on the display name that addWeek set, selects the first hit and stops; the
		// selection is posted so it runs after the list has laid out the new rows.
		for(int i = 0; i < adapter.getCount(); i ++) {
			if(day.getName().equals(adapter.getDayName(i))) {
				final int index = i;
				listView.clearFocus();
				listView.post(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(index + 1);
					}
				});
				break;
			}
		}
	}

	public void noModules() {
		loading.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		noModules.setVisibility(View.VISIBLE);
	}

	public void clear() {
		adapter.clear();
		listView.setVisibility(View.GONE);
		noModules.setVisibility(View.GONE);
		retry.setVisibility(View.GONE);
		loading.setVisibility(View.VISIBLE);
	}

	/**
	 * Counts only DayAdapter rows, so the header and footer rows never make the page non-empty.
	 */
	public boolean isEmpty() {
		return adapter.getCount() == 0;
	}

	// Chargement
	public void headerLoading(boolean load) {
		if(load) {
			header.findViewById(R.id.header_load_arrow).setVisibility(View.GONE);
			header.findViewById(R.id.header_progress_bar).setVisibility(View.VISIBLE);
			// Clicks are off while the progress bar shows, so the header cannot request a second
			// load until headerLoading(false) or stopLoading runs.
			header.setClickable(false);
		} else {
			header.findViewById(R.id.header_progress_bar).setVisibility(View.GONE);
			header.findViewById(R.id.header_load_arrow).setVisibility(View.VISIBLE);
			header.setClickable(true);
		}
	}

	public void footerLoading(boolean load) {
		if(load) {
			footer.findViewById(R.id.footer_load_arrow).setVisibility(View.GONE);
			footer.findViewById(R.id.footer_progress_bar).setVisibility(View.VISIBLE);
			footer.setClickable(false);
		} else {
			footer.findViewById(R.id.footer_progress_bar).setVisibility(View.GONE);
			footer.findViewById(R.id.footer_load_arrow).setVisibility(View.VISIBLE);
			footer.setClickable(true);
		}
	}

	public void stopLoading() {
		headerLoading(false);
		footerLoading(false);
	}

	// Jour masquable

	public void toggleSaturday(boolean hide) {
		final int visibility = hide ? GONE : VISIBLE;
		// Adapter items are DayView instances; days tagged maskable_saturday are hidden or shown,
		// and invalidateViews redraws the rows with their new visibility.
		for(int i = 0; i < adapter.getCount(); i ++) {
			final DayView day = (DayView) adapter.getItem(i);
			if("maskable_saturday".equals(day.getTag())) {
				day.setVisibility(visibility);
			}
		}
		listView.invalidateViews();
	}

	public void toggleSunday(boolean hide) {
		final int visibility = hide ? GONE : VISIBLE;
		for(int i = 0; i < adapter.getCount(); i ++) {
			final DayView day = (DayView) adapter.getItem(i);
			if("maskable_sunday".equals(day.getTag())) {
				day.setVisibility(visibility);
			}
		}
		listView.invalidateViews();
	}

	// Animation

	public void setList(View list) {
		listContainer.addView(list);
	}

	/**
	 * Removing the list before returning it lets the caller add it to another parent without
	 * breaking the single-parent rule of ViewGroup.addView; setList adds a view back into this
	 * container.
	 */
	public View detachAndGetList() {
		listContainer.removeView(listView);
		return listView;
	}

	public void scrollTo(ModuleSimpleView view) {
		// The module's grandparent holds the day tag, and the module's own tag is its Integer
		// number inside that day's modules layout.
		String dayPattern = (String) ((View) view.getParent().getParent()).getTag();

		for(int i = 0; i < adapter.getCount(); i ++) {
			final ViewGroup dayView = (ViewGroup) adapter.getItem(i);
			if(dayView.getTag().equals(dayPattern)) {
				final int moduleNum = (Integer) view.getTag();
				final ModuleView moduleView = (ModuleView) dayView.findViewById(R.id.modules_layout)
						.findViewWithTag(moduleNum);
				// The offset is the module's top inside the day view minus 5 dp, so scrollTo
				// brings the module to 5 dp below the list top.
				scrollTo(i, moduleView.getTop() - Util.dpToPixels(5.0F));
			}
		}
	}

	public void scrollToModule(int year, int week, int dayID, int moduleNum) {
		// The tag format is year_week_dayID, so week 12, day 3 gives a tag ending in _12_3.
		String pattern = year + "_" + week + "_" + dayID;
		for(int i = 0; i < adapter.getCount(); i ++) {
			final ViewGroup dayView = (ViewGroup) adapter.getItem(i);
			if(dayView.getTag().equals(pattern)) {
				final ModuleView moduleView = (ModuleView) dayView.findViewById(R.id.modules_layout)
						.findViewWithTag(moduleNum);
				final int offset = moduleView.getTop() - Util.dpToPixels(5.0F);
				final int itemIndex = i;
				scrollTo(itemIndex, offset);

				// Au cas ou la hauteur de la vue change, on devra la rescroller
				listView.post(new Runnable() {
					@Override
					public void run() {
						int offset = moduleView.getTop() - Util.dpToPixels(5.0F);
						scrollTo(itemIndex, offset);
					}
				});
			}
		}
	}

	@Override
	public void scrollTo(int itemID, int offset) {
		// A negative top shifts the item up by offset pixels. Example: a module top of 120 px and
		// 5 dp = 10 px at density 2 give an offset of 110, so the day starts 110 px above the list
		// top and the module shows 10 px below it.
		listView.setSelectionFromTop(itemID + 1, -offset);
		listView.clearFocus();
	}

	@Override
	public void show() {
	}
}
