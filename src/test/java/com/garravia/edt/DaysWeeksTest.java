/*
 * Checks the days page, the weeks page and the landscape split against the stub server's timetable
 * for group 101, plus week statistics built from hand-written JSON weeks and from a replacement
 * timetable. The before-method starts the server and stores school 1 and group 101 before building
 * MainActivity. It then waits for the days list to show, so each test begins with data loaded. The
 * goTo, settle and rotate helpers change pages and advance the main looper in 25 ms steps while
 * driving the ViewPager's scroll. The courses, names and x helpers read the course views of the
 * weeks grid.
 */
package com.garravia.edt;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garravia.edt.adapter.DayAdapter;
import com.garravia.edt.data.DataDownloader;
import com.garravia.edt.data.DataParser;
import com.garravia.edt.page.WeeksPage;
import com.garravia.edt.pinnedheader.PinnedHeaderListView;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.ModuleSimpleView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Days page, weeks page and split screen, on group 101 of the school server's replacement (the
 * same courses every week: Saturday has one, Sunday none).
 */
@RunWith(RobolectricTestRunner.class)
public class DaysWeeksTest {

    private SchoolServer server;
    /**
     * Kept so rotate can send configuration changes to the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() throws Exception {
        server = SchoolServer.start(80);
        // The user's fingers keep the screen in touch mode
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Saved before the activity is built, so it opens straight on this group's timetable.
        Settings.setSelectedSchool(1);
        DataDownloader.onSchoolSchanged();
        Settings.setSelectedGroup(101, "L1 Informatique - TD1");
        controller = Robolectric.buildActivity(MainActivity.class, App.launcherIntent()).setup();
        main = controller.get();
        ListView days = (ListView) main.findViewById(R.id.days_list);
        // The days list becomes visible once the first week has arrived from the server.
        App.waitFor(() -> days.getVisibility() == View.VISIBLE);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void daysPageShowsCoursesGapsPinnedHeaderAndLoadsNeighbourWeeks() throws Exception {
        goTo(PageManager.DAYS_PAGE);
        PinnedHeaderListView list = (PinnedHeaderListView) main.findViewById(R.id.days_list);
        HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        DayAdapter days = (DayAdapter) rows.getWrappedAdapter();
        // Read before any neighbour week loads; later counts are compared with it.
        int count = days.getCount();
        // Each loaded week adds seven day rows, whatever days are hidden.
        assertEquals(0, count % 7);
        assertTrue(days.getDayName(0).startsWith("Lundi"));

        // The adapter's items are the day row views themselves, so their children can be read
        // directly.
        ViewGroup monday = (ViewGroup) ((View) days.getItem(0)).findViewById(R.id.modules_layout);
        // Each course gives its title, time range, teacher, room and groups, with "Groupe" for one
        // group and "Groupes" for several. A free-time label sits between two courses only for
        // larger gaps: 10h to 10h15 gets none, while 12h15 to 14h shows "1h45" and 15h30 to 17h30
        // shows "2h".
        assertEquals(Arrays.asList(
                "CM : Analyse", "De 8h à 10h", "Enseignant : Mme Petit", "Salle : Amphi A",
                "Groupes : L1 Informatique - TD1, L1 Informatique - TD2, L2 Mathématiques",
                "TD : Algorithmique", "De 10h15 à 12h15", "Enseignant : Mme Martin", "Salle : Salle 101",
                "Groupe : L1 Informatique - TD1", "1h45",
                "TD : Anglais", "De 14h à 15h30", "Enseignant : Mme Leroy", "Salle : Salle 210",
                "Groupes : L1 Informatique - TD1, L1 Informatique - TD2, L2 Mathématiques", "2h",
                "CM : Algorithmique", "De 17h30 à 19h30", "Enseignant : Mme Martin", "Salle : Amphi B",
                "Groupes : L1 Informatique - TD1, L1 Informatique - TD2"), App.texts(monday));
        // The first course view's background is a plain colour, compared as an ARGB integer.
        assertEquals(0xFFCC6633, ((ColorDrawable) monday.getChildAt(0).getBackground()).getColor());
        // Day 4, Friday when counting from Monday at 0, shows the course notes.
        assertTrue(App.texts((View) days.getItem(4)).contains("Partiel : carte d'étudiant obligatoire"));

        // The pinned header names the day at the top of the list (row 0 is the list's header)
        Field pinned = PinnedHeaderListView.class.getDeclaredField("headerView");
        pinned.setAccessible(true);
        // Days 2 and 5 are Wednesday and Saturday.
        for (int day : new int[] {2, 5}) {
            list.setSelection(day + 1);
            // Lets the scroll and the header update run before the header text is read.
            settle();
            assertEquals(days.getDayName(day), ((TextView) pinned.get(list)).getText().toString());
        }

        // Hide empty Saturdays and Sundays: the settings' check boxes store it, their page applies it
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("pref_hide_saturdays", true).putBoolean("pref_hide_sundays", true).commit();
        // The check boxes only store the choice; the manager is told here, as the settings page
        // would tell it.
        GarraVia.getEDTManager().toggleSaturday(Settings.getHideSaturdays());
        GarraVia.getEDTManager().toggleSunday(Settings.getHideSundays());

        // The header loads the week before, the footer the week after
        String firstDay = (String) ((View) days.getItem(0)).getTag();
        // Position 0 of the wrapping adapter is the header and its last position is the footer;
        // clicking each one loads one week, adding seven rows each time.
        rows.getView(0, null, list).performClick();
        App.waitFor(() -> days.getCount() == count + 7);
        rows.getView(rows.getCount() - 1, null, list).performClick();
        App.waitFor(() -> days.getCount() == count + 14);
        // Worked check: the new first row belongs to the week before, so stepping its year and
        // week forward once must give the former first day, which now sits at index 7.
        String[] before = ((String) ((View) days.getItem(0)).getTag()).split("_");
        Time.YearWeek next = new Time.YearWeek(Integer.parseInt(before[0]), Integer.parseInt(before[1])).getNext();
        assertEquals(firstDay, next.getYear() + "_" + next.getWeek() + "_0");
        assertEquals(firstDay, ((View) days.getItem(7)).getTag());
        // The appended week keeps all seven rows, the last one a Sunday, even though Sundays are
        // hidden.
        assertTrue(days.getDayName(count + 13).startsWith("Dimanche"));

        // Empty Sundays are hidden, loaded before or after the setting; Saturdays have a course
        for (int i = 5; i < days.getCount(); i += 7) {
            assertTrue(App.texts(rows.getView(i + 1, null, list)).contains("TP : Programmation"));
            assertEquals(0, App.texts(rows.getView(i + 2, null, list)).size());
        }
    }

    @Test
    public void weeksPageShowsGridsStatisticsAndTheQuickActionCard() {
        goTo(PageManager.WEEKS_PAGE);
        ListView list = (ListView) main.findViewById(R.id.weeks_list);
        // The week row's tag is year_week, and the title shows that week number plus one.
        View week = (View) list.getAdapter().getItem(1);
        int num = Integer.parseInt(((String) week.getTag()).split("_")[1]);
        ViewGroup grid = (ViewGroup) week.findViewById(R.id.week_layout);
        // One column for each day of the week.
        assertEquals(7, grid.getChildCount());
        List<String> texts = App.texts(week);
        assertEquals("Semaine " + (num + 1), texts.get(0));
        String[] monday = App.texts(grid.getChildAt(0)).get(0).split("\n");
        String[] sunday = App.texts(grid.getChildAt(6)).get(0).split("\n");
        // Extra words may sit between the Monday date and "au", and the Sunday date is followed by
        // more text.
        assertTrue(texts.get(1), texts.get(1).matches("Du " + monday[1] + "( .+)? au " + sunday[1] + " .+"));
        // No cumulative-duration line appears for this week, unlike the overlapping week in the
        // statistics test.
        assertEquals(Arrays.asList("Durée de présence :", "37h30", "Nombre de cours :", "20",
                "Matière la plus fréquente :", "TD"), App.texts(week.findViewById(R.id.week_statistics)));

        // Courses on a shared time axis: the same hours sit at the same place on every day
        List<ModuleSimpleView> mon = courses(grid.getChildAt(0));
        List<ModuleSimpleView> wed = courses(grid.getChildAt(2));
        assertEquals(Arrays.asList("CM : Analyse", "TD : Algorithmique", "TD : Anglais", "CM : Algorithmique"), names(mon));
        // Monday's and Wednesday's first courses start at the same hour, so their positions and
        // widths match.
        assertEquals(x(mon.get(0)), x(wed.get(0)));
        assertEquals(mon.get(0).getLayoutParams().width, wed.get(0).getLayoutParams().width);
        assertTrue(x(mon.get(0)) < x(mon.get(1)) && x(mon.get(1)) < x(mon.get(2)) && x(mon.get(2)) < x(mon.get(3)));
        // Width follows duration: the 1h30 course is narrower than the 2h one.
        assertTrue(mon.get(2).getLayoutParams().width < mon.get(3).getLayoutParams().width);

        // The quick-action card shows the tapped course; its arrows go to the neighbours
        mon.get(1).performClick();
        PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(card.isShowing());
        assertTrue(App.texts(card.getContentView()).containsAll(Arrays.asList("TD : Algorithmique", "De 10h15 à 12h15")));
        // The right arrow steps to the day's next course and the left arrow steps back. Two left
        // presses from the third course reach the first, where the left arrow turns invisible but
        // the card stays open.
        card.getContentView().findViewById(R.id.qa_right_arrow).performClick();
        assertTrue(App.texts(card.getContentView()).contains("TD : Anglais"));
        card.getContentView().findViewById(R.id.qa_left_arrow).performClick();
        card.getContentView().findViewById(R.id.qa_left_arrow).performClick();
        assertTrue(card.isShowing());
        assertTrue(App.texts(card.getContentView()).contains("CM : Analyse"));
        assertEquals(View.INVISIBLE, card.getContentView().findViewById(R.id.qa_left_arrow).getVisibility());

        // A card with too little room by its course (mid-screen) is capped; the next one with room
        // enough (low on the screen, so opening above) shows whole
        card.dismiss();
        // The same PopupWindow instance serves every tap, so the old reference shows each new
        // course.
        courses(grid.getChildAt(2)).get(0).performClick();
        // Capped means a positive height smaller than the content's measured height.
        assertTrue(card.getHeight() > 0 && card.getHeight() < card.getContentView().getMeasuredHeight());
        card.dismiss();
        // Day 5 is Saturday, whose only course is the TP.
        courses(grid.getChildAt(5)).get(0).performClick();
        assertTrue(App.texts(card.getContentView()).contains("TP : Programmation"));
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, card.getHeight());
    }

    @Test
    public void landscapeSplitsTheListsAndACourseTapScrollsTheDays() {
        goTo(PageManager.WEEKS_PAGE);
        PageManager pages = main.getPageManager();
        ListView days = (ListView) main.findViewById(R.id.days_list);
        ListView weeks = (ListView) main.findViewById(R.id.weeks_list);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

        // The same activity instance survives the rotation, as rotate checks, so the saved list
        // views can be compared by identity afterwards.
        rotate("+land");
        assertTrue(pages.isScreenSplitted());
        // Landscape lands on the combined page at pager index 1, and the same list views are moved
        // into its days and weeks containers.
        assertEquals(PageManager.DAYS_WEEKS_PAGE, pages.getCurrentPage());
        assertEquals(1, pager.getCurrentItem());
        View split = pages.getPage(PageManager.DAYS_WEEKS_PAGE);
        assertSame(split.findViewById(R.id.days), days.getParent());
        assertSame(split.findViewById(R.id.weeks), weeks.getParent());

        // A course of a day not on screen in the weeks brings that day to the top of the days
        DayAdapter dayRows = (DayAdapter) ((HeaderViewListAdapter) days.getAdapter()).getWrappedAdapter();
        // The first day whose row is not attached to the days list is one that is off screen.
        int day = 0;
        while (((View) dayRows.getItem(day)).getParent() == days) {
            day++;
        }
        View week = (View) weeks.getAdapter().getItem(1);
        // Taps the first course in that day's column of week row 1.
        courses(((ViewGroup) week.findViewById(R.id.week_layout)).getChildAt(day)).get(0).performClick();
        settle();
        View dayView = (View) dayRows.getItem(day);
        assertSame(days, dayView.getParent());
        // The day's row is now attached, its top at most 5 dp below the list's top and its bottom
        // below zero, so it is on screen.
        assertTrue(dayView.getTop() <= Util.dpToPixels(5.0F) && dayView.getBottom() > 0);
        PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // In the split screen the tap scrolls the days instead of opening the quick-action card.
        assertTrue(card == null || !card.isShowing());

        // Portrait returns to the weeks page at pager index 2 and moves each list back into its
        // own page's list_container.
        rotate("+port");
        assertFalse(pages.isScreenSplitted());
        assertEquals(PageManager.WEEKS_PAGE, pages.getCurrentPage());
        assertEquals(2, pager.getCurrentItem());
        assertSame(pages.getPage(PageManager.DAYS_PAGE).findViewById(R.id.list_container), days.getParent());
        assertSame(pages.getPage(PageManager.WEEKS_PAGE).findViewById(R.id.list_container), weeks.getParent());
    }

    @Test
    public void weekStatisticsCountOverlapsOnceForPresenceAndFindTheFrequentCategory() throws Exception {
        // Templates for one course and one day; startTime and duration count minutes, as the
        // expected hours below bear out.
        String course = "{startTime:%d,duration:%d,color:1,category:%d,name:1,teachers:[],rooms:[],groups:[],notes:''}";
        String day = "{day:%d,modules:[%s]}";
        // Worked example for the busy Monday: 480–600 and 540–660 merge into 480–660 (three
        // hours), and 840–900 adds one, for 4h of presence. The durations add up to 120 + 120 + 60
        // = 300 minutes, or 5h. Category 2 appears twice, so TD is the most frequent.
        String monday = String.format(course, 480, 120, 2) + "," + String.format(course, 540, 120, 2)
                + "," + String.format(course, 840, 60, 1);
        WeeksPage page = (WeeksPage) main.getPageManager().getPage(PageManager.WEEKS_PAGE);
        ListView list = (ListView) page.findViewById(R.id.weeks_list);
        // Weeks 10, 11 and 12 of 2000: a busy week, an empty week, and a week with a single
        // category-1 course at 600.
        for (int w = 0; w < 3; w++) {
            List<String> days = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                days.add(String.format(day, i, i > 0 ? "" : w == 0 ? monday : w == 2 ? String.format(course, 600, 60, 1) : ""));
            }
            // Each week is parsed and appended after the weeks already shown.
            page.addWeek(DataParser.parseWeek(new JSONObject("{compID:1,groupID:101,endTime:0,pubKey:0,week:"
                    + (10 + w) + ",year:2000,days:[" + String.join(",", days) + "]}")), false);
        }
        // The three added weeks sit, in order, at item counts minus 4, 3 and 2.
        View busyWeek = (View) list.getAdapter().getItem(list.getAdapter().getCount() - 4);
        assertEquals(Arrays.asList("Durée de présence :", "4h", "Durée cumulée des cours :", "5h",
                "Nombre de cours :", "3", "Matière la plus fréquente :", "TD"),
                App.texts(busyWeek.findViewById(R.id.week_statistics)));
        View emptyWeek = (View) list.getAdapter().getItem(list.getAdapter().getCount() - 3);
        // An empty week hides its statistics block and shows a no-course text instead.
        assertEquals(View.GONE, emptyWeek.findViewById(R.id.week_statistics).getVisibility());
        assertTrue(App.texts(emptyWeek).contains("Aucun cours cette semaine"));
        // A single course makes its category the most frequent
        View oneCourse = (View) list.getAdapter().getItem(list.getAdapter().getCount() - 2);
        assertEquals(Arrays.asList("Durée de présence :", "1h", "Nombre de cours :", "1",
                "Matière la plus fréquente :", "CM"), App.texts(oneCourse.findViewById(R.id.week_statistics)));
    }

    @Test
    public void aCourseInsideAnotherCountsUntilTheOuterCourseEnds() throws Exception {
        // Monday: a TP from 9h to 12h with a TD from 10h to 11h inside it, then a CM at 14h
        server.stop();
        // Replaces the stub server with one serving this three-course timetable.
        server = SchoolServer.start(80, App.timetable(
                "cours;1;0;09:00;180;1;3;1;1;1;\ncours;1;0;10:00;60;1;2;1;1;1;\ncours;1;0;14:00;60;1;1;1;1;1;\n"));
        // Selecting a group reloads the timetable from the new server.
        main.onGroupSelected(1, "G");
        goTo(PageManager.DAYS_PAGE);
        ListView list = (ListView) main.findViewById(R.id.days_list);
        DayAdapter days = (DayAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Waits for the new Monday rather than rows from the previous timetable.
        App.waitFor(() -> days.getCount() > 0 && App.texts((View) days.getItem(0)).contains("CM : M"));

        // The gap before the CM runs from the TP's end
        List<String> monday = App.texts((View) days.getItem(0));
        // The 2h gap runs from 12h, the TP's end, to 14h; measuring from the inner TD's end at 11h
        // would give 3h.
        assertEquals("2h", monday.get(monday.indexOf("CM : M") - 1));

        // The presence counts the TP's three hours, then the CM's hour
        ListView weeks = (ListView) main.findViewById(R.id.weeks_list);
        // Presence is 3h + 1h = 4h, with the inner TD adding nothing, while the cumulative time
        // adds all three courses: 3 + 1 + 1 = 5h.
        assertEquals(Arrays.asList("Durée de présence :", "4h", "Durée cumulée des cours :", "5h"),
                App.texts(((View) weeks.getAdapter().getItem(1)).findViewById(R.id.week_statistics)).subList(0, 4));
    }

    /** Goes to a page as the drawer does, and lets the pager's scroll end. */
    private void goTo(int page) {
        // The page change starts an animated pager scroll, which settle runs to its end.
        main.getPageManager().goToPage(page);
        settle();
    }

    private void settle() {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // Forty steps of 25 ms give one second of looper time, and computeScroll advances the
        // pager's scroller at each step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            pager.computeScroll();
        }
    }

    private void rotate(String orientation) {
        // The qualifiers change the resource configuration and configurationChange delivers it;
        // the assertSame then requires the activity to handle it without being recreated.
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange();
        assertSame(main, controller.get());
        settle();
    }

    private static List<ModuleSimpleView> courses(View dayRow) {
        List<ModuleSimpleView> courses = new ArrayList<>();
        ViewGroup row = (ViewGroup) dayRow;
        // Child 0 of a day column is skipped; each later child is a group whose children are all
        // course views.
        for (int i = 1; i < row.getChildCount(); i++) {
            ViewGroup group = (ViewGroup) row.getChildAt(i);
            for (int j = 0; j < group.getChildCount(); j++) {
                courses.add((ModuleSimpleView) group.getChildAt(j));
            }
        }
        return courses;
    }

    private static List<String> names(List<ModuleSimpleView> courses) {
        List<String> names = new ArrayList<>();
        for (ModuleSimpleView course : courses) {
            // A course's first text is its title.
            names.add(App.texts(course).get(0));
        }
        return names;
    }

    /** A course's place on the time axis: its group's margin plus its own. */
    private static int x(ModuleSimpleView course) {
        return ((ViewGroup.MarginLayoutParams) ((View) course.getParent()).getLayoutParams()).leftMargin
                + ((ViewGroup.MarginLayoutParams) course.getLayoutParams()).leftMargin;
    }
}
