/*
 * Robolectric tests of MainActivity's action bar menu and its navigation drawer. open() starts the
 * stub school server, stores favourite 102 and opens the home page on group 101 with its infos
 * shown, and stopServer() stops the server after each test. Menu items are picked through tap(),
 * drawer rows are found by title through row(), and the drawer is animated to rest through
 * slide(). Keys go straight to onKeyUp through press(), so the tests follow what the activity does
 * on the release alone.
 */
package com.garravia.edt;

import android.app.ActivityThread;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The action bar and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarDrawerTest {

    private SchoolServer server;
    private MainActivity main;

    @Before
    public void open() throws Exception {
        server = SchoolServer.start(80);
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true); // the user touches the screen
        // This favourite gives the drawer a second group, which the last test opens from its row.
        Settings.addFavorite(102, "L1 Informatique - TD2"); // saved at an earlier start
        main = (MainActivity) HomePageTest.openHome(101, "L1 Informatique - TD1", R.id.home_infos).getContext();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Idles the main looper before looking the item up, so work posted by an earlier tap has run;
     * the item is passed to onOptionsItemSelected as if the user had picked it.
     */
    private MenuItem tap(int id) {
        App.idle();
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
        main.onOptionsItemSelected(item);
        return item;
    }

    /** The drawer's row with this title. */
    private View row(String title) {
        // Both drawer lists are searched, top then bottom; a null result is how a test checks that
        // a row is gone.
        for (int menu : new int[]{R.id.menu_top, R.id.menu_bottom})
            for (int i = 0; i < ((ViewGroup) main.findViewById(menu)).getChildCount(); i++) {
                View row = ((ViewGroup) main.findViewById(menu)).getChildAt(i);
                if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(title))
                    return row;
            }
        return null;
    }

    /** Lets the drawer slide, a frame at a time, until it is open or closed. */
    private DrawerLayout slide(boolean open) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View menu = main.findViewById(R.id.left_drawer);
        // Caps the slide at 100 frames of 16 ms, 1.6 s of looper time. computeScroll moves the
        // drawer's animation one step after each frame, and the assertion below fails a drawer
        // that never reaches the asked state.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(menu) != open; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertEquals(open, drawer.isDrawerOpen(menu));
        return drawer;
    }

    /** Releases the key as Android does, tracked since it went down. */
    private void press(int key) {
        // FLAG_TRACKING marks the key as tracked since it went down, as on a real device, so the
        // activity acts on this release.
        main.onKeyUp(key, new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, 0, 0, 0, KeyEvent.FLAG_TRACKING));
    }

    @Test
    public void refreshFavouriteAndNextCourse() {
        // Favourite: star on, drawer entry added; then removed again
        MenuItem star = tap(R.id.menu_favorite);
        // The first tap stars group 101 and adds its drawer row; the second tap below undoes both.
        assertTrue(Settings.isFavorite(101));
        assertEquals(R.drawable.ic_star_on, shadowOf(star.getIcon()).getCreatedFromResId());
        assertEquals("Favori ajouté !", ShadowToast.getTextOfLatestToast());
        assertNotNull(row("L1 Informatique - TD1"));
        tap(R.id.menu_favorite);
        assertFalse(Settings.isFavorite(101));
        assertNull(row("L1 Informatique - TD1"));

        // Refresh: a spinning icon until the data is downloaded again
        MenuItem update = tap(R.id.menu_update);
        // The refresh item shows an animated action view while the download runs; once the done
        // toast appears, the view is removed.
        assertNotNull(update.getActionView().getAnimation());
        App.waitFor(() -> "Données à jour !".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(update.getActionView());

        // Next course, from the days page: the days and the weeks scroll to it
        main.getPageManager().goToPage(PageManager.DAYS_PAGE);
        ListView days = main.findViewById(R.id.days_list);
        ListView weeks = main.findViewById(R.id.weeks_list);
        // Both lists start at row 0, so the later positions can only come from the next-course
        // action.
        days.setSelection(0);
        weeks.setSelection(0);
        tap(R.id.menu_next_module);
        App.idle();
        EDTManager edt = GarraVia.getEDTManager();
        // A non-null current day means a course is under way, and its week and day are expected.
        // Otherwise the next course's are expected, with the year from getNextYear. The tags read
        // "year_week" for a week and "year_week_day" for a day, e.g. "2024_9_1".
        boolean current = edt.getCurrentDay() != null;
        String week = current ? edt.getCurrentWeek().getYear() + "_" + edt.getCurrentWeek().getNum()
                : edt.getNextYear() + "_" + edt.getNextWeek().getNum();
        int day = (current ? edt.getCurrentDay() : edt.getNextDay()).getId();
        assertEquals(week + "_" + day, ((View) days.getItemAtPosition(days.getFirstVisiblePosition())).getTag());
        assertEquals(week, ((View) weeks.getItemAtPosition(weeks.getFirstVisiblePosition())).getTag());
    }

    @Test
    public void drawerOpensPagesGroupsAndClosesOnBack() {
        // The menu key opens the drawer, and picking a row moves to its page and closes the
        // drawer.
        press(KeyEvent.KEYCODE_MENU);
        slide(true);
        row("Jours").performClick();
        assertEquals(PageManager.DAYS_PAGE, main.getPageManager().getCurrentPage());
        slide(false);

        // Back with the drawer open only closes it; a second Back goes home, where the same keeps
        // the app open
        for (int page : new int[]{PageManager.DAYS_PAGE, PageManager.HOME_PAGE}) {
            // On the days page, Back first closes the drawer and the later Back goes home; on the
            // home page, Back only closes the drawer and the activity does not finish.
            press(KeyEvent.KEYCODE_MENU);
            slide(true);
            press(KeyEvent.KEYCODE_BACK);
            slide(false);
            assertEquals(page, main.getPageManager().getCurrentPage());
            assertFalse(main.isFinishing());
            if (page == PageManager.DAYS_PAGE)
                press(KeyEvent.KEYCODE_BACK);
        }

        // This row opens the group page and makes that page visible.
        row("Ajouter un groupe").performClick();
        assertEquals(PageManager.GROUP_PAGE, main.getPageManager().getCurrentPage());
        assertEquals(View.VISIBLE, main.getPageManager().getPage(PageManager.GROUP_PAGE).getVisibility());

        // A favourite opens its group on the home page
        row("L1 Informatique - TD2").performClick();
        assertEquals(PageManager.HOME_PAGE, main.getPageManager().getCurrentPage());
        // The tap switches EDTManager to group 102, whose infos then load on the home page.
        assertEquals(102, GarraVia.getEDTManager().getGroup());
        View home = main.getPageManager().getPage(PageManager.HOME_PAGE);
        App.waitFor(() -> home.findViewById(R.id.home_infos).getVisibility() == View.VISIBLE);
    }
}
