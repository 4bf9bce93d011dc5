/*
 * Feeds a pinned-header list with one prebuilt DayView per day and keeps each day's name in a
 * second list at the same index, so each row and its header text stay aligned. Days are appended
 * or prepended through add and addToTop, and empty weekend days are tagged and can start hidden.
 * Scrolling passes the first visible row to PinnedHeaderListView.configureHeaderView.
 */
package com.garravia.edt.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.data.Day;
import com.garravia.edt.pinnedheader.PinnedHeaderListView;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.DayView;

import java.util.ArrayList;
import java.util.List;

public class DayAdapter extends BaseAdapter implements AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

    private final Context context;
    private final List<DayView> views;
    private final List<String> dayNames;
    /**
     * Theme colors are read once at construction; configurePinnedHeader fades them with an alpha
     * value.
     */
    private final int headerBackgroundColor;
    private final int headerTextColor;

    public DayAdapter(Context context) {
        this.context = context;
        views = new ArrayList<>();
        dayNames = new ArrayList<>();
        headerBackgroundColor = Util.getThemeColor(context, R.attr.light_background);
        headerTextColor = Util.getThemeColor(context, R.attr.text);
    }

    public void add(Day day, int year, int week) {
        add(day, views.size(), year, week);
    }

    public void addToTop(Day day, int year, int week) {
        add(day, 0, year, week);
    }

    private void add(Day day, int position, int year, int week) {
        DayView dayView = new DayView(context, day, year, week);
        // Day id 6 with no modules is an empty Sunday: the tag marks it as one the hide setting
        // applies to, and it starts hidden when that setting is on. Id 5 is handled the same way
        // for Saturday.
        if (day.getId() == 6 && day.getModules().size() == 0) {
            dayView.setTag("maskable_sunday");
            if (Settings.getHideSundays()) {
                dayView.setVisibility(View.GONE);
            }
        }
        if (day.getId() == 5 && day.getModules().size() == 0) {
            dayView.setTag("maskable_saturday");
            if (Settings.getHideSaturdays()) {
                dayView.setVisibility(View.GONE);
            }
        }
        // Both lists take the same position, so getView and the header look up a matching view and
        // name.
        views.add(position, dayView);
        dayNames.add(position, day.getName());
    }

    public void clear() {
        views.clear();
        dayNames.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are the stored views and convertView is never reused, since each day keeps its own
        // view.
        View v = views.get(position);
        if (v != null) {
            // A hidden day is replaced by a fresh DayView built from the context alone, instead of
            // the stored view.
            if (v.getVisibility() == View.GONE) {
                v = new DayView(context);
            } else {
                TextView dayName = (TextView) v.findViewById(R.id.name);
                dayName.setVisibility(View.VISIBLE);
                dayName.setText(dayNames.get(position));
            }
        }
        return v;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Returns 0 for an empty adapter or a negative position, and 2 for any other position.
        if (getCount() == 0 || position < 0) {
            return 0;
        }
        if (position != -1) {
            return 2;
        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View v, int position, int alpha) {
        TextView dayName = (TextView) v;
        // Uses the name of the row before position; for example, position 3 shows the name at
        // index 2, so position must be at least 1.
        dayName.setText(dayNames.get(position - 1));
        // Full alpha uses the theme colors as they are; otherwise each color is rebuilt with the
        // same red, green and blue and the given alpha, such as 128 for half transparency.
        if (alpha == 255) {
            dayName.setBackgroundColor(headerBackgroundColor);
            dayName.setTextColor(headerTextColor);
        } else {
            dayName.setBackgroundColor(Color.argb(alpha, Color.red(headerBackgroundColor), Color.green(headerBackgroundColor), Color.blue(headerBackgroundColor)));
            dayName.setTextColor(Color.argb(alpha, Color.red(headerTextColor), Color.green(headerTextColor), Color.blue(headerTextColor)));
        }
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object getItem(int position) {
        return views.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public String getDayName(int position) {
        return dayNames.get(position);
    }
}
