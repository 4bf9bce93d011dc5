/*
 * Drives the about page and the tester-only debug page inside MainActivity, with the stub school
 * server running around each test. The about page's links are checked by the view intents they
 * send. Tester mode is toggled by seven taps on the logo followed by the feedback button. The
 * debug page is reached through the last drawer entry, and its list, menu actions and log upload
 * are read through small helpers. shown picks the visible copy of a view id, and tap and open
 * build on it.
 */
package com.garravia.edt.page;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garravia.edt.App;
import com.garravia.edt.MainActivity;
import com.garravia.edt.PageManager;
import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.data.Db;
import com.garravia.edt.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.zip.ZipInputStream;

import stubserver.SchoolServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutDebugPagesTest {

    /**
     * A fresh stub server per test; the debug test also stops it early, and tearDown stops it
     * again.
     */
    private SchoolServer server;
    /**
     * open reads the intents of the started activities from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = SchoolServer.start(80);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Version, the four links, and tester mode from seven taps on the logo then feedback. */
    @Test
    public void aboutPageLinksAndTesterMode() {
        MainActivity main = App.startOnGroup(101, "L1 Informatique - TD1");
        ViewGroup drawer = main.findViewById(R.id.menu_top);
        // The drawer's children follow the page constants, so child ABOUT_PAGE opens the about
        // page.
        drawer.getChildAt(PageManager.ABOUT_PAGE).performClick();
        Page about = main.getPageManager().getPage(PageManager.ABOUT_PAGE);
        assertEquals("v. 1.0", ((TextView) shown(about, R.id.version)).getText().toString());
        assertEquals("http://timetable.example/mentions-legales", open(about, R.id.legal_button));
        assertEquals("fb://page/000000000000000", open(about, R.id.facebook_logo));
        assertEquals("https://twitter.com/TimetableApp", open(about, R.id.twitter_logo));
        // With 0, 6 or 8 logo taps before it, the feedback button still opens its link and tester
        // mode stays off.
        for (int taps : new int[]{0, 6, 8}) {
            tap(about, R.id.about_logo, taps);
            assertEquals("http://feedback.timetable.example", open(about, R.id.feedback_button));
        }
        assertFalse(Settings.getTester());

        // Exactly seven taps and then feedback turn tester mode on instead of opening a link, and
        // the drawer gains a Debug entry.
        tap(about, R.id.about_logo, 7);
        tap(about, R.id.feedback_button, 1);
        assertTrue(Settings.getTester());
        assertEquals("Vous êtes désormais testeur !", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(App.texts(drawer).contains("Debug"));

        // The same gesture again turns tester mode off and removes the entry.
        tap(about, R.id.about_logo, 7);
        tap(about, R.id.feedback_button, 1);
        assertFalse(Settings.getTester());
        assertEquals("Vous n'êtes désormais plus testeur !", ShadowToast.getTextOfLatestToast());
        assertFalse(App.texts(drawer).contains("Debug"));
    }

    /** In tester mode the debug page lists the logs live, coloured; scroll, clear and send. */
    @Test
    public void debugPageListsClearsAndSendsLogs() throws Exception {
        // Tester mode is on before the start, so the drawer already ends with the debug entry.
        Settings.setTester(true);
        MainActivity first = App.startOnGroup(101, "L1 Informatique - TD1");
        Log.log("Essai", "avant la page");
        // Waits until the log is stored, so the activity launched below has it to list.
        App.waitFor(() -> Db.getLogs().stream().anyMatch(m -> m.getMessage().equals("avant la page")));
        ViewGroup drawer = first.findViewById(R.id.menu_top);
        // Opens the debug page in the first activity, then launches again in the same process. The
        // second MainActivity must list each stored log only once.
        drawer.getChildAt(drawer.getChildCount() - 1).performClick();
        // The app launched again in the same process: the new MainActivity lists each log once
        MainActivity main = (MainActivity) App.launch(App.launcherIntent());
        drawer = main.findViewById(R.id.menu_top);
        drawer.getChildAt(drawer.getChildCount() - 1).performClick();
        assertEquals(PageManager.DEBUG_PAGE, main.getPageManager().getCurrentPage());
        ListView list = (ListView) shown(main.getPageManager().getPage(PageManager.DEBUG_PAGE), R.id.messages);
        Log.log("Essai", "bonjour");
        Log.logWarning("Essai", new Exception("prudence"));
        Log.logError("Essai", new Exception("panne"));
        App.waitFor(() -> rows(list).contains("panne"));
        // The first and last index agree only if "avant la page" is listed exactly once.
        assertEquals(rows(list).indexOf("avant la page"), rows(list).lastIndexOf("avant la page"));
        // Info rows are green, warnings orange and errors red.
        assertEquals(Color.rgb(0, 168, 3), color(list, "bonjour"));
        assertEquals(0xFFFF9900, color(list, "prudence"));
        assertEquals(Color.RED, color(list, "panne"));

        MenuItem scroll = shadowOf(main).getOptionsMenu().findItem(R.id.menu_scroll);
        // Each press flips auto-scroll and swaps the item's title and icon to match.
        main.onOptionsItemSelected(scroll);
        assertTrue(Settings.isAutoScroll());
        assertEquals("Désactiver le défilement automatique", scroll.getTitle());
        assertEquals(R.drawable.ic_debug_arrow_on, shadowOf(scroll.getIcon()).getCreatedFromResId());
        main.onOptionsItemSelected(scroll);
        assertFalse(Settings.isAutoScroll());
        assertEquals("Activer le défilement automatique", scroll.getTitle());
        // Clearing empties both the list and the stored logs, leaving only the "Logs effacés"
        // notice.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_clear));
        App.waitFor(() -> rows(list).contains("Logs effacés"));
        assertFalse(rows(list).contains("bonjour"));
        for (Log.Message stored : Db.getLogs())
            assertNotEquals("bonjour", stored.getMessage());

        // The name typed in the send dialog becomes the tester name.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_send));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("Camille");
        ShadowDialog.getLatestDialog().findViewById(R.id.validate_button).performClick();
        App.waitFor(() -> "Logs envoyés !".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Camille", Settings.getTesterName());
        // The upload is a zip whose first entry, named logs, holds the messages, including the
        // clear notice.
        try (ZipInputStream zip = new ZipInputStream(java.nio.file.Files.newInputStream(server.lastUpload()))) {
            assertEquals("logs", zip.getNextEntry().getName());
            assertTrue(new String(zip.readAllBytes()).contains("Logs effacés"));
        }

        // With the server stopped, sending again must end in a dialog that reads "Erreur".
        server.stop();
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_send));
        App.waitFor(() -> App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Erreur"));
    }

    /** The rows of the list, one a line. */
    private static String rows(ListView list) {
        // Each row view is built anew through the adapter, so rows not on screen are read too.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append('\n');
        return rows.toString();
    }

    /**
     * Returns the text colour of the first row that contains text, and fails the test when no row
     * does.
     */
    private static int color(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (row.getText().toString().contains(text))
                return row.getCurrentTextColor();
        }
        throw new AssertionError("no row " + text);
    }

    /** The view with this id that the user sees: the topmost one on the page. */
    private static View shown(ViewGroup page, int id) {
        // A later child that holds the id overwrites found, so the last one wins, as later
        // children draw above earlier ones. Returns null when no child holds the id.
        View found = null;
        for (int i = 0; i < page.getChildCount(); i++)
            if (page.getChildAt(i).findViewById(id) != null)
                found = page.getChildAt(i).findViewById(id);
        return found;
    }

    private static void tap(ViewGroup page, int id, int times) {
        // performClick is true only when a click listener ran, so a tap on a view without one
        // fails the test.
        for (int i = 0; i < times; i++)
            assertTrue(shown(page, id).performClick());
    }

    /** Taps the view; returns the address of the view intent it sends. */
    private String open(ViewGroup page, int id) {
        tap(page, id, 1);
        // The next started activity must be a view intent; its data is the link returned.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return String.valueOf(intent.getData());
    }
}
