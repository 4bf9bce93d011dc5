/*
 * Drives the school, component and group choices through the real activities under Robolectric,
 * reading each SelectionDialog's rows with the rows helper and tapping one with pick. A stub
 * school server is started on port 80 only at the point where a test needs downloads, and the
 * retry test starts it late on purpose so the first component fetch fails. The shared server field
 * lets the after-method stop whichever server a test started.
 */
package com.garravia.edt;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garravia.edt.data.DataDownloader;
import com.garravia.edt.page.GroupPage;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.SelectionDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a school on the first start, then a component and a group. */
@RunWith(RobolectricTestRunner.class)
public class ChoiceTest {

    /**
     * Null until a test starts the stub server; each test that needs one assigns it once.
     */
    private SchoolServer server;

    /**
     * Runs after every test, including tests that fail before the server is started, hence the
     * null check.
     */
    @After
    public void stopServer() {
        if (server != null)
            server.stop();
    }

    @Test
    public void firstStartChoosesASchool() throws Exception {
        // With no stored school, the launcher intent opens the school selection screen rather than
        // the main activity.
        Activity selection = App.launch(App.launcherIntent());
        assertTrue(selection instanceof SchoolSelectionActivity);

        selection.findViewById(R.id.schools_button).performClick();
        SelectionDialog dialog = (SelectionDialog) ShadowDialog.getLatestDialog();
        // The filter ignores case: the upper-case text typed next still keeps the one row that
        // holds that word.
        assertEquals(List.of("Université de Nantes", "Université de Bordeaux 1", "Université d'Angers",
                "Université de Paris Sud", "Université de Montpellier 2"), rows(dialog));
        ((EditText) dialog.findViewById(R.id.search)).setText("PARIS");
        assertEquals(List.of("Université de Paris Sud"), rows(dialog));
        dialog.dismiss();

        // Validate without a school: nothing starts; seven presses in all show INSA Rennes.
        for (int i = 0; i < 7; i++)
            selection.findViewById(R.id.validate_button).performClick();
        // After the seven presses the screen stays open and no activity has been requested,
        // because no school is chosen yet.
        assertFalse(selection.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        selection.findViewById(R.id.schools_button).performClick();
        // Reopening builds a new dialog, so the latest one is fetched again.
        dialog = (SelectionDialog) ShadowDialog.getLatestDialog();
        assertTrue(rows(dialog).contains("INSA Rennes"));
        pick(dialog, "Université d'Angers");
        // The chosen label replaces the button's text.
        assertEquals("Université d'Angers", ((TextView) selection.findViewById(R.id.schools_button)).getText().toString());

        // The server is needed from here on because validating opens the main activity, whose
        // group page downloads components.
        server = SchoolServer.start(80);
        selection.findViewById(R.id.validate_button).performClick();
        assertTrue(selection.isFinishing());
        // The validate press only queues an intent; it is taken from the application's shadow and
        // launched here.
        MainActivity main = (MainActivity) App.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(PageManager.GROUP_PAGE, main.getPageManager().getCurrentPage());
        assertEquals(3, Settings.getSelectedSchool());
        // The choice is persisted as the string "3" in the settings store, as well as being
        // returned by Settings; "-1" is the fallback read when nothing was saved.
        assertEquals("3", Util.getData(Settings.SETTINGS, Settings.SELECTED_SCHOOL, "-1"));
        GroupPage page = (GroupPage) main.getPageManager().getPage(PageManager.GROUP_PAGE);
        // The component button appears only once the component list has downloaded.
        App.waitFor(() -> page.findViewById(R.id.comps_button).isShown());
    }

    @Test
    public void groupPageChoosesAComponentAndAGroup() throws Exception {
        server = SchoolServer.start(80);
        // The school is stored and the downloader notified before launch, so the group page
        // fetches that school's components straight away.
        Settings.setSelectedSchool(1);
        DataDownloader.onSchoolSchanged();
        MainActivity main = (MainActivity) App.launch(App.launcherIntent());
        GroupPage page = (GroupPage) main.getPageManager().getPage(PageManager.GROUP_PAGE);

        App.waitFor(() -> page.findViewById(R.id.comps_button).isShown());
        page.findViewById(R.id.comps_button).performClick();
        SelectionDialog comps = (SelectionDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("UFR Sciences et Techniques", "UFR Lettres et Langages"), rows(comps));
        ((EditText) comps.findViewById(R.id.search)).setText("lettres");
        assertEquals(List.of("UFR Lettres et Langages"), rows(comps));
        ((EditText) comps.findViewById(R.id.search)).setText("");
        pick(comps, "UFR Sciences et Techniques");
        assertEquals(1, Settings.getSelectedComp());

        App.waitFor(() -> page.findViewById(R.id.groups_button).isShown());
        page.findViewById(R.id.groups_button).performClick();
        SelectionDialog groups = (SelectionDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("L1 Informatique - TD1", "L1 Informatique - TD2", "L2 Mathématiques"), rows(groups));
        pick(groups, "L1 Informatique - TD2");

        // Both the group id and its label are saved; choosing a group then moves to the home page
        // and titles the action bar with the group's name.
        assertEquals(102, Settings.getSelectedGroup());
        assertEquals("L1 Informatique - TD2", Util.getData(Settings.SETTINGS, Settings.SELECTED_GROUP_NAME, ""));
        assertEquals(PageManager.HOME_PAGE, main.getPageManager().getCurrentPage());
        assertEquals("Groupe L1 Informatique - TD2", main.getActionBar().getTitle().toString());
    }

    @Test
    public void groupPageRetriesOnceTheServerIsBack() throws Exception {
        // No server runs yet, so the first component download fails.
        Settings.setSelectedSchool(1);
        DataDownloader.onSchoolSchanged();
        MainActivity main = (MainActivity) App.launch(App.launcherIntent());
        GroupPage page = (GroupPage) main.getPageManager().getPage(PageManager.GROUP_PAGE);

        App.waitFor(() -> page.findViewById(R.id.comps_retry).isShown());
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // The error dialog's message begins with the component-list failure string.
        assertTrue(((TextView) error.findViewById(R.id.message_message)).getText().toString()
                .startsWith(main.getString(R.string.fac_list_load_fail)));
        error.dismiss();

        // Started before the retry press, so the second download succeeds and the retry button
        // hides again.
        server = SchoolServer.start(80);
        page.findViewById(R.id.comps_retry).performClick();
        App.waitFor(() -> page.findViewById(R.id.comps_button).isShown());
        assertFalse(page.findViewById(R.id.comps_retry).isShown());
    }

    /** The labels of the dialog's rows, as its list shows them. */
    private static List<String> rows(SelectionDialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.list);
        // Idling lets the list lay out its rows, including after a search change, before their
        // texts are read.
        App.idle();
        return App.texts(list);
    }

    /** Taps the row with the label. */
    private static void pick(SelectionDialog dialog, String label) {
        ListView list = (ListView) dialog.findViewById(R.id.list);
        App.idle();
        // Only laid-out children are scanned, and the child index is passed as the adapter
        // position, which holds while the list's first row is at the top; a label that is filtered
        // out or off screen ends in an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals(label)) {
                list.performItemClick(list.getChildAt(i), i, 0);
                App.idle();
                return;
            }
        throw new AssertionError("no row " + label);
    }
}
