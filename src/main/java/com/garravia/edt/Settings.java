/*
 * Keeps the user's selections (school, component, group, tester flag, debug auto-scroll),
 * per-widget settings and favorite groups in static fields backed by Util's string storage under
 * the settings and favorites names. loadSettings must run first, because it fills every cached
 * field and the favorites map. The selection setters then update the field and write to storage
 * only when the value changes. Display options such as theme, split screen, fullscreen and hidden
 * weekend days are instead read on each call from the default SharedPreferences through
 * GarraVia.context.
 */
package com.garravia.edt;

import android.preference.PreferenceManager;

import com.garravia.edt.data.Favorite;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;

import java.util.Map;
import java.util.TreeMap;

public class Settings {

    private static final String TAG = Settings.class.getSimpleName();
    public static final String SETTINGS = "settings";
    public static final String SELECTED_SCHOOL = "sel_school";
    public static final String SELECTED_COMP = "sel_comp";
    public static final String SELECTED_GROUP = "sel_grp";
    public static final String SELECTED_GROUP_NAME = "sel_grp_name";
    public static final String SPLIT_SCREEN = "split_screen";
    public static final String NIGHT_MODE = "night_mode";
    public static final String FULLSCREEN = "fullscreen";
    public static final String HIDE_SATURDAY = "hide_saturday";
    public static final String HIDE_SUNDAY = "hide_sunday";
    public static final String TESTER = "tester";
    public static final String TESTER_NAME = "tester_name";
    public static final String FAVORITES = "favorites";
    public static final String DEBUG_AUTO_SCROLL = "debug_auto_scroll";
    /**
     * Indexed by getTheme: 0 is light and 1 is dark.
     */
    public static final int[] themes = {R.style.Theme_EDTStyle_Light, R.style.Theme_EDTStyle_Dark};
    private static int selectedSchool;
    private static int selectedComp;
    private static int selectedGroup;
    private static String selectedGroupName;
    private static boolean autoScroll;
    private static boolean tester;
    private static String testerName;
    /**
     * Maps each group id to its Favorite; being a TreeMap, it iterates in ascending group id.
     */
    private static Map<Integer, Favorite> favorites;

    public static void loadSettings() {
        // Values are stored as strings, so numbers are parsed back; an absent key gives -1,
        // meaning nothing is selected.
        selectedSchool = Integer.parseInt(Util.getData(SETTINGS, SELECTED_SCHOOL, "-1"));
        selectedComp = Integer.parseInt(Util.getData(SETTINGS, SELECTED_COMP, "-1"));
        selectedGroup = Integer.parseInt(Util.getData(SETTINGS, SELECTED_GROUP, "-1"));
        selectedGroupName = Util.getData(SETTINGS, SELECTED_GROUP_NAME, "");
        autoScroll = Boolean.parseBoolean(Util.getData(SETTINGS, DEBUG_AUTO_SCROLL, "false"));
        tester = Boolean.parseBoolean(Util.getData(SETTINGS, TESTER, "false"));
        testerName = Util.getData(SETTINGS, TESTER_NAME, "");
        favorites = new TreeMap<>();
        // Each entry in the favorites store is a group id key with the group name as its value; a
        // key that is not an integer makes parseInt throw.
        Map<String, ?> favoritesMap = Util.getAllData(FAVORITES);
        for (String s : favoritesMap.keySet()) {
            int groupID = Integer.parseInt(s);
            String name = (String) favoritesMap.get(s);
            favorites.put(groupID, new Favorite(groupID, name));
        }
    }

    public static void setSelectedSchool(int school) {
        // Skipping equal values avoids a storage write when the same school is picked again.
        if (selectedSchool != school) {
            selectedSchool = school;
            Util.saveData(SETTINGS, SELECTED_SCHOOL, String.valueOf(school));
        }
    }

    public static int getSelectedSchool() {
        return selectedSchool;
    }

    public static void setSelectedComp(int comp) {
        if (selectedComp != comp) {
            selectedComp = comp;
            Util.saveData(SETTINGS, SELECTED_COMP, String.valueOf(comp));
        }
    }

    public static int getSelectedComp() {
        return selectedComp;
    }

    public static void setSelectedGroup(int group, String name) {
        // Either a new id or a new name triggers a save, and both keys are written together so
        // they stay in step.
        if (selectedGroup != group || !(selectedGroupName.equals(name))) {
            selectedGroup = group;
            selectedGroupName = name;
            Util.saveData(SETTINGS, SELECTED_GROUP, String.valueOf(group));
            Util.saveData(SETTINGS, SELECTED_GROUP_NAME, String.valueOf(name));
        }
    }

    public static int getSelectedGroup() {
        return selectedGroup;
    }

    public static String getSelectedGroupName() {
        return selectedGroupName;
    }

    public static void setTester(boolean newTester) {
        if (tester != newTester) {
            tester = newTester;
            Util.saveData(SETTINGS, TESTER, String.valueOf(tester));
        }
    }

    public static boolean getTester() {
        return tester;
    }

    public static void setTesterName(String newTesterName) {
        if (testerName != newTesterName) {
            testerName = newTesterName;
            Util.saveData(SETTINGS, TESTER_NAME, String.valueOf(testerName));
        }
    }

    public static String getTesterName() {
        return testerName;
    }

    /**
     * Each widget gets three keys under settings, prefixed by its id; for example, widget 7 uses
     * widget_7_group, widget_7_groupname and widget_7_freq.
     */
    public static void setWidget(int widgetID, int groupID, String groupName, int frequency) {
        Util.saveData(SETTINGS, "widget_" + widgetID + "_group", String.valueOf(groupID));
        Util.saveData(SETTINGS, "widget_" + widgetID + "_groupname", String.valueOf(groupName));
        Util.saveData(SETTINGS, "widget_" + widgetID + "_freq", String.valueOf(frequency));
        Log.log(TAG, "Widget sauvegardé > ID : " + widgetID + ", groupID : " + groupID + ", groupName : " + groupName + ", frequency : " + frequency);
    }

    public static int getWidgetGroupID(int widgetID) {
        // Returns -1 for a widget that has no saved group.
        return Integer.parseInt(Util.getData(SETTINGS, "widget_" + widgetID + "_group", "-1"));
    }

    public static String getWidgetGroupName(int widgetID) {
        return Util.getData(SETTINGS, "widget_" + widgetID + "_groupname", "");
    }

    public static int getWidgetFrequency(int widgetID) {
        return Integer.parseInt(Util.getData(SETTINGS, "widget_" + widgetID + "_freq", "0"));
    }

    public static void removeWidget(int widgetID) {
        // Overwrites the keys instead of deleting them: the stored -1, empty name and 0 equal the
        // getters' defaults, so a removed widget reads the same as one never set.
        setWidget(widgetID, -1, "", 0);
    }

    public static void removeAllWidgets() {
        // Deletes every settings key that starts with widget_ and leaves the other settings in
        // place.
        Map<String, ?> datas = Util.getAllData(SETTINGS);
        for (String key : datas.keySet()) {
            if (key.startsWith("widget_")) {
                Util.deleteData(SETTINGS, key);
            }
        }
    }

    public static void addFavorite(int groupID, String name) {
        // A group already present keeps its first stored name, so a later call with a different
        // name changes nothing.
        if (!favorites.containsKey(groupID)) {
            favorites.put(groupID, new Favorite(groupID, name));
            Util.saveData(FAVORITES, String.valueOf(groupID), name);
        }
    }

    public static void removeFavorite(int groupID) {
        favorites.remove(Integer.valueOf(groupID));
        // Removes the entry from both the cached map and the store, even when the id was not a
        // favorite.
        Util.deleteData(FAVORITES, String.valueOf(groupID));
    }

    public static void deleteFavorites() {
        // The stored entries are deleted one by one before the map is emptied, because the loop
        // needs the map's keys.
        for (Integer groupID : favorites.keySet()) {
            Util.deleteData(FAVORITES, String.valueOf(groupID));
        }
        favorites.clear();
    }

    public static boolean isFavorite(int groupID) {
        return favorites.containsKey(groupID);
    }

    public static Map<Integer, Favorite> getFavorites() {
        // Returns the cached map itself, not a copy; edits made through it are not written to
        // storage.
        return favorites;
    }

    public static boolean isAutoScroll() {
        return autoScroll;
    }

    public static void setAutoScroll(boolean newAutoScroll) {
        if (autoScroll != newAutoScroll) {
            autoScroll = newAutoScroll;
            Util.saveData(SETTINGS, DEBUG_AUTO_SCROLL, String.valueOf(autoScroll));
        }
    }

    public static boolean getSplitScreen() {
        // Read fresh on each call, so a changed preference is seen without calling loadSettings;
        // the default is true when the preference is unset.
        return PreferenceManager.getDefaultSharedPreferences(GarraVia.context).getBoolean("pref_splitted_screen", true);
    }

    public static int getTheme() {
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(GarraVia.context).getBoolean("pref_night_mode", false);
        // Night mode selects index 1 of themes; otherwise index 0 is used.
        return themes[nightMode ? 1 : 0];
    }

    public static boolean getFullscreen() {
        return PreferenceManager.getDefaultSharedPreferences(GarraVia.context).getBoolean("pref_fullscreen", false);
    }

    public static boolean getHideSaturdays() {
        return PreferenceManager.getDefaultSharedPreferences(GarraVia.context).getBoolean("pref_hide_saturdays", false);
    }

    public static boolean getHideSundays() {
        return PreferenceManager.getDefaultSharedPreferences(GarraVia.context).getBoolean("pref_hide_sundays", false);
    }
}
