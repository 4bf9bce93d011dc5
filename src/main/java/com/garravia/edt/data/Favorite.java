package com.garravia.edt.data;

/**
 * A favourite group: its id and its name.
 */
public class Favorite {
	private int		groupID;
	private String	name;

	/**
	 * Both fields are set only here and have no setters.
	 */
	public Favorite(int groupID, String name) {
		this.groupID = groupID;
		this.name = name;
	}

	public int getGroupID() {
		return groupID;
	}

	public String getName() {
		return name;
	}
}
