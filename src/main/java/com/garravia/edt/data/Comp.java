package com.garravia.edt.data;

import java.util.SortedMap;

/**
 * A component of a school. groups stays null until the component itself is loaded, which tells
 * a bare entry of the school list from a loaded component.
 */
public class Comp {
	private int							id;
	private String						name;
	private String						searchName;
	/**
	 * A long, since keys pass the int range: 5000000000 from a comp reply must come back
	 * unchanged.
	 */
	private long						key;
	private Validity					validity;
	private SortedMap<Integer, Group>	groups	= null;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public Validity getValidity() {
		return validity;
	}

	public void setValidity(Validity validity) {
		this.validity = validity;
	}

	/**
	 * The map itself is returned, not a copy, so changes through it reach this component.
	 */
	public SortedMap<Integer, Group> getGroups() {
		return groups;
	}

	public void setGroups(SortedMap<Integer, Group> groups) {
		this.groups = groups;
	}
}
