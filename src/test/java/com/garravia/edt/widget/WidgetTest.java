/*
 * Robolectric tests of the home-screen widgets against a stub school server on port 80, with
 * school 1 selected before each test. Widgets are created through the shadow widget manager and
 * configured through WidgetConfigure, started with the configure action. They are drawn by running
 * UpdateService and reading the group, course and hours texts from the widget's view. load fills
 * the app's data cache through a proxy listener, as a page would, so a test can prepare or edit
 * what the widget reads. Per-widget settings are checked after configuration, update, deletion and
 * removal.
 */
package com.garravia.edt.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.garravia.edt.App;
import com.garravia.edt.GarraVia;
import com.garravia.edt.MainActivity;
import com.garravia.edt.R;
import com.garravia.edt.Settings;
import com.garravia.edt.data.DataDownloader;
import com.garravia.edt.data.Module;
import com.garravia.edt.data.Request;
import com.garravia.edt.data.Week;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private static final String TD1 = "L1 Informatique - TD1", TD2 = "L1 Informatique - TD2";
    /**
     * A day name or Demain, then de and two times such as 8h or 8h05, the forms
     * util.Time.formatTime gives.
     */
    private static final String HORAIRE = "(Lundi|Mardi|Mercredi|Jeudi|Vendredi|Samedi|Dimanche|Demain) de \\d+h\\d* à \\d+h\\d*";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = SchoolServer.start(80);
        Settings.setSelectedSchool(1);
        DataDownloader.onSchoolSchanged();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void configuringFromTheShortListStoresTheWidgetAndSetsItsAlarm() {
        Settings.setSelectedGroup(101, TD1);
        // The group was picked on the group page, which loaded its component's groups.
        load(Request.SchoolListener.class, GarraVia.getData()::getSchool);
        load(Request.CompListener.class, (handler, listener) -> GarraVia.getData().getComp(1, handler, listener));
        Settings.addFavorite(101, TD1);
        Settings.addFavorite(102, TD2);
        int id = newWidget(EDTMediumWidget.class);

        Activity configure = configure(id);
        View choices = configure.findViewById(R.id.two_choices_selection);
        // The short list holds TD2, then the current group TD1, then an entry for choosing any
        // other group.
        assertEquals(Arrays.asList(TD2, TD1, "Un autre groupe…"), App.texts(choices));
        Spinner frequency = configure.findViewById(R.id.frequency_selection);
        assertEquals(8, frequency.getCount());
        assertEquals("1 heure", frequency.getSelectedItem());
        // Creating before a group is chosen must leave the activity open.
        configure.findViewById(R.id.create_button).performClick();
        assertFalse(configure.isFinishing());

        // Choosing the current group's row and creating again finishes with RESULT_OK and stores
        // group 101, TD1 and 60 minutes under this widget id.
        configure.findViewById(R.id.selected_group).performClick();
        configure.findViewById(R.id.create_button).performClick();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(101, Settings.getWidgetGroupID(id));
        assertEquals(TD1, Settings.getWidgetGroupName(id));
        assertEquals(60, Settings.getWidgetFrequency(id));

        // One hour on the spinner gives an RTC alarm that repeats every 3,600,000 ms (60 × 60,000)
        // and is due at once.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(3600000, alarm.getIntervalMs());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis());
        alarms.fireAlarm(alarm);
        assertEquals(TD1, draw(id, shadowOf(app).getNextStartedService())[0]);
    }

    @Test
    public void firstUseLoadsCompsThenGroupsAndTheDrawnWidgetOpensTheApp() {
        int id = newWidget(EDTSmallWidget.class);
        Activity configure = configure(id);
        // With no group picked, the screen first downloads the components, then shows their
        // spinner.
        App.waitFor(() -> configure.findViewById(R.id.comp_selection).getVisibility() == View.VISIBLE);
        Spinner comps = configure.findViewById(R.id.comps_spinner);
        assertEquals("UFR Sciences et Techniques", comps.getItemAtPosition(1));
        comps.setSelection(1);
        // Picking a component fetches its groups; index 2 of the 4 entries is TD2, the group drawn
        // below.
        App.waitFor(() -> configure.findViewById(R.id.group_selection).getVisibility() == View.VISIBLE);
        Spinner groups = configure.findViewById(R.id.groups_spinner);
        assertEquals(4, groups.getCount());
        groups.setSelection(2);
        App.idle();
        ((Spinner) configure.findViewById(R.id.frequency_selection)).setSelection(0);
        configure.findViewById(R.id.create_button).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        String[] drawn = draw(id, shadowOf(app).getNextStartedService());
        assertEquals(TD2, drawn[0]);
        assertTrue(drawn[1].length() > 0);
        assertTrue(drawn[2], drawn[2].matches(HORAIRE));

        // Tapping the widget opens MainActivity on the widget's group, 102.
        widgets.getViewFor(id).findViewById(R.id.widget_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        App.launch(open);
        assertEquals(102, GarraVia.getEDTManager().getGroup());
    }

    @Test
    public void withoutAWidgetIdTheConfigurationEndsCancelled() {
        // Built without the widget id extra, the activity finishes during create and reports
        // RESULT_CANCELED.
        Activity configure = Robolectric.buildActivity(WidgetConfigure.class).create().get();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
    }

    @Test
    public void updatesKeepOneAlarmAndDeletionCancelsItAndResetsTheSettings() {
        int id = newWidget(EDTBigWidget.class);
        Settings.setWidget(id, 101, TD1, 15);
        AppWidgetProvider provider = widgets.getAppWidgetProviderFor(id);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // Two updates leave one alarm, so an update replaces the widget's earlier alarm instead of
        // adding another; 15 minutes is 900,000 ms.
        provider.onReceive(app, update);
        provider.onReceive(app, update);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(15 * 60000, alarms.peekNextScheduledAlarm().getIntervalMs());

        // Deletion cancels the alarm and resets the settings to -1, the empty name and 0, the same
        // values removeWidget leaves.
        provider.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(-1, Settings.getWidgetGroupID(id));
        assertEquals("", Settings.getWidgetGroupName(id));
        assertEquals(0, Settings.getWidgetFrequency(id));
    }

    @Test
    public void widgetSettingsAreKeptPerWidgetUntilRemoved() {
        Settings.setWidget(7, 101, TD1, 30);
        // 720 minutes is a twelve-hour frequency; each widget id keeps its own three values.
        Settings.setWidget(8, 102, TD2, 720);
        assertEquals(101, Settings.getWidgetGroupID(7));
        assertEquals(TD2, Settings.getWidgetGroupName(8));
        assertEquals(720, Settings.getWidgetFrequency(8));

        Settings.removeWidget(7);
        assertEquals(-1, Settings.getWidgetGroupID(7));
        assertEquals(0, Settings.getWidgetFrequency(7));
        assertEquals(102, Settings.getWidgetGroupID(8));

        // Removing all widgets erases every widget_ key from the settings store but keeps the
        // selected school, stored as the string 1.
        Settings.removeAllWidgets();
        assertEquals(-1, Settings.getWidgetGroupID(8));
        assertEquals("", Settings.getWidgetGroupName(8));
        for (String key : Util.getAllData(Settings.SETTINGS).keySet()) {
            assertFalse(key, key.startsWith("widget_"));
        }
        assertEquals(1, Settings.getSelectedSchool());
        assertEquals("1", Util.getData(Settings.SETTINGS, Settings.SELECTED_SCHOOL, ""));
    }

    @Test
    public void withNoCourseLeftThisWeekTheWidgetShowsNextMondaysFirst() {
        int id = newWidget(EDTSmallWidget.class);
        Settings.setWidget(id, 101, TD1, 0);
        Time.YearWeek now = Time.getCurrentYearWeek();
        // Loads the current week of group 101, as the week page would, and keeps the Week the
        // listener received so its courses can be edited.
        Week current = (Week) load(Request.WeekListener.class,
                (handler, listener) -> GarraVia.getData().getWeek(101, now.getYear(), now.getWeek(), handler, listener));
        // The cached week's courses before today move to midnight; today's and later ones go.
        for (int day = 0; day < 7; day++) {
            // Days from today on are emptied first, so the start-time loop below touches only the
            // courses of earlier days.
            if (day >= Time.getCurrentDayOfWeek()) {
                current.getDay(day).getModules().clear();
            }
            for (Module module : current.getDay(day).getModules()) {
                module.setStartTime(0);
            }
        }

        Intent intent = new Intent(app, UpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        String[] drawn = draw(id, intent);
        assertEquals("CM : Analyse", drawn[1]);
        // "Demain" on Sundays; at a year's end util.Time may number the next week of the wrong year.
        boolean sunday = Time.getCurrentDayOfWeek() == 6;
        // The widget must show next week's first course, CM : Analyse, from 8h to 10h; on a Sunday
        // its day reads Demain.
        assertTrue(drawn[2], drawn[2].equals("Lundi de 8h à 10h") || sunday && drawn[2].equals("Demain de 8h à 10h"));
    }

    /**
     * Started services are cleared after creation, so getNextStartedService later returns only a
     * service started afterwards.
     */
    private int newWidget(Class<? extends AppWidgetProvider> provider) {
        int id = widgets.createWidget(provider, R.layout.widget);
        App.idle();
        shadowOf(app).clearStartedServices();
        return id;
    }

    /** Runs a data request as the app's pages do and waits for its answer; returns what it hands on. */
    private static <T> Object load(Class<T> listener, BiConsumer<Handler, T> request) {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new Handler(), listener.cast(Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[]{listener},
                (proxy, method, args) -> {
                    answer.set(args[0] == null ? method : args[0]);
                    return null;
                })));
        App.waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private static Activity configure(int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup runs create, start, postCreate and resume and makes the activity visible, as when
        // the system opens it.
        return Robolectric.buildActivity(WidgetConfigure.class, intent).setup().get();
    }

    /** Runs the started update service; returns the widget's group, course and hours once drawn. */
    private String[] draw(int id, Intent service) {
        // The intent must target UpdateService for this widget id before it runs with startId 1.
        assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
        assertEquals(id, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
        // Waits until the hours text is no longer the loading text, which shows the service has
        // drawn.
        App.waitFor(() -> !text(id, R.id.widget_horaire).equals(app.getString(R.string.widget_loading)));
        return new String[]{text(id, R.id.widget_group), text(id, R.id.widget_module), text(id, R.id.widget_horaire)};
    }

    private String text(int id, int view) {
        // Reads from the view the shadow manager built from the widget's remote views.
        return ((TextView) widgets.getViewFor(id).findViewById(view)).getText().toString();
    }
}
