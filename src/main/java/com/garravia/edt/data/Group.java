/*
 * Holds one group: its id, names and component, a load flag, validity times, and six slots that
 * pair each lookup table's stored key value (dbTimes) with its id-to-name map (dbs). The
 * constructor fills both lists with six entries, so indexes 0 to 5 are valid from the start;
 * Db.saveGroupList reads dbTimes at those indexes and Db.getGroup rebuilds them.
 */
package com.garravia.edt.data;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class Group {
	private int id;
	private String name;
    private String searchName;
	private int compID;
	/**
	 * Starts false and changes only through setLoaded.
	 */
	private boolean isLoaded = false;
    private List<Long> dbTimes;
	private List<SparseArray<String>> dbs;
    private long endTime;
    private long publication;
    /**
     * The number of slots in dbTimes and dbs, matching the six key columns Db stores for each
     * group.
     */
    public static final int numDbs = 6;

    public Group() {
        dbTimes = new ArrayList<Long>();
        dbs = new ArrayList<SparseArray<String>>();
        for (int i = 0; i < numDbs; i++) {
            // Each key value starts at 0, so a new group can be saved by Db.saveGroupList without
            // a setter being called first.
            dbTimes.add(0L);
            dbs.add(new SparseArray<String>());
        }
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getCompID() {
		return compID;
	}

	public void setCompID(int compID) {
		this.compID = compID;
	}
	
	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}
	
	/**
	 * Returns the list held by the group itself, so changes made through it change the group.
	 */
	public List<Long> getDbTimes() {
		return dbTimes;
	}

	public void setDbTimes(List<Long> dbTimes) {
		this.dbTimes = dbTimes;
	}

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    /**
     * Replaces one slot; List.set throws IndexOutOfBoundsException for a dbID outside 0 to 5.
     */
    public void setDb(int dbID, SparseArray<String> db) {
        dbs.set(dbID, db);
    }

    public List<SparseArray<String>> getDbs() {
        return dbs;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getPublication() {
        return publication;
    }

    public void setPublication(long publication) {
        this.publication = publication;
    }

}
