/*
 * Tracks which component, group and week data has already been fetched, as pattern strings, in two
 * places: a SparseArray in memory keyed by component id and the file table through Db. The add
 * methods write to both. The isLoaded checks look in memory first, then ask Db, and put any hit
 * into the memory cache. init must be called before any other method, or the SparseArray is null.
 */
package com.garravia.edt.data;

import android.util.SparseArray;

public class Files {
    /**
     * Maps a component id to the last pattern recorded for it, because put replaces the value
     * under the same key; Db keeps every pattern.
     */
    private static SparseArray<String> loadedFiles;

    public static void init() {
        loadedFiles = new SparseArray<String>();
    }

    public static void addComp(int compID) {
        addFile(compID, "comp" + compID);
    }

    public static void addGroup(int compID, int groupID) {
        addFile(compID, "group" + groupID);
    }

    public static void addWeek(int compID, int groupID, int year, int week) {
        addFile(compID, "group" + groupID + "year" + year + "week" + week);
    }

    /**
     * Records the pattern in memory and as a new row in the file table.
     */
    private static void addFile(int compID, String pattern) {
        loadedFiles.put(compID, pattern);
        Db.addFile(compID, pattern);
    }

    /**
     * Returns true on a match in memory without touching Db; otherwise it asks Db, caches a hit
     * and returns true, or returns false.
     */
    public static boolean isCompLoaded(int compID) {
        boolean loaded = true;
        String pattern = "comp" + compID;
        if (loadedFiles.indexOfValue(pattern) < 0) {
            String localPattern = Db.getFile(compID, pattern);
            if (localPattern != null)
                loadedFiles.put(compID, pattern);
            else
                loaded = false;
        }
        return loaded;
    }

    public static boolean isGroupLoaded(int compID, int groupID) {
        boolean loaded = true;
        String pattern = "group" + groupID;
        if (loadedFiles.indexOfValue(pattern) < 0) {
            String localPattern = Db.getFile(compID, pattern);
            if (localPattern != null)
                loadedFiles.put(compID, pattern);
            else
                loaded = false;
        }
        return loaded;
    }

    public static boolean isWeekLoaded(int compID, int groupID, int year, int week) {
        boolean loaded = true;
        // For group 12, year 1, week 3 this gives "group12year1week3", so a week is tracked apart
        // from its group's "group12".
        String pattern = "group" + groupID + "year" + year + "week" + week;
        if (loadedFiles.indexOfValue(pattern) < 0) {
            String localPattern = Db.getFile(compID, pattern);
            if (localPattern != null)
                loadedFiles.put(compID, pattern);
            else
                loaded = false;
        }
        return loaded;
    }

    /**
     * Forgets every pattern in memory and in the file table.
     */
    public static void clear() {
        loadedFiles.clear();
        Db.clearFiles();
    }

    /**
     * Drops the in-memory entry under this component id, then its file table rows.
     */
    public static void clearComp(int compID) {
        int key;
        for (int i = 0; i < loadedFiles.size(); i++) {
            key = loadedFiles.keyAt(i);
            if (key == compID)
                loadedFiles.remove(key);
        }
        Db.clearCompFiles(compID);
    }
}
