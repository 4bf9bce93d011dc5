package com.garravia.edt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garravia.edt.data.DataDownloader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: start activities as Android does, wait on the main looper, read and draw screens.
 */
public final class App {

    private App() {
    }

    /** The intent Android's launcher sends: the manifest's launcher activity. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Starts the intent's activity and follows the activities it starts, as Android would, until
     * one stays open; returns that one.
     */
    public static Activity launch(Intent intent) {
        Activity activity = null;
        while (intent != null) {
            try {
                // The intent must name its component, as the launcher intent and started
                // activities do here.
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
                // An activity that finishes in onCreate is not carried further, so forwarding
                // activities are passed through and not returned.
                if (!controller.get().isFinishing()) {
                    controller.start().postCreate(null).resume().visible();
                    activity = controller.get();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
            // null once nothing more was started, which ends the loop. The result is the last
            // activity left open, or null if every one finished.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return activity;
    }

    /** Starts the app as the launcher would, on school 1 and a group saved from an earlier start. */
    public static MainActivity startOnGroup(int group, String name) {
        Settings.setSelectedSchool(1);
        // Set after the school setting and before the launch, so the app starts against school 1's
        // data.
        DataDownloader.onSchoolSchanged();
        Settings.setSelectedGroup(group, name);
        return (MainActivity) launch(launcherIntent());
    }

    /** A timetable file for the school server's replacement: group 1 of comp 1, with these courses. */
    public static Path timetable(String courses) throws IOException {
        Path data = Files.createTempFile("timetable", ".txt");
        // Fixed first lines with id 1 for each table and categories 1 to 3. The courses follow and
        // may refer to those ids; lines end with \n.
        Files.writeString(data, "composante;1;C\ngroupe;1;1;G\nenseignant;1;E\nsalle;1;S\nmatiere;1;M\n"
                + "categorie;1;CM\ncategorie;2;TD\ncategorie;3;TP\ncouleur;1;3366CC\n" + courses);
        return data;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, since idling the looper does not advance real time; the sleeps
        // give other threads time to post their work.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** The texts of the shown text views under the view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, texts included.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped, so only text on screen is listed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the view into a PNG file (real pixels with the NATIVE graphics mode). */
    public static void screenshot(View view, File file) throws IOException {
        // The view must be laid out first: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
