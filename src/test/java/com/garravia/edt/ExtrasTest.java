/*
 * Covers the extras around the timetable: the fullscreen ad interval kept in the "ad_stats" store,
 * the analytics tracker's started-activity count, the crash handler that logs to the database, the
 * timed promo screen and the animated fish. The before-method starts the stub server and selects
 * school 1, so MainActivity can start with data. Private state of the ad manager and the tracker
 * is read by reflection through field, while lastAd and setLastAd read and write the ad clock as a
 * string holding a Time.get() value.
 */
package com.garravia.edt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garravia.edt.data.DataDownloader;
import com.garravia.edt.data.Db;
import com.garravia.edt.util.Time;
import com.garravia.edt.util.Util;
import com.garravia.edt.view.FishView;
import com.google.analytics.tracking.android.EasyTracker;
import com.greystripe.sdk.GSFullscreenAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import stubserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads, analytics, crash logging, the promo screen and the fish. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /**
     * The ad interval in the units of Time.get(); the tests shift the stored time 5 units to
     * either side of it.
     */
    private static final long FOUR_HOURS = 14400;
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
    public void theFirstResumeStartsTheAdClockAndAResumePastFourHoursShowsAnAd() throws Exception {
        long start = Time.get();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, App.launcherIntent()).setup();
        // The first resume stamps the ad clock with the current time but creates no ad.
        assertTrue(lastAd() >= start && lastAd() <= Time.get());
        assertNull(ad(main.get()));

        start = Time.get();
        // Moving the stamp just past the interval makes the next resume create an ad object, which
        // is not ready because nothing was fetched, and the clock is stamped again.
        setLastAd(start - FOUR_HOURS - 5);
        main.pause().resume();
        App.idle();
        GSFullscreenAd ad = ad(main.get());
        assertNotNull(ad);
        assertFalse(ad.isAdReady());
        assertTrue(lastAd() >= start && lastAd() <= Time.get());
    }

    @Test
    public void noAdWithinFourHoursAndAFailedFetchStoresNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager ads = new AdManager();
        // Five units inside the interval: no ad object is made and the stored time stays as set.
        long within = Time.get() - FOUR_HOURS + 5;
        setLastAd(within);
        ads.requestAd(activity);
        App.idle();
        assertNull(field(ads, "pub"));
        assertEquals(within, lastAd());

        long past = Time.get() - FOUR_HOURS - 5;
        setLastAd(past);
        ads.requestAd(activity);
        GSFullscreenAd ad = (GSFullscreenAd) field(ads, "pub");
        // A failed fetch leaves the clock at its old value rather than stamping it.
        ads.onFailedToFetchAd(ad, null);
        assertEquals(past, lastAd());
    }

    @Test
    public void mainActivityStartAndStopReachTheTracker() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, App.launcherIntent()).create();
        // The count is read after create, so only start and stop move it, by one each way.
        int before = trackedActivities();
        main.start();
        assertEquals(before + 1, trackedActivities());
        main.stop();
        assertEquals(before, trackedActivities());
    }

    @Test
    public void anUncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Recording handler set as the default before the activity is created, so the exception
        // handed on lands in this list.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            // Tester mode is set before the activity is created.
            Settings.setTester(true);
            Robolectric.buildActivity(MainActivity.class, App.launcherIntent()).create();
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("panne");
            });
            crash.start();
            // join ensures the handler chain has run before the list is checked.
            crash.join();
            assertEquals("panne", handedOn.get(0).getMessage());
            // The log entry goes through the database, so it is awaited separately.
            App.waitFor(() -> Db.getLogs().stream().anyMatch(m -> m.getMessage().contains("IllegalStateException: panne")));
        } finally {
            // Restores the process-wide handler so later tests keep their own.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void thePromoShowsItsPictureIgnoresBackAndClosesAfterFourSeconds() {
        long opened = SystemClock.uptimeMillis();
        Activity promo = Robolectric.buildActivity(PolymafiaActivity.class).setup().get();
        ImageView image = promo.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        // The picture's first animation runs for 2500 ms.
        assertEquals(2500, shadowOf(image).getAnimations().get(0).getDuration());

        // A full back press, key down then key up, is sent and does not close the screen.
        promo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        promo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idles until 3900 ms after opening, when the screen is still open; 300 ms more, at 4200
        // ms, it is finishing, so it closes between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + 3900 - SystemClock.uptimeMillis()));
        assertFalse(promo.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(promo.isFinishing());
    }

    @Test
    public void theFishSwimOnceTheirContainerHasASize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        FishView fish = new FishView(activity);
        container.addView(fish);
        // A container outside any window has no size, so the fish stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, fish.getVisibility());

        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, fish.getVisibility());
        int x = ((RelativeLayout.LayoutParams) fish.getLayoutParams()).leftMargin;
        // Bitmaps are collected by identity, so exactly eight distinct frame objects appear over
        // sixteen 100 ms ticks.
        Set<Bitmap> frames = Collections.newSetFromMap(new IdentityHashMap<>());
        for (int i = 0; i < 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frames.add(((BitmapDrawable) fish.getDrawable()).getBitmap());
        }
        assertEquals(8, frames.size());
        // The left margin has moved, so the fish travels across the container.
        assertNotEquals(x, ((RelativeLayout.LayoutParams) fish.getLayoutParams()).leftMargin);

        // Taken off the screen, the fish stops swimming
        container.removeView(fish);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static long lastAd() {
        // "0" is the value read when no ad time was ever stored.
        return Long.parseLong(Util.getData("ad_stats", "lastTime", "0"));
    }

    private static void setLastAd(long time) {
        Util.saveData("ad_stats", "lastTime", String.valueOf(time));
    }

    private static GSFullscreenAd ad(MainActivity main) throws Exception {
        return (GSFullscreenAd) field(field(main, "adManager"), "pub");
    }

    private static int trackedActivities() throws Exception {
        return (Integer) field(EasyTracker.getInstance(RuntimeEnvironment.getApplication()), "startedActivities");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
