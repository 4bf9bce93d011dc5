/*
 * Holds a week: seven Day slots indexed 0 to 6, null until setDay fills them, plus plain metadata
 * such as number, name, year, group and comp ids, end time, publication value and a raw data
 * string.
 */
package com.garravia.edt.data;

public class Week {
	private Day[]	days		= new Day[7];
	private int		num;
	private String	name;
	private int		duration;
	private int		numModules;
	private int		frequentModule;
	private int		year;
	private int		groupID;
	private int		compID;
	private long	endTime;
	private long	publication;
	private String	data;

	/**
	 * A dayId outside 0 to 6 throws ArrayIndexOutOfBoundsException; setting the same dayId twice
	 * replaces the earlier Day.
	 */
	public void setDay(int dayId, Day day) {
		days[dayId] = day;
	}

	public Day getDay(int dayId) {
		return days[dayId];
	}

	/**
	 * Returns the backing array, so writes to it change this week, and unfilled slots come back as
	 * null.
	 */
	public Day[] getDays() {
		return days;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getNumModules() {
		return numModules;
	}

	public void setNumModules(int numModules) {
		this.numModules = numModules;
	}

	public int getFrequentModule() {
		return frequentModule;
	}

	public void setFrequentModule(int frequentModule) {
		this.frequentModule = frequentModule;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getGroupID() {
		return groupID;
	}

	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	public int getCompID() {
		return compID;
	}

	public void setCompID(int compID) {
		this.compID = compID;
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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
