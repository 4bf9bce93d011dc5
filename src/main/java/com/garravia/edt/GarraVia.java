/*
 * Application entry point that fills static state the rest of the app reads: the shared context,
 * the debug flag, a numbered table of schools, and single Data and EDTManager instances. onCreate
 * loads settings before it asks for the selected school, then builds the data and manager objects,
 * then compares the stored app version with the running one. Because the current version is saved
 * after that check, version handling runs once per change and not on every start.
 */
package com.garravia.edt;

import android.app.Application;
import android.content.Context;

import com.garravia.edt.data.Data;
import com.garravia.edt.data.DataDownloader;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;

import java.util.SortedMap;
import java.util.TreeMap;

public class GarraVia extends Application {

    public final static int SIGNED_SIGNATURE_HASH = -1881025404;
    private static final String TAG = GarraVia.class.getSimpleName();
    public static boolean debug = false;
    /**
     * Set at the start of onCreate; the Settings preference getters read SharedPreferences through
     * it.
     */
    public static Context context;
    public static SortedMap<Integer, School> schools;
    public static int theme;
    private static Data data;
    private static EDTManager edtManager;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // Debug output is on for any build that Util does not report as signed.
        debug = !Util.isSignedBuild();

        // Keys are school ids, and the TreeMap keeps them in ascending order from 1 to 6.
        schools = new TreeMap<>();
        schools.put(1, new School("Université de Nantes", "http://timetable.example/android/data.php"));
        schools.put(2, new School("Université de Bordeaux 1", "http://bordeaux1.timetable.example/android/data.php"));
        schools.put(3, new School("Université d'Angers", "http://angers.timetable.example/android/data.php"));
        schools.put(4, new School("Université de Paris Sud", "http://paris-sud.timetable.example/android/data.php"));
        // The only school built with visible set to false.
        schools.put(5, new School("INSA Rennes", "http://insa-rennes.timetable.example/android/data.php", false));
        schools.put(6, new School("Université de Montpellier 2", "http://montpellier2.timetable.example/android/data.php"));
        Settings.loadSettings();
        // -1 is the default that loadSettings uses when no school was ever saved, so the download
        // hook runs only once a school has been chosen.
        if (Settings.getSelectedSchool() != -1) {
            DataDownloader.onSchoolSchanged();
        }

        data = new Data();
        edtManager = new EDTManager();

        int oldVersion = Util.getSavedVersion();
        int currentVersion = Util.getVersion();
        // Saving the current version afterwards means a later start with the same version skips
        // this block.
        if (oldVersion != currentVersion) {
            checkCompatibility(oldVersion, currentVersion);
            Util.setSavedVersion(currentVersion);
        }

        Log.log(TAG, "----------------------------");
        Log.log(TAG, "Démarrage de l'application (Version " + currentVersion + ")");
        Log.log(TAG, "----------------------------");
    }

    public static void checkCompatibility(int oldVersion, int currentVersion) {
    }

    public static Data getData() {
        return data;
    }

    public static EDTManager getEDTManager() {
        return edtManager;
    }

    /**
     * An inner class, so instances can only be created through a GarraVia instance, as onCreate
     * does.
     */
    public class School {

        public String name;
        public String url;
        public boolean visible;

        /**
         * Shorthand for a school that is visible.
         */
        public School(String name, String url) {
            this(name, url, true);
        }

        public School(String name, String url, boolean visible) {
            this.name = name;
            this.url = url;
            this.visible = visible;
        }
    }
}
