/*
 * Drives the offline cache against the stub school server, which is started and stopped between
 * steps. A group loaded once stays shown after the server goes away. A group never loaded brings
 * up the retry button and an error dialog. A comp's validity decides whether a week comes from the
 * database or from the server. Validity is made to run out by rewriting its end time in the
 * database. A republished timetable changes the publication, so weeks kept under the old one are
 * dropped.
 */
package com.garravia.edt;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.garravia.edt.data.Comp;
import com.garravia.edt.data.Data;
import com.garravia.edt.data.DataDownloader;
import com.garravia.edt.data.Db;
import com.garravia.edt.data.Files;
import com.garravia.edt.data.Request;
import com.garravia.edt.data.Validity;
import com.garravia.edt.data.Week;
import com.garravia.edt.util.Time;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.nio.file.Paths;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline cache and Data's validity and publication rules. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    /**
     * Started by each test; stopServer stops it afterwards, even when the test has already stopped
     * it to cut the app off.
     */
    private SchoolServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** The comp's validity runs out, as it does once its end time has passed. */
    private static void expire() {
        // Comp 1 is the component of the stub groups such as 101, as the comp read at the end of
        // the second test shows.
        Validity validity = Db.getValidity(1);
        // An end time one unit before now means the validity has just run out, so the next load
        // has to ask the server again.
        validity.setEndTime(Time.get() - 1);
        Db.saveValidity(1, validity);
    }

    /**
     * Asks data for group 101's week yw, then waits until the success callback posted to the main
     * looper has stored it. Either error callback fails the test with an AssertionError.
     */
    private static Week week(Data data, Time.YearWeek yw) {
        // A one-slot array lets the anonymous listener hand the week out, because a captured local
        // must stay effectively final.
        Week[] got = new Week[1];
        data.getWeek(101, yw.getYear(), yw.getWeek(), new Handler(Looper.getMainLooper()), new Request.WeekListener() {
            public void onWeekSuccess(Week week) {
                got[0] = week;
            }

            public void onWeekError(Week week, Exception e) {
                throw new AssertionError(e);
            }

            public void onWeekFatalError(Exception e) {
                throw new AssertionError(e);
            }
        });
        App.waitFor(() -> got[0] != null);
        return got[0];
    }

    @Test
    public void offlineShowsCachedWeeksOrRetry() throws Exception {
        server = SchoolServer.start(80);
        HomePageTest.openHome(101, "L1 Informatique - TD1", R.id.home_infos);
        // Stops the app's refresh threads before the server goes away, so nothing else touches the
        // cache between the two starts.
        GarraVia.getEDTManager().clearUpdateThreads();
        server.stop();
        // With the validity run out and the server down, whatever the restarted home page shows
        // can only come from the cache.
        expire();

        // The app starts again with the server out of reach
        RuntimeEnvironment.getApplication().onCreate();
        // onCreate has rebuilt the application, and reopening the home page starts again on the
        // group saved by the first start.
        View home = HomePageTest.openHome(101, "L1 Informatique - TD1", R.id.home_infos);
        assertEquals(View.VISIBLE, home.findViewById(R.id.outdated_data).getVisibility());
        // At least one of the current and next course lists still holds cached courses.
        assertFalse(GarraVia.getEDTManager().getCurrentModules().isEmpty() && GarraVia.getEDTManager().getNextModules().isEmpty());

        // A group never loaded: retry button and error dialog
        MainActivity main = (MainActivity) home.getContext();
        // Group 102 was never downloaded, so there is no cached week to fall back on.
        main.onGroupSelected(102, "L1 Informatique - TD2");
        App.waitFor(() -> home.findViewById(R.id.retry).getVisibility() == View.VISIBLE);
        // The dialog's texts are matched against the string resource rather than a literal copy of
        // it.
        assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString()
                .contains(main.getString(R.string.group_load_fail)));
    }

    @Test
    public void offlineRefreshAfterTheGroupPageShowsTheCachedCourses() throws Exception {
        server = SchoolServer.start(80);
        // Selects comp 1 first, so the group page has a component whose groups it can list.
        Settings.setSelectedComp(1);
        View home = HomePageTest.openHome(101, "L1 Informatique - TD1", R.id.home_infos);
        MainActivity main = (MainActivity) home.getContext();
        // "Ajouter un groupe" lists the component's groups; Back goes home
        main.getPageManager().goToPage(PageManager.GROUP_PAGE);
        View groups = main.getPageManager().getPage(PageManager.GROUP_PAGE).findViewById(R.id.groups_button);
        App.waitFor(() -> groups.getVisibility() == View.VISIBLE);
        main.getPageManager().back();
        App.waitFor(() -> home.findViewById(R.id.home_infos).getVisibility() == View.VISIBLE);
        GarraVia.getEDTManager().clearUpdateThreads();
        server.stop();

        // Runs the menu's update item as a user would, now with no server to answer.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_update));
        App.waitFor(() -> home.findViewById(R.id.outdated_data).getVisibility() == View.VISIBLE);
        // Both the outdated banner and the course info must show. Retry stays hidden because
        // cached courses exist.
        App.waitFor(() -> home.findViewById(R.id.home_infos).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.retry).getVisibility());

        // After a restart the component's groups come from the database alone
        Comp[] comp = new Comp[1];
        // A new Data with the server down: onCompError still hands back a comp, which is kept so
        // its groups can be read.
        new Data().getComp(1, new Handler(Looper.getMainLooper()), new Request.CompListener() {
            public void onCompSuccess(Comp c) {
                comp[0] = c;
            }

            public void onCompError(Comp c, Exception e) {
                comp[0] = c;
            }

            public void onCompFatalError(Exception e) {
                throw new AssertionError(e);
            }
        });
        App.waitFor(() -> comp[0] != null);
        assertEquals("L1 Informatique - TD1", comp[0].getGroups().get(101).getName());
    }

    @Test
    public void validityAndPublicationRules() throws Exception {
        // Sets school 1 and tells DataDownloader of the change before any download, so the comp's
        // validity is first written by the downloads below.
        Settings.setSelectedSchool(1);
        DataDownloader.onSchoolSchanged();
        // Two consecutive weeks. a is loaded again after the republication; b is only kept from
        // the old one.
        Time.YearWeek a = Time.getCurrentYearWeek(), b = a.getNext();
        server = SchoolServer.start(80);
        Data data = new Data();
        week(data, a);
        week(data, b);
        // The first download gives the comp its end time and publication
        Validity first = Db.getValidity(1);
        assertTrue(first.getEndTime() > Time.get());
        // Zero would mean the download stored no publication, and the later comparison would prove
        // nothing.
        assertNotEquals(0, first.getPublication());
        server.stop();

        // Still valid: the week comes from the database, without the server
        assertEquals(b.getWeek(), week(new Data(), b).getNum());

        // Run out, and published again: the comp's kept weeks are dropped, the new publication kept
        Path text = java.nio.file.Files.createTempFile("timetable", ".txt");
        // The copied timetable differs only by an appended comment line. The asserts below expect
        // that change to count as a new publication.
        java.nio.file.Files.writeString(text, java.nio.file.Files.readString(Paths.get("stubs/server/timetable.txt")) + "# republié\n");
        server = SchoolServer.start(80, text);
        expire();
        week(new Data(), a);
        Validity renewed = Db.getValidity(1);
        assertTrue(renewed.getEndTime() > Time.get());
        assertNotEquals(first.getPublication(), renewed.getPublication());
        // Only week a, loaded again under the new publication, stays on disk. b, kept from the old
        // publication, has been dropped.
        assertTrue(Files.isWeekLoaded(1, 101, a.getYear(), a.getWeek()));
        assertFalse(Files.isWeekLoaded(1, 101, b.getYear(), b.getWeek()));
    }
}
