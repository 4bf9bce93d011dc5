package com.garravia.edt;

import android.os.Handler;

import com.garravia.edt.data.Day;
import com.garravia.edt.data.Group;
import com.garravia.edt.data.Module;
import com.garravia.edt.data.Request;
import com.garravia.edt.data.Week;
import com.garravia.edt.exception.EDTException;
import com.garravia.edt.page.DaysPage;
import com.garravia.edt.page.DaysWeeksPage;
import com.garravia.edt.page.EDTPage;
import com.garravia.edt.page.HomePage;
import com.garravia.edt.page.WeeksPage;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the {@link EDTPage EDTPages}
 */
public class EDTManager {

    private static final String TAG = EDTManager.class.getSimpleName();

    private static final int UPDATE_DELAY = 60000; // every minute
    private static final int UPDATE_FAST_DELAY = 2000; // every 2 seconds

    // Current data //

    // User selected group
    private int groupID = -1;
    private String groupName = null;

    // Oldest loaded week
    private Time.YearWeek oldestWeek = null;

    // Newest loaded week
    private Time.YearWeek newestWeek = null;

    // Year for the week
    private int currentYear = -1;
    private int nextYear = -1;

    // Week
    private Week currentWeek = null;
    private Week nextWeek = null;

    // Day
    private Day currentDay = null;
    private Day nextDay = null;

    // Modules
    private List<Module> currentModules = null;
    private List<Module> nextModules = null;

    // Module index in the day
    private int currentModuleNum = -1;
    private int nextModuleNum = -1;

    // Number of weeks loaded
    private int weeksLoaded = 0;

    // Week searches started; the replies of an older search are dropped
    private int searches = 0;

    // Data initialised
    private boolean currentWeekLoaded = false;
    private boolean nextWeekLoaded = false;

    private boolean errorShown = false;

    // List of every loaded week
    private final List<Week> weeks = new ArrayList<Week>();

    // Main activity
    private MainActivity activity;

    // Used to refresh the pages
    private final Handler handler;
    private final Runnable updateCallback;
    private final Runnable updateFastCallback;

    {
        handler = new Handler();
        // Every minute, refresh all data. update() restarts the week search, and
        // launchUpdateThreads reposts both callbacks when it finishes.
        updateCallback = new Runnable() {

            @Override
            public void run() {
                update();
                handler.postDelayed(this, UPDATE_DELAY);
            }

        };
        // Every 2 seconds, only the home page is refreshed, with no reload. It also keeps
        // reposting itself until clearUpdateThreads().
        updateFastCallback = new Runnable() {

            @Override
            public void run() {
                if (homePage != null)
                    homePage.updateFast();
                handler.postDelayed(this, UPDATE_FAST_DELAY);
            }

        };
    }

    // ---- Pages

    private EDTPage edtPage;
    private DaysPage daysPage;
    private WeeksPage weeksPage;
    private HomePage homePage;
    private DaysWeeksPage daysWeeksPage;

    /**
     * Creates a new EDTManager
     */
    public EDTManager() {
        currentModules = new ArrayList<Module>();
        nextModules = new ArrayList<Module>();
    }

    /**
     * Sets the current activity
     *
     * @param activity the new activity
     */
    public void setActivity(final MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Forces to reload the current group
     */
    public void retry() {
        setGroup(groupID, groupName);
    }

    /**
     * Loads a group
     *
     * @param groupID the group's ID
     * @param groupName the group's name
     */
    public void setGroup(final int groupID, final String groupName) {
        this.groupID = groupID;
        this.groupName = groupName;

        // Clearing before the request keeps a late reply for the old group from landing on reset
        // state. The request then reads the group id back through getGroup(), which is why it is
        // assigned first.
        clearPages();

        // Load the new group
        GarraVia.getData().getGroup(GarraVia.getEDTManager().getGroup(), new Handler(), new Request.GroupListener() {

            @Override
            public void onGroupSuccess(final Group group) {
                Log.log(TAG, "Groupe " + groupID + " chargé !");
                update();
            }

            @Override
            public void onGroupError(final Group group, final Exception e) {
                Log.log(TAG, "Groupe " + groupID + " warning !");
                Log.logWarning(TAG, e);
                homePage.outdatedData();
                update();
            }

            @Override
            public void onGroupFatalError(final Exception e) {
                Log.log(TAG, "Groupe " + groupID + " error !");
                Log.logError(TAG, e);
                // Error
                activity.getActionBarManager().updateDone(false);
                clearUpdateThreads();
                homePage.showRetry();
                daysPage.showRetry();
                weeksPage.showRetry();
                daysWeeksPage.showRetry();
                groupError(e);
            }

        });
    }

    /**
     * Updates the displayed group
     */
    public void update() {
        // A full reload always starts from the current week, and it resets the counters that bound
        // weekLoaded's search.
        searches++;
        weeksLoaded = 0;
        currentWeekLoaded = false;
        nextWeekLoaded = false;
        weeks.clear();
        loadWeek(Time.getCurrentYearWeek());
    }

    /**
     * Loads a week
     *
     * @param yw the wanted year week
     */
    private void loadWeek(final Time.YearWeek yw) {
        final int search = searches;
        GarraVia.getData().getWeek(GarraVia.getEDTManager().getGroup(), yw.getYear(), yw.getWeek(), new Handler(), new Request.WeekListener() {

            @Override
            public void onWeekSuccess(final Week week) {
                if (search != searches)
                    return;
                Log.log(TAG, "Semaine " + yw.getWeek() + " chargée !");
                weekLoaded(week);
            }

            @Override
            public void onWeekError(final Week week, final Exception e) {
                if (search != searches)
                    return;
                Log.log(TAG, "Semaine " + yw.getWeek() + " warning !");
                Log.logWarning(TAG, e);
                homePage.outdatedData();
                weekLoaded(week);
            }

            @Override
            public void onWeekFatalError(final Exception e) {
                if (search != searches)
                    return;
                Log.log(TAG, "Semaine " + yw.getWeek() + " error !");
                Log.logError(TAG, e);
                activity.getActionBarManager().updateDone(false);

                // A fatal error only blanks the pages when nothing was ever shown. If earlier
                // weeks are already on screen, they stay and only the action bar is told the
                // update failed.
                if (!(newestWeek != null && oldestWeek != null)) {
                    // Error
                    clearUpdateThreads();
                    homePage.showRetry();
                    daysPage.showRetry();
                    weeksPage.showRetry();
                    daysWeeksPage.showRetry();
                    weekError(e);
                }
            }

        });
    }

    /**
     * Called when a week loads
     *
     * @param week the week loaded
     */
    private void weekLoaded(final Week week) {
        // weeksLoaded counts every week answered since the last update(), so the forward search
        // stops after 7 weeks even when no module is found. Each successful load below requests
        // exactly one more week, so the chain runs one request at a time.
        if (++weeksLoaded < 8) {
            // Load as many weeks as possible
            final Time.YearWeek newYearWeek = new Time.YearWeek(week);
            if (!currentWeekLoaded && isCurrentWeek(week)) {
                // Found the current week
                Log.log(TAG, "Semaine actuelle trouvée : " + week.getNum());
                currentWeekLoaded = true;

                if (newestWeek == null && oldestWeek == null) {
                    newestWeek = newYearWeek;
                    oldestWeek = newYearWeek;
                    addWeek(week, false);
                } else if (newestWeek.isOlder(newYearWeek)) {
                    newestWeek = newYearWeek;
                    addWeek(week, false);
                }
            }
            // This is evaluated even when the current module was just found. isNextWeek also fills
            // nextDay and nextModules as a side effect, so both checks must run on the same week.
            if (!nextWeekLoaded && isNextWeek(week)) {
                // Found the next module
                Log.log(TAG, "Semaine prochaine (et donc actuelle) trouvée : " + week.getNum());
                // A next module with no current one means nothing is running now, so stale
                // current-module data from an earlier update() is wiped before the home page reads
                // it.
                if (!currentWeekLoaded) {
                    currentDay = null;
                    currentModuleNum = -1;
                    currentModules.clear();
                    currentWeek = null;
                    currentYear = -1;
                }

                // Same add rule as for the current week. If that branch already added this week,
                // newestWeek now equals it and isOlder blocks a second add, assuming isOlder is
                // strict.
                if (newestWeek == null && oldestWeek == null) {
                    newestWeek = newYearWeek;
                    oldestWeek = newYearWeek;
                    addWeek(week, false);
                } else if (newestWeek.isOlder(newYearWeek)) {
                    newestWeek = newYearWeek;
                    addWeek(week, false);
                }
                nextWeekLoaded = true;
                // Marking current as loaded too ends the search: once a next module exists, any
                // current module would have been in this week or an earlier one.
                currentWeekLoaded = true;
                homePage.update();
                activity.getActionBarManager().updateDone(true);
                launchUpdateThreads();
            }
            // Keep walking forward while no upcoming module is known. The week passed to getNext()
            // is the one just received, so a week with no modules is simply skipped.
            if (!nextWeekLoaded) {
                // Load the next week
                loadWeek(new Time.YearWeek(week).getNext());
            }
        } else {
            // The 8th answer ends the search. Anything not found by now is cleared so getters
            // report "none" instead of values from an earlier update.
            if (!currentWeekLoaded) {
                currentDay = null;
                currentModuleNum = -1;
                currentModules.clear();
                currentWeek = null;
                currentYear = -1;
            }
            if (!nextWeekLoaded) {
                nextDay = null;
                nextModuleNum = -1;
                nextModules.clear();
                nextWeek = null;
                nextYear = -1;
            }

            if (!nextWeekLoaded && !currentWeekLoaded) {
                // Didn't find any module
                homePage.noModules();
                daysPage.noModules();
                weeksPage.noModules();
                daysWeeksPage.noModules();
            }

            activity.getActionBarManager().updateDone(true);
            launchUpdateThreads();
        }
    }

    /**
     * Clears the pages
     */
    public void clearPages() {
        // The pages are set together by the activity, so a non-null homePage is taken to mean the
        // other pages exist too.
        if (homePage != null) { // Not first time
            homePage.clear();
            daysPage.clear();
            weeksPage.clear();
            daysWeeksPage.clear();
        }

        weeks.clear();
        currentYear = -1;
        nextYear = -1;
        currentWeek = null;
        nextWeek = null;
        currentDay = null;
        nextDay = null;
        currentModules.clear();
        nextModules.clear();
        currentModuleNum = -1;
        nextModuleNum = -1;
        weeksLoaded = 0;
        searches++;
        currentWeekLoaded = false;
        nextWeekLoaded = false;
        errorShown = false;
        newestWeek = null;
        oldestWeek = null;
    }

    /**
     * Clears the refresh callbacks
     */
    public void clearUpdateThreads() {
        handler.removeCallbacks(updateCallback);
        handler.removeCallbacks(updateFastCallback);
    }

    /**
     * Launches the refresh callback
     */
    private void launchUpdateThreads() {
        // Removing first means repeated launches never leave duplicate callbacks queued on the
        // handler.
        clearUpdateThreads();
        handler.postDelayed(updateCallback, UPDATE_DELAY);
        handler.postDelayed(updateFastCallback, UPDATE_FAST_DELAY);
    }

    // -------------------------
    // -- Updating data stuff --
    // -------------------------

    /**
     * Checks if a week is the current week
     *
     * @param week the week to check
     * @return true if the week is the current week
     */
    private boolean isCurrentWeek(final Week week) {
        if (new Time.YearWeek(week).equals(Time.getCurrentYearWeek())) {
            boolean found = false;
            // Only today can hold the module under way: its modules are compared against the
            // current minute.
            final Day day = week.getDay(Time.getCurrentDayOfWeek());
            final int startTime = Time.getCurrentMinuts();
            for (int m = 0; m < day.getModules().size(); m++) {
                final Module module = day.getModules().get(m);
                // Both ends are inclusive, so a module is current on its first and last
                // minute. Overlapping modules are all collected.
                if (startTime >= module.getStartTime() && startTime <= module.getEndTime()) {
                    if (!found) {
                        this.currentYear = week.getYear();
                        this.currentWeek = week;
                        this.currentDay = day;
                        this.currentModuleNum = m;
                        found = true;
                        currentModules.clear();
                    }
                    currentModules.add(module);
                }
            }

            return found;
        } else {
            return false;
        }
    }

    /**
     * Checks if a week have next modules. If found, loads the next module.
     *
     * @param week the week check
     * @return true if the next module was found
     */
    private boolean isNextWeek(final Week week) {
        final int dayId = Time.getCurrentDayOfWeek();
        final boolean currentWeek = new Time.YearWeek(week).equals(Time.getCurrentYearWeek());
        final int startDay;
        if (currentWeek)
            startDay = dayId;
        else
            startDay = 0;
        boolean found = false;
        int startDayID = -1;
        int startHour = -1;
        for (int i = startDay; i < 7; i++) {
            final Day day = week.getDay(i);
            final long startTime;
            // In the current week, today's modules count as "next" only if they start after the
            // current minute. On later days every module qualifies, one at 0h included.
            if (currentWeek && i == dayId) {
                startTime = Time.getCurrentMinuts();
            } else {
                startTime = -1;
            }
            for (int m = 0; m < day.getModules().size(); m++) {
                final Module module = day.getModules().get(m);
                // Strictly after: a module starting this very minute is current, not next.
                if (startTime < module.getStartTime()) {
                    if (!found) {
                        found = true;
                        startHour = module.getStartTime();
                        startDayID = i;
                        this.nextDay = day;
                        this.nextModuleNum = m;
                        this.nextWeek = week;
                        this.nextYear = week.getYear();
                        nextModules.clear();
                    }
                    // nextModules gathers every module that starts at the same minute as the first
                    // match on that day, for example parallel sessions of different subgroups.
                    if (startDayID == i && module.getStartTime() == startHour) {
                        nextModules.add(module);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Loads the next or previous week in pages
     *
     * @param next true for next, false for previous
     */
    public void loadWeek(final boolean next) {
        // Precondition: newestWeek and oldestWeek are set. They are null until the first
        // weekLoaded or after clearPages(), and calling this then would dereference null.
        final Time.YearWeek yw;
        if (next)
            yw = newestWeek.getNext();
        else
            yw = oldestWeek.getPrevious();
        GarraVia.getData().getWeek(GarraVia.getEDTManager().getGroup(), yw.getYear(), yw.getWeek(), new Handler(), new Request.WeekListener() {

            @Override
            public void onWeekSuccess(final Week week) {
                Log.log(TAG, "Semaine " + yw.getWeek() + " chargée !");
                // Previous weeks are inserted on top and next weeks appended, so the pages stay in
                // chronological order.
                addWeek(week, !next);
                if (next)
                    newestWeek = new Time.YearWeek(week);
                else
                    oldestWeek = new Time.YearWeek(week);
            }

            @Override
            public void onWeekError(final Week week, final Exception e) {
                Log.log(TAG, "Semaine " + yw.getWeek() + " warning !");
                Log.logWarning(TAG, e);
                homePage.outdatedData();
                addWeek(week, !next);
                if (next)
                    newestWeek = new Time.YearWeek(week);
                else
                    oldestWeek = new Time.YearWeek(week);
            }

            @Override
            public void onWeekFatalError(final Exception e) {
                Log.log(TAG, "Semaine " + yw.getWeek() + " error !");
                Log.logError(TAG, e);
                // Error
                daysPage.stopLoading();
                weeksPage.stopLoading();
                weekError(e);
            }

        });

        // The loading indicator goes at the end being extended. The request callback runs later
        // through the Handler, so this always runs first.
        if (next) {
            daysPage.footerLoading(true);
            weeksPage.footerLoading(true);
        } else {
            daysPage.headerLoading(true);
            weeksPage.headerLoading(true);
        }
    }

    /**
     * Displays a group error.
     *
     * @param e the exception which occurred
     */
    private void groupError(final Exception e) {
        // Shows only one group dialog per load, so repeated fatal errors don't stack dialogs.
        // weekError has no such gate.
        if (errorShown)
            return;
        String message = activity.getString(R.string.group_load_fail);
        message = message + "\n" + EDTException.getExceptionMessage(e);
        Util.showMessageDialog(activity, "Erreur", message);
        errorShown = true;
    }

    /**
     * Displays a week error.
     *
     * @param e the exception which occurred
     */
    private void weekError(final Exception e) {
        String message = activity.getString(R.string.week_load_fail);
        message = message + "\n" + EDTException.getExceptionMessage(e);
        Util.showMessageDialog(activity, "Erreur", message);
    }

    /**
     * Adds a week
     *
     * @param week the week to add
     * @param addOnTop true to add on the top of the list
     */
    private void addWeek(final Week week, final boolean addOnTop) {
        weeks.add(week);
        daysPage.addWeek(week, addOnTop);
        weeksPage.addWeek(week, addOnTop);
        daysWeeksPage.showViews();
    }

    /**
     * Scrolls to the current module
     */
    public void goToCurrentModule() {
        // Prefers the running module. If none is running, it falls back to the next one, and if
        // neither was found it does nothing.
        if (currentDay != null) {
            daysPage.scrollToModule(currentYear, currentWeek.getNum(), currentDay.getId(), currentModuleNum);
            weeksPage.scrollToWeek(currentYear, currentWeek.getNum());
        } else if (nextDay != null) {
            daysPage.scrollToModule(nextYear, nextWeek.getNum(), nextDay.getId(), nextModuleNum);
            weeksPage.scrollToWeek(nextYear, nextWeek.getNum());
        }
    }

    /**
     * Toggles the saturday pages
     *
     * @param hide true to hide them
     */
    public void toggleSaturday(final boolean hide) {
        daysPage.toggleSaturday(hide);
        weeksPage.toggleSaturday(hide);
    }

    /**
     * Toggles the sunday pages
     *
     * @param hide true to hide them
     */
    public void toggleSunday(final boolean hide) {
        daysPage.toggleSunday(hide);
        weeksPage.toggleSunday(hide);
    }

    /**
     * Toggles the days hours statistics
     *
     * @param toggle to hide or show them
     */
    public void toggleStats(final boolean toggle) {
        weeksPage.toggleStats(toggle);
    }

    /**
     * Sets the {@link EDTPage}
     *
     * @param edtPage the new {@link EDTPage}
     */
    public void setEDTPage(final EDTPage edtPage) {
        this.edtPage = edtPage;
    }

    /**
     * Sets the {@link DaysWeeksPage}
     *
     * @param daysWeeksPage the new {@link DaysWeeksPage}
     */
    public void setDaysWeeksPage(final DaysWeeksPage daysWeeksPage) {
        this.daysWeeksPage = daysWeeksPage;
    }

    /**
     * Sets the {@link HomePage}
     *
     * @param homePage the new HomePage
     */
    public void setHomePage(final HomePage homePage) {
        this.homePage = homePage;
    }

    /**
     * Sets the {@link WeeksPage}
     *
     * @param weeksPage the new WeeksPage
     */
    public void setWeeksPage(final WeeksPage weeksPage) {
        this.weeksPage = weeksPage;
    }

    /**
     * Sets the {@link DaysPage}
     *
     * @param daysPage the new DaysPage
     */
    public void setDaysPage(final DaysPage daysPage) {
        this.daysPage = daysPage;
    }

    /**
     * Changes the error state
     *
     * @param errorShown true if displaying error
     */
    public void setErrorShown(final boolean errorShown) {
        this.errorShown = errorShown;
    }

    // -------------
    // Get methods
    // -------------

    /**
     * Gets the group's id
     *
     * @return the group's id
     */
    public int getGroup() {
        return groupID;
    }

    /**
     * Gets the group's name
     *
     * @return the group's name
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Gets the current day's modules
     *
     * @return the current day's modules
     */
    public List<Module> getCurrentModules() {
        return currentModules;
    }

    /**
     * Gets the next modules
     *
     * @return the next modules
     */
    public List<Module> getNextModules() {
        return nextModules;
    }

    /**
     * Gets the current day
     *
     * @return the current day
     */
    public Day getCurrentDay() {
        return currentDay;
    }

    /**
     * Gets the next modules' day
     *
     * @return the next modules' day
     */
    public Day getNextDay() {
        return nextDay;
    }

    /**
     * Gets the current week
     *
     * @return the current week
     */
    public Week getCurrentWeek() {
        return currentWeek;
    }

    /**
     * Gets the next modules' week
     *
     * @return the next modules' week
     */
    public Week getNextWeek() {
        return nextWeek;
    }

    /**
     * Gets the year of the next modules
     *
     * @return the year of the next modules
     */
    public int getNextYear() {
        return nextYear;
    }

}
