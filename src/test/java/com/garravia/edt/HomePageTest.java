package com.garravia.edt;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garravia.edt.data.DataParser;
import com.garravia.edt.data.Day;
import com.garravia.edt.data.Db;
import com.garravia.edt.page.DaysPage;
import com.garravia.edt.util.Time;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The home page and EDTManager's search for the current and next courses. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {

    /**
     * Each test starts the server with its own timetable. It is stopped after every test so that
     * the next test can start one again.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app on a group saved from an earlier start; returns the home page once loaded. */
    static View openHome(int group, String name, int shown) {
        MainActivity main = App.startOnGroup(group, name);
        View home = main.getPageManager().getPage(PageManager.HOME_PAGE);
        // The page counts as loaded only when the given view is visible: home_infos when the group
        // has courses, no_modules when it has none.
        App.waitFor(() -> home.findViewById(shown).getVisibility() == View.VISIBLE);
        return home;
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTodayTheCoursesAndRefreshes() throws Exception {
        server = SchoolServer.start(80);
        View home = openHome(101, "L1 Informatique - TD1", R.id.home_infos);
        EDTManager edt = GarraVia.getEDTManager();

        assertEquals(Time.getDayName(Time.getCurrentYear(), Time.getCurrentDayId()), text(home, R.id.home_day));
        // Week ids count from 0 and the label counts from 1, so id 0 reads "Semaine 1".
        assertEquals("Semaine " + (Time.getCurrentWeekId() + 1), text(home, R.id.home_week));
        ViewGroup current = home.findViewById(R.id.current_modules);
        ViewGroup next = home.findViewById(R.id.next_modules);
        assertEquals(edt.getCurrentModules().size(), current.getChildCount());
        assertEquals(edt.getNextModules().size(), next.getChildCount());
        assertTrue(current.getChildCount() + next.getChildCount() > 0);
        // When no course is under way, the start and end times shown are those of the next day
        // with courses.
        Day day = edt.getCurrentDay() != null ? edt.getCurrentDay() : edt.getNextDay();
        assertEquals(Time.formatDuration(day.getModules().get(0).getStartTime()), text(home, R.id.day_start_time));
        assertTrue(text(home, R.id.day_end_time).matches("\\d+h\\d*"));

        // Every 2 seconds the clock and the countdown are written again
        ((TextView) home.findViewById(R.id.current_time)).setText("-");
        // Advancing the main looper's clock by 2 seconds runs the pending clock refresh, which
        // overwrites the "-" set just above.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotEquals("-", text(home, R.id.current_time));

        // Every minute the courses are searched and shown again
        current.removeAllViews();
        next.removeAllViews();
        // Both lists were just emptied, so the wait below passes only once the minute's refresh
        // has filled them again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        App.waitFor(() -> current.getChildCount() + next.getChildCount() > 0);
    }

    @Test
    public void groupWithoutCoursesShowsNoCourse() throws Exception {
        server = SchoolServer.start(80);
        View home = openHome(203, "L3 Histoire - Stage", R.id.no_modules);
        assertEquals(View.GONE, home.findViewById(R.id.home_infos).getVisibility());
    }

    @Test
    public void searchFindsTheCourseUnderWayAndTheNextOnesAcrossDaysAndWeeks() throws Exception {
        // One course all day today; two parallel courses, then a later one, on the day before
        // today, which is next week's (or this Sunday when today is Monday).
        int today = Time.getCurrentDayOfWeek();
        // (today + 6) % 7 is the day before today, wrapping 0 to 6. Today 3 gives 2, and today 0
        // gives 6.
        String before = "cours;1;" + (today + 6) % 7;
        // 1440 minutes from 00:00 make today's course last the whole day, so it is under way at
        // any hour the test runs.
        server = SchoolServer.start(80, App.timetable("cours;1;" + today + ";00:00;1440;1;1;1;1;1;\n"
                + before + ";08:00;60;1;1;1;1;1;\n" + before + ";08:00;90;1;1;1;1;1;\n"
                + before + ";10:00;60;1;1;1;1;1;\n"));
        View home = openHome(1, "G", R.id.home_infos);
        EDTManager edt = GarraVia.getEDTManager();

        assertEquals(today, edt.getCurrentDay().getId());
        assertEquals(1, edt.getCurrentModules().size());
        assertEquals((today + 6) % 7, edt.getNextDay().getId());
        // The 60 and 90 minute courses both start at 08:00 and make up the 2 next modules. The
        // 10:00 course is not counted.
        assertEquals(2, edt.getNextModules().size());
        // On day 0 the day before is 6 of this same week. On any other day it falls in next week.
        Time.YearWeek week = today == 0 ? Time.getCurrentYearWeek() : Time.getCurrentYearWeek().getNext();
        assertTrue(week.equals(new Time.YearWeek(edt.getNextWeek())));

        assertEquals("En cours", text(home, R.id.current_modules_title));
        assertEquals("Prochains cours (2)", text(home, R.id.next_modules_title));
        assertEquals("Aujourd'hui", text(home, R.id.home_day_title));
        assertEquals("0min", text(home, R.id.day_start_time));
        // The all-day course starts at 0, shown as "0min", and ends at 1440, shown as "24h".
        assertEquals("24h", text(home, R.id.day_end_time));
        // The hour, then optional two-digit minutes.
        assertTrue(text(home, R.id.current_time).matches("\\d+h(\\d\\d)?"));
        assertEquals("", text(home, R.id.next_modules_time));
    }

    @Test
    public void theDayStartsAtItsEarliestCourseInAnyOrder() throws Exception {
        // Today a course from 0h to 24h and one at 23h, kept in the database the other way round
        int today = Time.getCurrentDayOfWeek();
        server = SchoolServer.start(80, App.timetable("cours;1;" + today + ";00:00;1440;1;1;1;1;1;\n"
                + "cours;1;" + today + ";23:00;60;1;1;1;1;1;\n"));
        openHome(1, "G", R.id.home_infos);
        // The update threads are stopped so none of them rewrites the week while it is edited and
        // saved below.
        GarraVia.getEDTManager().clearUpdateThreads();
        JSONObject week = new JSONObject(GarraVia.getEDTManager().getCurrentWeek().getData());
        JSONObject day = week.getJSONArray("days").getJSONObject(today);
        JSONArray modules = day.getJSONArray("modules");
        // The two modules are swapped, so the 23h course comes first in the stored order.
        day.put("modules", new JSONArray().put(modules.get(1)).put(modules.get(0)));
        Db.saveWeek(DataParser.parseWeek(week));

        // The app starts again on the kept week
        RuntimeEnvironment.getApplication().onCreate();
        // "0min" shows the start is taken from the earliest course, not from the first one in the
        // list.
        assertEquals("0min", text(openHome(1, "G", R.id.home_infos), R.id.day_start_time));
    }

    @Test
    public void aSearchUnderWayWhenAnotherGroupIsChosenIsDropped() throws Exception {
        // Group 1 has a course all day every day, group 2 none
        StringBuilder courses = new StringBuilder("groupe;2;1;H\n");
        // Days 0 to 6 each get an all-day course for group 1, so group 1 always has a course under
        // way.
        for (int day = 0; day < 7; day++)
            courses.append("cours;1;").append(day).append(";00:00;1440;1;1;1;1;1;\n");
        server = SchoolServer.start(80, App.timetable(courses.toString()));
        View home = openHome(1, "G", R.id.home_infos);
        MainActivity main = (MainActivity) home.getContext();
        // The minute's refresh asks for this week again, then the group without courses is chosen
        GarraVia.getEDTManager().update();
        main.onGroupSelected(2, "H");
        App.waitFor(() -> home.findViewById(R.id.no_modules).getVisibility() == View.VISIBLE);
        // The days page must hold nothing of group 1 either.
        assertTrue(((DaysPage) main.getPageManager().getPage(PageManager.DAYS_PAGE)).isEmpty());
    }

    @Test
    public void aCourseAt0hOnALaterDayIsNextNotUnderWay() throws Exception {
        // Nothing today; tomorrow, or next week's Monday when today is Sunday, a course from 0h to 24h
        int tomorrow = (Time.getCurrentDayOfWeek() + 1) % 7;
        server = SchoolServer.start(80, App.timetable("cours;1;" + tomorrow + ";00:00;1440;1;1;1;1;1;\n"));
        View home = openHome(1, "G", R.id.home_infos);
        // A course starting at 0h tomorrow is not under way, even though its start minute is
        // earlier than the current time.
        assertTrue(GarraVia.getEDTManager().getCurrentModules().isEmpty());
        assertEquals(tomorrow, GarraVia.getEDTManager().getNextDay().getId());
        assertEquals(View.GONE, home.findViewById(R.id.current_modules_layout).getVisibility());
        assertEquals("Prochain cours", text(home, R.id.next_modules_title));
        assertEquals("Demain", text(home, R.id.home_day_title));
    }
}
