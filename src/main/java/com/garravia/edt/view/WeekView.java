/*
 * Builds the card for one week. It shows a heading with the date span, then seven day rows in
 * which each module is a box whose left edge and width scale with its start time and duration,
 * then optional statistics. init fills the heading and statistics and calls makeModulesSquares,
 * which draws the rows and writes the covered-time total; init then compares that total with the
 * week's own duration. resize redraws only the rows, from the same Week. Module clicks are passed
 * on to the WeekPageListener.
 */
package com.garravia.edt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.GarraVia;
import com.garravia.edt.data.Day;
import com.garravia.edt.data.Module;
import com.garravia.edt.data.Week;
import com.garravia.edt.page.SettingsPage;
import com.garravia.edt.page.WeekPageListener;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;

import java.util.ArrayList;
import java.util.List;

public class WeekView extends LinearLayout {
    private static final String TAG = WeekView.class.getSimpleName();
    /**
     * Set by init and used by makeModulesSquares to create the row and module views. The one- and
     * two-argument constructors leave this and week unset, so init must run before resize or
     * makeModulesSquares.
     */
    private Context context;

    private Week week;
    /**
     * The click handlers read this field each time a module is clicked, so it can be set after
     * init.
     */
    private WeekPageListener listener;

    public WeekView(Context context) {
        super(context);
    }
    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeekView(Context context, Week week) {
        super(context);
        init(context, week);
    }

    public WeekView(Context context, AttributeSet attrs, Week week) {
        super(context);
        init(context, week);
    }

    public void setWeekPageListener(WeekPageListener listener) {
        this.listener = listener;
    }

    public void init(Context context, Week week) {
        this.week = week;
        this.context = context;

        // Inflates R.layout.week with this view as parent, so every later findViewById lookup
        // depends on this call.
        inflate(context, R.layout.week, this);
        // Tags the card with "year_num"; each day row reuses this prefix and appends its day
        // index.
        setTag(week.getYear() + "_" + week.getNum());

        LinearLayout weekLayout = (LinearLayout) findViewById(R.id.week_layout);

        TextView weekPeriod = (TextView) findViewById(R.id.week_period);

        int year = week.getYear();
        int currentYearID = Time.getCurrentYear();
        int weekNum = week.getNum();
        // Day indexes 0 and 6 are the ends of the week, and their months decide which heading
        // format applies.
        int day1Month = Time.getDayMonth(year, weekNum, 0);
        int day7Month = Time.getDayMonth(year, weekNum, 6);
        String period;

        // When the week stays in one month, the heading uses both day numbers and one month name.
        // The year is appended only when the week's year is not the current year.
        if(day1Month == day7Month) {
            String day1 = String.valueOf(Time.getDayOfMonth(year, weekNum, 0));
            String day7 = String.valueOf(Time.getDayOfMonth(year, weekNum, 6));

            if(year == currentYearID) {
                period = context.getString(R.string.from_x_to_y_month,
                        day1, day7, Time.getMonth(day1Month));
            } else {
                period = context.getString(R.string.from_x_to_y_month_year,
                        day1, day7,
                        Time.getMonth(day1Month), year);
            }
        } else {
            // When the week spans two months, each end gets its name from getDaySimpleName. The
            // check below shows both years, whatever the current year, when the span also crosses
            // a year.
            String day1 = Time.getDaySimpleName(year, weekNum, 0);
            String day7 = Time.getDaySimpleName(year, weekNum, 6);

            int day1Year = Time.getDayYear(year, weekNum, 0);
            int day7Year = Time.getDayYear(year, weekNum, 6);

            if(day1Year == day7Year) {
                if (year == currentYearID) {
                    period = context.getString(R.string.from_x_month_to_y_month,
                            day1, day7);
                } else {
                    period = context.getString(R.string.from_x_month_to_y_month_year,
                            day1, day7, year);
                }
            } else {
                period = context.getString(R.string.from_x_month_year_to_y_month_year,
                        day1, day1Year, day7, day7Year);
            }
        }
        weekPeriod.setText(period);

        // Must come before the comparison further down, because makeModulesSquares is what writes
        // the week_duration text.
        makeModulesSquares();

        if(week.getDuration() > 0) {
            TextView durationView = (TextView) findViewById(R.id.week_duration);
            TextView accruedDurationView = (TextView) findViewById(R.id.week_accrued_duration);
            ViewGroup accruedDurationLayout = (ViewGroup) findViewById(R.id.week_accrued_duration_layout);
            TextView numModulesView = (TextView) findViewById(R.id.week_num_modules);
            TextView frequentModuleView = (TextView) findViewById(R.id.week_frequent_module);

            accruedDurationView.setText(Time.formatDuration(week.getDuration()));
            numModulesView.setText(String.valueOf(week.getNumModules()));

            int frequentModule = week.getFrequentModule();
            // A value of -1 means no frequent module. A blank category name is shown as "-" too.
            if (frequentModule == -1) {
                frequentModuleView.setText("-");
            } else {
                String name = GarraVia.getData().getCategoryName(frequentModule);
                if (name.trim().length() > 0) {
                    frequentModuleView.setText(name);
                } else {
                    frequentModuleView.setText("-");
                }
            }

            // week_duration holds the covered time summed per overlap group, and the accrued view
            // holds week.getDuration(). The accrued line is hidden when both format to the same
            // text.
            if(durationView.getText().equals(accruedDurationView.getText())) {
                accruedDurationLayout.setVisibility(View.GONE);
            }

            // Only visibility depends on the setting; the statistic texts above are filled either
            // way.
            if(!SettingsPage.showStatistics()) {
                findViewById(R.id.week_statistics).setVisibility(View.GONE);
            }
        } else {
            // Empty week: week_layout gets full width and wrapped height, the statistics are
            // hidden and the no-modules message is shown.
            LayoutParams newParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            weekLayout.setLayoutParams(newParams);
            findViewById(R.id.week_statistics).setVisibility(View.GONE);
            findViewById(R.id.week_no_modules_message).setVisibility(View.VISIBLE);
        }
    }

    public void resize(){
        makeModulesSquares();
    }

    /**
     * Clears week_layout and rebuilds every row. When the week's duration is 0 or less, nothing is
     * added and week_duration is left unchanged.
     */
    public void makeModulesSquares() {
        LinearLayout weekLayout = (LinearLayout) findViewById(R.id.week_layout);
        weekLayout.removeAllViews();
        int screenWidth;

        if(week.getDuration() > 0) {
            TextView durationView = (TextView) findViewById(R.id.week_duration);
            int duration = 0;
            // The window defaults to 480–1140 minutes. It is widened to the earliest start and
            // latest end over all seven days, so every row shares one horizontal scale. For
            // example, a module from 450 to 540 lowers minTime to 450.
            int minTime = 8*60; //minutes
            int maxTime = 19*60; //minutes
            for(int i = 0; i < 7; i++) {
                List<Module> modules = week.getDay(i).getModules();
                for(int j = 0; j < modules.size(); j++){
                    Module module = modules.get(j);
                    if(module.getStartTime() < minTime) {
                        minTime = module.getStartTime();
                    }
                    if(module.getStartTime() + module.getDuration() > maxTime) {
                        maxTime = module.getStartTime() + module.getDuration();
                    }
                }
            }
            int weekDuration = maxTime - minTime;

            // In landscape with split screen on, the timeline gets half the screen width.
            if(Util.isLandscape() && Settings.getSplitScreen()) {
                screenWidth = Util.getScreenWidth() / 2;
            } else {
                screenWidth = Util.getScreenWidth();
            }
            int dayTitleWidth = Util.dpToPixels(25);
            int dayTitleMargin = Util.dpToPixels(5);
            // Width left for the timeline after 20dp padding plus the title and its margin.
            float weekWidth = screenWidth - Util.dpToPixels(20) - dayTitleWidth - dayTitleMargin;
            // Pixels per minute, rounded to two decimals. With weekWidth 600 over 660 minutes,
            // 0.909 becomes round(90.9) = 91, which gives 0.91.
            float minutWidth = Math.round((weekWidth/weekDuration)*100) * 0.01f;

            // Counter that gives each module view in the week a distinct id, in day order and then
            // list order.
            int currentModuleId = 0;

            for(int i = 0; i < 7; i++) {
                Day day = week.getDay(i);
                // Row tag "year_num_day". It is replaced by a maskable tag for an empty Saturday
                // or Sunday.
                String dayPattern = week.getYear() + "_" + week.getNum() + "_" + i;
                RelativeLayout dayLayout = new RelativeLayout(context);
                LayoutParams dayParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                        Util.dpToPixels(35));
                dayParams.topMargin = Util.dpToPixels(2);
                dayParams.bottomMargin = Util.dpToPixels(2);
                dayLayout.setLayoutParams(dayParams);
                dayLayout.setTag(dayPattern);
                dayLayout.setBackgroundColor(Util.getThemeColor(context, R.attr.week_day_bg));

                weekLayout.addView(dayLayout);

                // Only an empty index-5 or index-6 day gets the maskable tag so it can be found
                // later. It is hidden now only if the setting is on; days with modules always
                // show.
                if(i == 5 && day.getModules().size() == 0) {
                    dayLayout.setTag("maskable_saturday");

                    if(Settings.getHideSaturdays()){
                        dayLayout.setVisibility(View.GONE);
                    }
                }

                if(i == 6 && day.getModules().size() == 0) {
                    dayLayout.setTag("maskable_sunday");

                    if(Settings.getHideSundays()) {
                        dayLayout.setVisibility(View.GONE);
                    }
                }

                TextView dayTitle;

                // The current day of the current week uses the inverted title layout.
                if(new Time.YearWeek(week).equals(Time.getCurrentYearWeek()) && Time.getCurrentDayOfWeek() == i) {
                    dayTitle = (TextView) inflate(context, R.layout.week_day_title_inverted, null);
                } else {
                    dayTitle = (TextView) inflate(context, R.layout.week_day_title, null);
                }
                RelativeLayout.LayoutParams dayTitleParams = new RelativeLayout.LayoutParams(dayTitleWidth, LayoutParams.MATCH_PARENT);
                dayTitleParams.rightMargin = dayTitleMargin;
                dayTitle.setLayoutParams(dayTitleParams);
                int dayMonth = Time.getDayOfMonth(week.getYear(), week.getNum(), i);
                dayTitle.setText(Time.getSimpleDay(i) + "\n" + dayMonth);
                dayLayout.addView(dayTitle);

                int numModules = day.getModules().size();
                List<Integer> groups = new ArrayList<Integer>();
                // Each group's end: the latest end of its modules
                List<Integer> groupEnds = new ArrayList<Integer>();
                int currentGroup = -1;
                int groupEndTime = -1;
                // Splits the day's modules into consecutive groups. A module joins the current
                // group when it starts before the latest end seen so far. Example: 480–600,
                // 540–660 and 660–720 give groups [2,1] with ends [660,720], since 540 < 600 joins
                // and 660 >= 660 starts a new group.
                for(int j = 0; j < numModules; j++) {
                    Module module = day.getModules().get(j);
                    int moduleStart = module.getStartTime();
                    if(groupEndTime == -1 || moduleStart >= groupEndTime) {
                        currentGroup++;
                        groups.add(1);
                        // Placeholder, overwritten with the running end a few lines below.
                        groupEnds.add(0);
                    } else {
                        groups.set(currentGroup, groups.get(currentGroup) + 1);
                    }
                    if(groupEndTime < module.getStartTime() + module.getDuration()) {
                        groupEndTime = module.getStartTime() + module.getDuration();
                    }
                    groupEnds.set(currentGroup, groupEndTime);
                }

                int groupStartPos = dayTitleWidth + dayTitleMargin;
                // j walks the day's module list across all groups, because each group is a
                // consecutive run of that list.
                int j = 0;
                int groupIndex = 0;
                for(int group : groups) {
                    Module                  firstGroupModule  = day.getModules().get(j);
                    int                     groupStartTime    = firstGroupModule.getStartTime();
                    int                     groupEnd          = groupEnds.get(groupIndex++);
                    // Group x position is the title width plus margin, plus the floored offset
                    // from minTime. For example, a group start of 540 with minTime 480 and 0.91
                    // px/min adds floor(54.6) = 54.
                    int                     groupPositionPx   = (int) (groupStartPos + FloatMath.floor((groupStartTime - minTime) * minutWidth));
                    LinearLayout            groupLayout       = new LinearLayout(context);
                    // The vertical LinearLayout stacks overlapping modules top to bottom, and
                    // weight 1 makes them share the row's 35dp height equally.
                    RelativeLayout.LayoutParams groupParams   = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    groupParams.leftMargin                    = groupPositionPx;
                    groupLayout.setLayoutParams(groupParams);
                    groupLayout.setOrientation(LinearLayout.VERTICAL);
                    dayLayout.addView(groupLayout);
                    // Each group adds its span once, so overlaps are not double counted. The
                    // example groups add 180 + 60 = 240 minutes.
                    duration += groupEnd - groupStartTime;
                    for (int k = 0; k < group; k++) {
                        Module module       = day.getModules().get(j);
                        int    widthPx      = Math.round(module.getDuration() * minutWidth);
                        // Offset from the group's left edge, minus 1dp. A module starting at 540
                        // in a group starting at 480 at 0.91 px/min sits at 55px - 1dp.
                        int    newPositionX = Math.round((module.getStartTime() - groupStartTime) * minutWidth) - Util.dpToPixels(1);
                        ModuleSimpleView moduleSimpleView = new ModuleSimpleView(context);
                        LayoutParams moduleLayoutParams = new LayoutParams(widthPx, LayoutParams.MATCH_PARENT);
                        moduleLayoutParams.leftMargin = newPositionX;
                        // A 1dp gap goes below every stacked module except the last in its group.
                        if(k < group - 1) {
                            moduleLayoutParams.bottomMargin = Util.dpToPixels(1);
                        }
                        moduleLayoutParams.weight = 1;
                        moduleSimpleView.setLayoutParams(moduleLayoutParams);
                        moduleSimpleView.setModule(module);
                        moduleSimpleView.setId(currentModuleId++);
                        // The tag is the module's index in the day's list, while the id is the
                        // week-wide counter.
                        moduleSimpleView.setTag(j);

                        moduleSimpleView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onModuleClick((ModuleSimpleView) v);
                            }
                        });

                        groupLayout.addView(moduleSimpleView);
                        j++;
                    }
                }
            }
            // Total covered minutes over all days, which init then compares with the accrued
            // duration.
            durationView.setText(Time.formatDuration(duration));
        }
    }
}
