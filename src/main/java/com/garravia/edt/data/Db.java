/*
 * Stores the timetable data in one SQLite file through static, synchronized methods: components,
 * their groups, encoded weeks, six id-to-name lookup tables, per-component validity rows, a list
 * of recorded file patterns and a capped log. init must run before any other call, because it
 * builds the helper and creates every table; the helper's onCreate is empty, so the whole schema
 * lives in init. Each method opens the database, does its work and closes it again. The class lock
 * keeps two threads from using the one static handle at once. The school time is kept outside the
 * database through Util.
 */
package com.garravia.edt.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.garravia.edt.GarraVia;
import com.garravia.edt.util.Log;
import com.garravia.edt.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Db {
	private static final String TAG = Db.class.getSimpleName();
	/**
	 * Set by init; open relies on it, so calling anything before init fails with a
	 * NullPointerException.
	 */
	private static DbHelper dbHelper;
	/**
	 * Replaced on every open and closed at the end of each method, so no handle is kept between
	 * calls.
	 */
	private static SQLiteDatabase db;
	private static final String DB_NAME = "edt.db";
	private static final int DB_VERSION = 1;
	private static final String VALIDITY_TABLE = "validity_table";
    private static final String COMP_TABLE = "comp_table";
    private static final String WEEK_TABLE = "week_table";
    private static final String GROUP_TABLE = "group_table";
    private static final String TEACHER_TABLE = "teacher_table";
    private static final String ROOM_TABLE = "room_table";
    private static final String OTHER_GROUP_TABLE = "other_group_table";
    private static final String CATEGORIE_TABLE = "categorie_table";
    private static final String MODULE_TABLE = "module_table";
    private static final String COLOR_TABLE = "color_table";
    private static final String FILE_TABLE = "file_table";
    private static final String LOG_TABLE = "log_table";
    /**
     * A dbID of 0 to 5 indexes this array in saveDb, getGroupDbItem and getGroupDbItems, in the
     * order teacher, room, other group, module, categorie, color; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] TABLES_NAMES = {TEACHER_TABLE, ROOM_TABLE, OTHER_GROUP_TABLE, MODULE_TABLE, CATEGORIE_TABLE, COLOR_TABLE};
    private static final String ID = "id";
    private static final String COMP_ID = "comp_id";
    private static final String KEY = "key";
    private static final String NAME = "name";
    private static final String SCHOOL_TIME = "school_time";
    private static final String TIME = "time";
    private static final String SEARCH_NAME = "search_name";
    private static final String GROUP_ID = "group_id";
    private static final String YEAR = "year";
    private static final String PATTERN = "pattern";
    private static final String TEACHERS_KEY = "teachers_key";
    private static final String ROOMS_KEY = "rooms_key";
    private static final String OTHER_GROUPS_KEY = "other_groups_key";
    private static final String CATEGORIES_KEY = "categories_key";
    private static final String MODULES_KEY = "modules_key";
    private static final String COLORS_KEY = "colors_key";
    private static final String TYPE = "type";
    private static final String MESSAGE = "message";
    private static final String LOG_TAG = "tag";
    private static final String END_TIME = "end_time";
    private static final String PUBLICATION = "publication";



	
	/**
	 * Does no schema work of its own: onUpgrade only calls the empty onCreate, so a version change
	 * alters nothing and the tables come from init's CREATE IF NOT EXISTS statements.
	 */
	private static class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

    /**
     * Creates the helper, then every table if it is absent, so running it again on an existing
     * file keeps its rows.
     */
    public synchronized static void init() {
		dbHelper = new DbHelper(GarraVia.context, DB_NAME, null, DB_VERSION);
		open();
        // ID is the INTEGER PRIMARY KEY, so replace in saveCompList overwrites a component that
        // has the same id instead of adding a second row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + COMP_TABLE + " (" + ID +" INTEGER PRIMARY KEY, " + KEY + " INTEGER, " + NAME + " TEXT, " + SEARCH_NAME + " TEXT)");
		// The six key columns hold a group's dbTimes in the fixed order teachers, rooms, other
		// groups, categories, modules, colors; saveGroupList, updateGroupDbTimes, getGroupDbTimes
		// and getGroup all depend on that order.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + GROUP_TABLE + " (" + ID +" INTEGER PRIMARY KEY, " + COMP_ID + " INTEGER, " + NAME + " TEXT, " +
                SEARCH_NAME + " TEXT, " + TEACHERS_KEY + " INTEGER, " + ROOMS_KEY + " INTEGER, " + OTHER_GROUPS_KEY + " INTEGER, " + CATEGORIES_KEY +
                " INTEGER, " + MODULES_KEY + " INTEGER, " + COLORS_KEY + " INTEGER)");
        // Has no primary key, so saveWeek deletes a matching row before inserting to keep one row
        // per week number, year and group; NAME holds the week's JSON text.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + WEEK_TABLE + " (" + ID +" INTEGER, " + YEAR + " INTEGER, " + COMP_ID + " INTEGER, " + GROUP_ID + " INTEGER, " + NAME + " TEXT)");
        // Has no key, so repeated addFile calls with the same pattern store duplicate rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + FILE_TABLE + " (" + COMP_ID + " INTEGER, " + PATTERN + " TEXT)");
        // COMP_ID is the primary key, so each component has at most one validity row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + VALIDITY_TABLE + " (" + COMP_ID + " INTEGER PRIMARY KEY, " + END_TIME + " INTEGER, " + PUBLICATION + " INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TEACHER_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + COLOR_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + ROOM_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + CATEGORIE_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + MODULE_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + OTHER_GROUP_TABLE + " (" + ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT)");
        // Has no key; rows are told apart only by TIME when addLog prunes old entries.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LOG_TABLE + " (" + LOG_TAG + " TEXT, " + TYPE + " INTEGER, " + TIME + " INTEGER, " + MESSAGE + " TEXT)");
		// Closed so that the next method opens its own handle, as every method does.
		close();
	}

    /**
     * Every public method calls this first, and it can only work after init has set dbHelper.
     */
    public synchronized static void open() {
		db = dbHelper.getWritableDatabase();
	}

    public synchronized static void close() {
		db.close();
	}

    /**
     * Empties every table, closes, deletes the file and runs init again, so the app goes on with a
     * fresh empty schema; the school time saved through Util is left as it was.
     */
    public synchronized static void clear() {
        open();
		db.delete(COMP_TABLE, null, null);
		db.delete(GROUP_TABLE, null, null);
		db.delete(WEEK_TABLE, null, null);
        db.delete(FILE_TABLE, null, null);
        db.delete(VALIDITY_TABLE, null, null);
        db.delete(TEACHER_TABLE, null, null);
        db.delete(COLOR_TABLE, null, null);
        db.delete(ROOM_TABLE, null, null);
        db.delete(CATEGORIE_TABLE, null, null);
        db.delete(MODULE_TABLE, null, null);
        db.delete(OTHER_GROUP_TABLE, null, null);
        db.delete(LOG_TABLE, null, null);
        close();
        // The handle has to be closed before the file is deleted; init then recreates the file and
        // tables.
        GarraVia.context.deleteDatabase(DB_NAME);
        init();
	}

    /**
     * Returns the size of the database file in bytes; File.length gives 0 when the file does not
     * exist.
     */
    public synchronized static long getSize() {
        return GarraVia.context.getDatabasePath(DB_NAME).length();
    }

    /**
     * Returns null when the component has no validity row.
     */
    public synchronized static Validity getValidity(int compID) {
        // Created up front and replaced by null when no row matches.
        Validity validity = new Validity();
        open();
        // compID is an int, so the selection put together here is always a plain number
        // comparison.
        Cursor c = db.query(VALIDITY_TABLE, new String[] {END_TIME, PUBLICATION}, COMP_ID + " = " + compID, null, null, null, null);
        if (c.getCount() == 0)
            validity = null;
        else {
            c.moveToFirst();
            validity.setEndTime(c.getLong(0));
            validity.setPublication(c.getLong(1));
        }
        c.close();
        close();
        return validity;
    }

    public synchronized static void saveValidity(int compID, Validity validity) {
        Log.log(TAG, "Save validity : " + validity.toString());
        open();
        ContentValues values = new ContentValues();
        values.put(COMP_ID, compID);
        values.put(END_TIME, validity.getEndTime());
        values.put(PUBLICATION, validity.getPublication());
        // Replace keyed on the COMP_ID primary key, so saving a component twice leaves only the
        // newer values.
        db.replace(VALIDITY_TABLE, null, values);
        close();
    }

	/**
	 * Returns every component keyed and sorted by id; an empty table gives an empty map.
	 */
	public synchronized static SortedMap<Integer,Comp> getCompList() {
        open();
		SortedMap<Integer,Comp> compList = new TreeMap<Integer,Comp>();
        Cursor c = db.query(COMP_TABLE, new String[] {ID, KEY, NAME, SEARCH_NAME}, null, null, null, null, null);
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			Comp comp = new Comp();
            comp.setID(c.getInt(0));
            comp.setKey(c.getLong(1));
            comp.setName(c.getString(2));
            comp.setSearchName(c.getString(3));
			compList.put(comp.getID(), comp);
		}
		c.close();
		close();
		return compList;
	}

    /**
     * Upserts every component in one transaction. An SQLException rolls back the whole batch and is
     * thrown on, before the school time is saved.
     */
    public synchronized static void saveCompList(SortedMap<Integer, Comp> compList, long schoolTime) {
        open();
        try {
            db.beginTransaction();
            // Only upserts: components already stored but not in the map are kept.
            for (int compID : compList.keySet()) {
                Comp comp = compList.get(compID);
                ContentValues values = new ContentValues();
                values.put(ID, comp.getID());
                values.put(KEY, comp.getKey());
                values.put(NAME, comp.getName());
                values.put(SEARCH_NAME, comp.getSearchName());
                db.replace(COMP_TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // the transaction is rolled back, and the caller told
            throw e;
        } finally {
            db.endTransaction();
        }
        close();
        // Written only after the commit and close, so the school time never moves ahead of the
        // stored component list.
        Util.saveData(SCHOOL_TIME, TIME, String.valueOf(schoolTime));
    }

    public synchronized static void resetSchoolTime() {
        // "0" is the same value getSchoolTime falls back to, so after a reset the school time
        // reads as never saved.
        Util.saveData(SCHOOL_TIME, TIME, "0");
    }

    public synchronized static long getSchoolTime() {
        return Long.parseLong(Util.getData(SCHOOL_TIME, TIME, "0"));
    }

    /**
     * Returns 0 when the component has no row, so a missing component and a stored key of 0 look
     * the same to the caller.
     */
    public synchronized static long getCompKey(int compID) {
        long compKey;
        open();
        Cursor c = db.query(COMP_TABLE, new String[] {KEY}, ID + " = " + compID, null, null, null, null);
        if (c.getCount() == 0)
            compKey = 0;
        else {
            c.moveToFirst();
            compKey = c.getLong(0);
        }
        c.close();
        close();
        return compKey;
    }

    /**
     * Reads only id, name and search name; the key columns are not loaded, so each group keeps the
     * six zero dbTimes from the Group constructor.
     */
    public synchronized static SortedMap<Integer,Group> getGroupList(int compID) {
        String[] columns = {ID, NAME, SEARCH_NAME};
        open();
        Cursor c = db.query(GROUP_TABLE, columns, COMP_ID + " = " + compID, null, null, null, null);
        SortedMap<Integer,Group> groupList = new TreeMap<Integer,Group>();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            Group group = new Group();
            group.setID(c.getInt(0));
            group.setName(c.getString(1));
            group.setSearchName(c.getString(2));
            group.setCompID(compID);
            groupList.put(group.getID(), group);
        }
        c.close();
        close();
        return groupList;
    }

    public synchronized static void saveGroupList(int compID, SortedMap<Integer,Group> groupList) {
        // A null list is skipped without opening the database.
        if (groupList != null) {
            open();
            try {
                db.beginTransaction();
                for (int groupID : groupList.keySet()) {
                    Group group = groupList.get(groupID);
                    ContentValues values = new ContentValues();
                    values.put(ID, group.getID());
                    values.put(COMP_ID, compID);
                    values.put(NAME, group.getName());
                    values.put(SEARCH_NAME, group.getSearchName());
                    // dbTimes needs at least six entries; a shorter list throws
                    // IndexOutOfBoundsException, and endTransaction in the finally block then
                    // rolls the batch back because it was never marked successful.
                    List<Long> dbTimes = group.getDbTimes();
                    values.put(TEACHERS_KEY, dbTimes.get(0));
                    values.put(ROOMS_KEY, dbTimes.get(1));
                    values.put(OTHER_GROUPS_KEY, dbTimes.get(2));
                    values.put(CATEGORIES_KEY, dbTimes.get(3));
                    values.put(MODULES_KEY, dbTimes.get(4));
                    values.put(COLORS_KEY, dbTimes.get(5));
                    db.replace(GROUP_TABLE, null, values);
                }
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                // the transaction is rolled back, and the caller told
                throw e;
            } finally {
                db.endTransaction();
            }
            close();
        }
    }

    public synchronized static void updateCompKey(int compID, long compKey) {
        open();
        ContentValues values = new ContentValues();
        values.put(KEY, compKey);
        db.update(COMP_TABLE, values, ID + " = " + compID, null);
        close();
    }

    /**
     * Returns the six key values in column order, or null when the group has no row; the loop runs
     * over all six selected columns.
     */
    public synchronized static List<Long> getGroupDbTimes(int groupID) {
        open();
        Cursor c = db.query(GROUP_TABLE, new String[] {TEACHERS_KEY, ROOMS_KEY, OTHER_GROUPS_KEY, CATEGORIES_KEY, MODULES_KEY, COLORS_KEY},
                ID + " LIKE '" + groupID + "'", null, null, null, null);
        List<Long> times = null;
        if (c.getCount() != 0) {
            times = new ArrayList<Long>();
            c.moveToFirst();
            for (int i = 0; i < c.getColumnCount(); i++)
                times.add(c.getLong(i));
        }
        c.close();
        close();
        return times;
    }

    /**
     * REPLACE removes the conflicting row and inserts a new one, so the six key columns stored
     * earlier are not carried over because they are not in values.
     */
    public synchronized static void saveGroup(Group group) {
        open();
        ContentValues values = new ContentValues();
        values.put(ID, group.getID());
        values.put(COMP_ID, group.getCompID());
        values.put(NAME, group.getName());
        values.put(SEARCH_NAME, group.getSearchName());
        db.replace(GROUP_TABLE, null, values);
        close();
    }

    /**
     * Updates only the six key columns of an existing row; if the group has no row, nothing is
     * inserted. dbTimes needs at least six entries.
     */
    public synchronized static void updateGroupDbTimes(int groupID, List<Long> dbTimes) {
        open();
        ContentValues values = new ContentValues();
        values.put(TEACHERS_KEY, dbTimes.get(0));
        values.put(ROOMS_KEY, dbTimes.get(1));
        values.put(OTHER_GROUPS_KEY, dbTimes.get(2));
        values.put(CATEGORIES_KEY, dbTimes.get(3));
        values.put(MODULES_KEY, dbTimes.get(4));
        values.put(COLORS_KEY, dbTimes.get(5));
        db.update(GROUP_TABLE, values, ID + " = " + groupID, null);
        close();
    }

    /**
     * Upserts each id-to-name pair into the table picked by dbID, all in one transaction; an
     * SQLException rolls the whole batch back and is thrown on.
     */
    public synchronized static void saveDb(int dbID, SparseArray<String> elements) {
		open();
		try {
			db.beginTransaction();
			for (int ind = 0; ind < elements.size(); ind++) {
                ContentValues values = new ContentValues();
                // keyAt and valueAt walk the SparseArray in ascending key order.
                values.put(ID, elements.keyAt(ind));
                values.put(NAME, elements.valueAt(ind));
				db.replace(TABLES_NAMES[dbID], null, values);
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// the transaction is rolled back, and the caller told
			throw e;
		} finally {
			db.endTransaction();
		}
		db.close();
	}

    /**
     * Returns the name stored under itemID in the table picked by dbID, or null when that id is
     * absent.
     */
    public synchronized static String getGroupDbItem(int dbID, int itemID) {
        open();
        Cursor c = db.query(TABLES_NAMES[dbID], new String[] {NAME}, ID + " = " + itemID, null, null, null, null);
        String name = null;
        if (c.getCount() != 0) {
            c.moveToFirst();
            name = c.getString(0);
        }
        c.close();
        close();
        return name;
    }

    /**
     * Ids are bound as placeholders. An empty set gives "IN (?)" with no argument bound, which
     * matches no row.
     */
    public synchronized static SparseArray<String> getGroupDbItems(int dbID, HashSet<Integer> elementsID) {
        // The number of placeholders equals the set size, so each id binds to exactly one "?".
        String query = "SELECT " + ID + ", " + NAME + " FROM " + TABLES_NAMES[dbID] + " WHERE " + ID + " IN (" + makePlaceholders(elementsID.size()) + ")";
        String[] IDs = new String[elementsID.size()];
        Object[] objectArray = elementsID.toArray();
        // rawQuery takes its arguments only as Strings, so each id is turned to text in the set's
        // iteration order.
        for (int i = 0; i < elementsID.size(); i++)
            IDs[i] = String.valueOf(objectArray[i]);
        SparseArray<String> elements = new SparseArray<String>();
        open();
        Cursor c = db.rawQuery(query, IDs);
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            // Ids that have no row in the table are simply absent from the result.
            elements.put(c.getInt(0), c.getString(1));
        }
        c.close();
        close();
        return elements;
    }

    /**
     * Builds "?" followed by ",?" for every further slot, so a len of 3 gives "?,?,?". A len of 0
     * still gives "?".
     */
    private static String makePlaceholders(int len) {
        // len * 2 - 1 is the exact length of the result, for example 5 for "?,?,?"; Math.max keeps
        // the capacity at 1 when len is 0.
        StringBuilder sb = new StringBuilder(Math.max(len * 2 - 1, 1));
        sb.append("?");
        for (int i = 1; i < len; i++)
            sb.append(",?");
        return sb.toString();
    }

    /**
     * Returns null when the group has no row; otherwise it returns a Group with all fields read,
     * key values included.
     */
    public synchronized static Group getGroup(int groupID) {
        open();
        Cursor c = db.query(GROUP_TABLE, new String[] {ID, COMP_ID, NAME, SEARCH_NAME, TEACHERS_KEY, ROOMS_KEY, OTHER_GROUPS_KEY, CATEGORIES_KEY, MODULES_KEY, COLORS_KEY},
                ID + " = " + groupID, null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            close();
            return null;
        }
        c.moveToFirst();
        Group group = new Group();
        group.setID(c.getInt(0));
        group.setCompID(c.getInt(1));
        group.setName(c.getString(2));
        group.setSearchName(c.getString(3));
        // Columns 4 to 9 follow the key column order used by saveGroupList, so dbTimes come back
        // in the same order they were saved.
        List<Long> times = new ArrayList<Long>();
        times.add(c.getLong(4));
        times.add(c.getLong(5));
        times.add(c.getLong(6));
        times.add(c.getLong(7));
        times.add(c.getLong(8));
        times.add(c.getLong(9));
        group.setDbTimes(times);
        c.close();
        close();
        return group;
    }

    /**
     * Stores a week's data, replacing any row with the same week number, year and group; the
     * component id is saved but takes no part in the match.
     */
    public synchronized static void saveWeek(Week week) {
        open();
        String[] columns = {ID};
        String whereClause = ID + " = " + week.getNum() + " AND " + YEAR + " = " + week.getYear() + " AND " + GROUP_ID + " = " + week.getGroupID();
        Cursor c = db.query(WEEK_TABLE, columns, whereClause, null, null, null, null);
        if (c.getCount() != 0)
            db.delete(WEEK_TABLE, whereClause, null);
        c.close();
        ContentValues values = new ContentValues();
        values.put(ID, week.getNum());
        values.put(YEAR, week.getYear());
        values.put(GROUP_ID, week.getGroupID());
        values.put(COMP_ID, week.getCompID());
        // The week's data goes into NAME; getWeek reads it back and parses it as JSON.
        values.put(NAME, week.getData());
        db.insert(WEEK_TABLE, null, values);
        close();
    }

    /**
     * The parameters come in the order group, year, week, which differs from the order of the
     * columns in the where clause.
     */
    public synchronized static Week getWeek(int groupId, int yearId, int weekId) {
        open();
        String[] columns = {NAME};
        Cursor c = db.query(WEEK_TABLE, columns, ID + " = " + weekId + " AND " + YEAR + " = " + yearId + " AND " + GROUP_ID + " = " + groupId, null, null, null, null);
        Week week;
        if (c.getCount() == 0) {
            c.close();
            close();
            week = null;
        } else {
            c.moveToFirst();
            String weekData = c.getString(0);
            // The cursor and database are closed before parsing, so the JSON work runs without the
            // database open.
            c.close();
            close();
            if (weekData != null) {
                try {
                    // A JSON parse error is handled like a missing week: the stack trace is
                    // printed and null is returned.
                    week = DataParser.parseWeek(new JSONObject(weekData));
                } catch (JSONException e) {
                    e.printStackTrace();
                    week = null;
                }
            } else
                week = null;
        }
        return week;
    }

    /**
     * A plain insert, so calling it again with the same pattern adds another row; getFile reads
     * only the first match.
     */
    public synchronized static void addFile(int compID, String pattern) {
        open();
        ContentValues values = new ContentValues();
        values.put(COMP_ID, compID);
        values.put(PATTERN, pattern);
        db.insert(FILE_TABLE, null, values);
        close();
    }

    /**
     * The row is matched by pattern alone, and the value returned is that row's COMP_ID column
     * read as text, or null when there is no match; Files only checks the result against null.
     */
    public synchronized static String getFile(int compID, String pattern) {
        open();
        Cursor c = db.query(FILE_TABLE, new String[] {COMP_ID, PATTERN}, PATTERN + " = '" + pattern + "'", null, null, null, null);
        if (c.getCount() == 0) {
            c.close();
            close();
            return null;
        }
        c.moveToFirst();
        String localPattern = c.getString(0);
        c.close();
        close();
        return localPattern;
    }

    public synchronized static void clearFiles() {
        open();
        db.delete(FILE_TABLE, null, null);
        close();
    }

    public synchronized static void clearCompFiles(int compID) {
        open();
        // The component id is bound as an argument, so only that component's rows are deleted.
        db.delete(FILE_TABLE, COMP_ID + " = ?", new String[] {String.valueOf(compID)});
        close();
    }

    /**
     * Appends one log row, then prunes: once the table holds more than 1000 rows, every row that
     * shares the oldest TIME is deleted, so 1001 rows with a unique oldest time go back to 1000.
     */
    public synchronized static void addLog(Log.Message m) {
        open();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(LOG_TAG, m.getTag());
            values.put(TIME, m.getTime());
            values.put(TYPE, m.getType());
            values.put(MESSAGE, m.getMessage());
            db.insert(LOG_TABLE, null, values);
            // Selects every row only to read the cursor's count.
            Cursor count = db.rawQuery("SELECT * FROM " + LOG_TABLE, null);
            if (count.getCount() > 1000)
                db.execSQL("DELETE FROM " + LOG_TABLE + " WHERE " + TIME + " = (SELECT MIN(" + TIME + ") FROM " + LOG_TABLE + ")");
            count.close();
        }
        close();
    }

    /**
     * Has no ORDER BY, so the logs come back in whatever order SQLite returns them.
     */
    public synchronized static List<Log.Message> getLogs() {
        open();
        Cursor c = db.query(LOG_TABLE, new String[] {TIME, LOG_TAG, TYPE, MESSAGE}, null, null, null, null, null);
        List<Log.Message> logs = new ArrayList<Log.Message>();
        for (int i = 0; i < c.getCount(); i++) {
            c.moveToPosition(i);
            logs.add(new Log.Message(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3)));
        }
        c.close();
        close();
        return logs;
    }

    public synchronized static void clearLogs() {
        open();
        db.delete(LOG_TABLE, null, null);
        close();
    }
}
