package com.garravia.edt.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.garravia.edt.GarraVia;
import com.garravia.edt.MainActivity;
import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.data.Day;
import com.garravia.edt.data.Group;
import com.garravia.edt.data.Module;
import com.garravia.edt.data.Request;
import com.garravia.edt.data.Week;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Time;

import java.util.Calendar;
import java.util.Locale;

/**
 * Draws a widget's group and its course under way, or else its next one. EDTWidget starts it with
 * the widget's id; it loads the group and its weeks as the app does, updates the widget and stops.
 */
public class UpdateService extends Service {
    private static final String TAG = UpdateService.class.getSimpleName();
    // Same bound as EDTManager: the search gives up after 8 weeks without a course.
    private static final int MAX_WEEKS = 8;

    /**
     * Built when the service is created on the main thread, so it is bound to the main looper and
     * listener work posted to it runs there.
     */
    private final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final int widgetID = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        final int groupID = Settings.getWidgetGroupID(widgetID);
        final String groupName = Settings.getWidgetGroupName(widgetID);
        Log.log(TAG, "Widget " + widgetID + " > groupe " + groupID);

        // A widget not configured yet keeps its initial layout until WidgetConfigure saves a group.
        if (groupID == -1) {
            // stopSelf with a start id stops only if no later start came in, so another widget's
            // update under way is not cut short.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        final Search search = new Search(widgetID, groupID, groupName, startId);
        GarraVia.getData().getGroup(groupID, handler, new Request.GroupListener() {
            @Override
            public void onGroupSuccess(Group group) {
                // Success and error both start the search at the current week; weekLoaded then
                // walks forward.
                loadWeek(search, Time.getCurrentYearWeek());
            }

            @Override
            public void onGroupError(Group group, Exception e) {
                // Cached data is still shown when the server cannot be reached.
                Log.logWarning(TAG, e);
                loadWeek(search, Time.getCurrentYearWeek());
            }

            @Override
            public void onGroupFatalError(Exception e) {
                Log.logError(TAG, e);
                draw(search, "", getString(R.string.group_load_fail));
            }
        });
        // Not restarted by the system if it is killed mid-search.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void loadWeek(final Search search, final Time.YearWeek yw) {
        GarraVia.getData().getWeek(search.groupID, yw.getYear(), yw.getWeek(), handler, new Request.WeekListener() {
            @Override
            public void onWeekSuccess(Week week) {
                weekLoaded(search, week);
            }

            @Override
            public void onWeekError(Week week, Exception e) {
                Log.logWarning(TAG, e);
                weekLoaded(search, week);
            }

            @Override
            public void onWeekFatalError(Exception e) {
                Log.logError(TAG, e);
                draw(search, "", getString(R.string.week_load_fail));
            }
        });
    }

    /**
     * Looks for the course under way or else the next one in this week, from today on, and loads
     * the following week while none is found.
     */
    private void weekLoaded(Search search, Week week) {
        // Only the current week is searched from today on, and today's courses are checked against
        // the time. Later weeks are searched from Monday, day 0.
        final boolean currentWeek = new Time.YearWeek(week).equals(Time.getCurrentYearWeek());
        final int today = Time.getCurrentDayOfWeek();
        final int now = Time.getCurrentMinuts();

        for (int i = currentWeek ? today : 0; i < 7; i++) {
            final Day day = week.getDay(i);
            final boolean isToday = currentWeek && i == today;
            Module found = null;
            for (Module module : day.getModules()) {
                // Under way: both ends inclusive, as on the home page.
                if (isToday && now >= module.getStartTime() && now <= module.getEndTime()) {
                    found = module;
                    break;
                }
                // Next: the earliest course still to start on that day.
                if ((!isToday || module.getStartTime() > now) && (found == null || module.getStartTime() < found.getStartTime())) {
                    found = module;
                }
            }
            if (found != null) {
                draw(search, getModuleName(found), found.getHoraire(day.getId(), isTomorrow(week, day)));
                return;
            }
        }

        // weeksLoaded counts the weeks searched. After the 8th week, current one included, the
        // search stops and shows the no-course text.
        if (++search.weeksLoaded < MAX_WEEKS) {
            loadWeek(search, new Time.YearWeek(week).getNext());
        } else {
            draw(search, "", getString(R.string.widget_no_course));
        }
    }

    /**
     * True when the day is tomorrow by the device clock. Both the year and the day of year must
     * match, so 31 December to 1 January also counts.
     */
    private static boolean isTomorrow(Week week, Day day) {
        Calendar tomorrow = Calendar.getInstance(Locale.FRANCE);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        return Time.getDayYear(week.getYear(), week.getNum(), day.getId()) == tomorrow.get(Calendar.YEAR)
                && Time.dayOfWeekToDayOfYear(week.getYear(), week.getNum(), day.getId()) == tomorrow.get(Calendar.DAY_OF_YEAR) - 1;
    }

    /**
     * "category : module" as ModuleView names a course; either part alone when the other is blank.
     */
    private static String getModuleName(Module module) {
        // An id of -1 means no category or no module, and blank names are left out. With "TD" and
        // "Algèbre" this gives "TD : Algèbre"; with the module alone, "Algèbre"; with neither, "".
        String name = "";
        if (module.getCategoryId() != -1) {
            String categoryName = GarraVia.getData().getCategoryName(module.getCategoryId());
            if (categoryName != null && categoryName.trim().length() > 0) {
                name += categoryName;
            }
        }
        if (module.getModuleId() != -1) {
            String moduleName = GarraVia.getData().getModuleName(module.getModuleId());
            if (moduleName != null && moduleName.trim().length() > 0) {
                name = name.length() > 0 ? name + " : " + moduleName : moduleName;
            }
        }
        return name;
    }

    /**
     * Hands the widget its views; a tap opens the app on the widget's group.
     */
    private void draw(Search search, String moduleName, String horaire) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
        views.setTextViewText(R.id.widget_group, search.groupName);
        views.setTextViewText(R.id.widget_module, moduleName);
        views.setTextViewText(R.id.widget_horaire, horaire);

        Intent intent = new Intent(this, MainActivity.class);
        // The tapped widget's group goes with the intent as extras.
        intent.putExtra("groupID", search.groupID);
        intent.putExtra("groupName", search.groupName);
        // The widget id as request code keeps one PendingIntent, with its own group, per widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, search.widgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // FLAG_UPDATE_CURRENT replaces the extras of this widget's existing PendingIntent, so a
        // newly chosen group is used.
        views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);

        AppWidgetManager.getInstance(this).updateAppWidget(search.widgetID, views);
        // Every path after the group lookup ends here, so the service stops once the widget is
        // drawn.
        stopSelf(search.startId);
    }

    /**
     * One widget's update in progress.
     */
    private static class Search {
        final int widgetID;
        final int groupID;
        final String groupName;
        final int startId;
        int weeksLoaded = 0;

        Search(int widgetID, int groupID, String groupName, int startId) {
            this.widgetID = widgetID;
            this.groupID = groupID;
            this.groupName = groupName;
            this.startId = startId;
        }
    }
}
