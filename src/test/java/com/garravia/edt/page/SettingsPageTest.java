/*
 * Robolectric tests of the settings page, run against a stub school server that is started on port
 * 80 before each test and stopped after it. The first test opens a group in landscape and clicks
 * each switch, checking its effect on the running activity, and ends with the restarts for night
 * mode and reset. The second checks the data entries' summaries, answers No to each dialog, then
 * confirms each one. The helpers find a preference's row by key, tap it and answer its dialog,
 * idling after each step so the assertions see the effect.
 */
package com.garravia.edt.page;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.garravia.edt.App;
import com.garravia.edt.MainActivity;
import com.garravia.edt.PageManager;
import com.garravia.edt.R;
import com.garravia.edt.SchoolSelectionActivity;
import com.garravia.edt.Settings;
import com.garravia.edt.data.Db;
import com.garravia.edt.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.SchoolServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = SchoolServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Each switch of the settings page acts at once, on the first visit. */
    @Test
    public void switchesActAtOnce() {
        // Set before the activity starts, so it is built in landscape, where days and weeks share
        // the screen; the assertion that the screen is split depends on it.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity main = App.startOnGroup(103, "L2 Mathématiques");
        Page split = main.getPageManager().getPage(PageManager.DAYS_WEEKS_PAGE);
        ListView days = split.findViewById(R.id.days_list), weeks = split.findViewById(R.id.weeks_list);
        // Waits until both lists hold weekend rows, so the hide checks further down loop over real
        // views instead of passing on empty lists.
        App.waitFor(() -> !tagged(days, "maskable_sunday").isEmpty() && !tagged(weeks, "maskable_saturday").isEmpty());
        assertTrue(main.getPageManager().isScreenSplitted());
        ListView settings = openSettings(main);

        // Each click toggles: the first sets FLAG_FULLSCREEN and the second clears it, both
        // checked through the flag mask.
        click(settings, "pref_fullscreen");
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        click(settings, "pref_fullscreen");
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The split starts on, so one click turns it off, and the days page gets its own tab in
        // the top menu.
        click(settings, "pref_splitted_screen");
        assertFalse(main.getPageManager().isScreenSplitted());
        assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.menu_top)).getChildAt(PageManager.DAYS_PAGE).getVisibility());

        click(settings, "pref_show_stats");
        for (int i = 0; i < weeks.getAdapter().getCount(); i++)
            if (weeks.getAdapter().getItem(i) instanceof View)
                assertEquals(View.GONE, ((View) weeks.getAdapter().getItem(i)).findViewById(R.id.week_statistics).getVisibility());

        click(settings, "pref_hide_saturdays");
        click(settings, "pref_hide_sundays");
        // Every view tagged saturday or sunday in both lists must be gone; the tag is the
        // assertion message, so a failure names the day.
        for (ListView list : new ListView[]{days, weeks})
            for (String tag : new String[]{"maskable_saturday", "maskable_sunday"})
                for (View day : tagged(list, tag))
                    assertEquals(tag, View.GONE, day.getVisibility());

        click(settings, "pref_night_mode");
        // peek leaves the intent queued; night mode restarts with the settings page's index as the
        // page extra, and -1 would mean the extra is missing.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(PageManager.SETTINGS_PAGE, restart.getIntExtra("page", -1));
        MainActivity dark = (MainActivity) App.launch(restart);
        assertEquals(PageManager.SETTINGS_PAGE, dark.getPageManager().getCurrentPage());
        // getThemeId gives 1 once night mode is on; after the reset below it gives 0.
        assertEquals(1, Util.getThemeId(dark));

        // Reset in the night theme: the activity restarts on the settings page, light again
        answer(openSettings(dark), "pref_reset", R.id.positive_button);
        assertTrue(dark.isFinishing());
        MainActivity light = (MainActivity) App.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(PageManager.SETTINGS_PAGE, light.getPageManager().getCurrentPage());
        assertEquals(0, Util.getThemeId(light));
    }

    /** The data entries show their summaries, ask first, and change nothing on cancel. */
    @Test
    public void dataEntriesAskThenClear() {
        Settings.addFavorite(101, "L1 Informatique - TD1");
        Settings.addFavorite(102, "L1 Informatique - TD2");
        MainActivity main = App.startOnGroup(101, "L1 Informatique - TD1");
        // Waits for downloaded data, so the clear-data summary shows a size above zero.
        App.waitFor(() -> Db.getSize() > 0);
        ListView settings = openSettings(main);
        ViewGroup drawer = main.findViewById(R.id.menu_bottom);
        assertEquals("2 favoris", summary(settings, "pref_clear_favorites"));
        assertEquals("École courante : Université de Nantes", summary(settings, "pref_change_school"));
        assertEquals(Util.readableFileSize(Db.getSize()), summary(settings, "pref_clear_data"));

        // Answering No must change nothing: the drawer keeps 3 children (the two favorites plus
        // one more), the group stays 101, and no activity starts.
        for (String key : new String[]{"pref_clear_favorites", "pref_clear_data", "pref_change_school", "pref_reset"})
            answer(settings, key, R.id.negative_button);
        assertEquals(3, drawer.getChildCount());
        assertEquals(101, Settings.getSelectedGroup());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        answer(settings, "pref_clear_favorites", R.id.positive_button);
        assertTrue(Settings.getFavorites().isEmpty());
        // With no favorites left, the drawer drops from 3 children to 1 and the summary becomes
        // singular.
        assertEquals(1, drawer.getChildCount());
        assertEquals("0 favori", summary(settings, "pref_clear_favorites"));

        // Fullscreen is turned on and statistics off first, so the reset has something to undo:
        // afterwards fullscreen is off and statistics show again.
        click(settings, "pref_fullscreen");
        click(settings, "pref_show_stats");
        answer(settings, "pref_reset", R.id.positive_button);
        assertFalse(Settings.getFullscreen());
        assertTrue(SettingsPage.showStatistics());

        answer(settings, "pref_clear_data", R.id.positive_button);
        // The restart request after clearing data comes later, hence the wait; by then the
        // selected group is -1, so the restarted activity opens on the group page.
        App.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(-1, Settings.getSelectedGroup());
        MainActivity restarted = (MainActivity) App.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(main.isFinishing());
        assertEquals(PageManager.GROUP_PAGE, restarted.getPageManager().getCurrentPage());

        // A favorite and settings for widget 5 are stored first, so the school change is seen to
        // drop both along with the school before SchoolSelectionActivity starts.
        Settings.addFavorite(101, "L1 Informatique - TD1");
        Settings.setWidget(5, 101, "L1 Informatique - TD1", 30);
        answer(openSettings(restarted), "pref_change_school", R.id.positive_button);
        App.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(SchoolSelectionActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(-1, Settings.getSelectedSchool());
        assertTrue(Settings.getFavorites().isEmpty());
        assertEquals(-1, Settings.getWidgetGroupID(5));
    }

    /**
     * Taps the top-menu tab at the settings page's index, idles so the page's fragment builds its
     * list, then takes the ListView two levels down inside R.id.settings; if that nesting changes,
     * the cast breaks.
     */
    private static ListView openSettings(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.menu_top)).getChildAt(PageManager.SETTINGS_PAGE).performClick();
        App.idle();
        return (ListView) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.settings)).getChildAt(0)).getChildAt(0);
    }

    /** Clicks the preference's row, as a tap on it does. */
    private static void click(ListView list, String key) {
        int i = row(list, key);
        // Builds the row's view through the adapter and passes it to performItemClick, which calls
        // the list's item-click listener for that position, then idles so posted work finishes.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        App.idle();
    }

    /** Clicks the preference, then the button of the dialog it opens. */
    private static void answer(ListView list, String key, int button) {
        click(list, key);
        // Takes the latest dialog Robolectric recorded, so the click must have opened one; the
        // buttons are found by the app's own ids.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        App.idle();
    }

    private static String summary(ListView list, String key) {
        // String.valueOf turns a null summary into the text null instead of throwing.
        return String.valueOf(((Preference) list.getAdapter().getItem(row(list, key))).getSummary());
    }

    /**
     * Linear search by key; every item is cast to Preference, and an unknown key fails the test
     * with its name.
     */
    private static int row(ListView list, String key) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
                return i;
        throw new AssertionError("no preference " + key);
    }

    /** The views of the list's rows, or within them, that carry the tag. */
    private static List<View> tagged(ListView list, String tag) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof View)
                collect((View) list.getAdapter().getItem(i), tag, found);
        return found;
    }

    private static void collect(View v, String tag, List<View> found) {
        // Depth first: the view itself, then each child in order; equals on the tag means a view
        // with a null tag never matches.
        if (tag.equals(v.getTag())) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), tag, found);
    }
}
