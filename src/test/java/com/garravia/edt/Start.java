package com.garravia.edt;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.SchoolServer;

/**
 * The start (README): launches the app as Android's launcher would, with the school server's
 * replacement running, then prints the texts of the screen on top and draws it to target/start.png.
 * Not a test: surefire runs it only when asked with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The launch talks to the server's replacement, so the server starts first. It is stopped
        // in finally even if the launch throws.
        SchoolServer server = SchoolServer.start(80);
        try {
            Activity activity = App.launch(App.launcherIntent());
            // Runs the pending main-looper work, so the screen on top is the one the start leads
            // to.
            App.idle();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Écran : " + activity.getClass().getSimpleName());
            for (String text : App.texts(screen)) {
                System.out.println("  " + text);
            }
            // Relative to the directory the test runs in.
            File png = new File("target/start.png");
            App.screenshot(screen, png);
            System.out.println("Capture : " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
