/*
 * Works like the day adapter, but for weeks: it holds one WeekView per week and keeps its name in
 * a parallel list at the same index, adding new weeks at the end or the top. Each WeekView gets
 * the adapter's current WeekPageListener when it is created, and resize passes a resize call on to
 * every stored view.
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
import com.garravia.edt.data.Week;
import com.garravia.edt.page.WeekPageListener;
import com.garravia.edt.pinnedheader.PinnedHeaderListView;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.WeekView;

import java.util.ArrayList;
import java.util.List;

public class WeekAdapter extends BaseAdapter implements AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

    private Context context;
    private List<WeekView> views;
    private List<String> weekNames;
    /**
     * Handed to each WeekView in add; views built before setWeekPageListener keep the listener
     * they were given, which may be null.
     */
    private WeekPageListener listener;
    private int headerBackgroundColor;
    private int headerTextColor;

    public WeekAdapter(Context context) {
        this.context = context;
        views = new ArrayList<>();
        weekNames = new ArrayList<>();
        headerBackgroundColor = Util.getThemeColor(context, R.attr.light_background);
        headerTextColor = Util.getThemeColor(context, R.attr.text);
    }

    public void setWeekPageListener(WeekPageListener listener) {
        this.listener = listener;
    }

    public void add(Week week) {
        add(week, views.size());
    }

    public void addToTop(Week week) {
        add(week, 0);
    }

    private void add(Week week, int position) {
        WeekView weekView = new WeekView(context, week);
        weekView.setWeekPageListener(listener);
        // Both lists are inserted at the same position, so each name stays matched to its view.
        views.add(position, weekView);
        weekNames.add(position, week.getName());
    }

    public void clear() {
        views.clear();
        weekNames.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stored views are returned directly and convertView is ignored; the name label is made
        // visible again and refreshed on each call.
        View v = views.get(position);
        if (v != null) {
            TextView weekName = (TextView) v.findViewById(R.id.name);
            weekName.setVisibility(View.VISIBLE);
            weekName.setText(weekNames.get(position));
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
        // Returns 0 when there are no weeks or the position is negative, and 2 otherwise.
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
        TextView weekName = (TextView) v;
        // Shows the name of the row before position, so position must be at least 1; position 1
        // shows the first week's name.
        weekName.setText(weekNames.get(position - 1));
        // At 255 the theme colors are used as they are; below that, they keep their red, green and
        // blue with the given alpha.
        if (alpha == 255) {
            weekName.setBackgroundColor(headerBackgroundColor);
            weekName.setTextColor(headerTextColor);
        } else {
            weekName.setBackgroundColor(Color.argb(alpha, Color.red(headerBackgroundColor), Color.green(headerBackgroundColor), Color.blue(headerBackgroundColor)));
            weekName.setTextColor(Color.argb(alpha, Color.red(headerTextColor), Color.green(headerTextColor), Color.blue(headerTextColor)));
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
        // No week row reacts to clicks.
        return false;
    }

    public void resize() {
        for (int i = 0; i < views.size(); i++) {
            views.get(i).resize();
        }
    }
}
