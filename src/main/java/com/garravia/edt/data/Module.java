/*
 * Holds one timetable slot: start time and duration in minutes from midnight (getHoraire splits
 * them by dividing by 60), plus an optional comment, category, colour and ids, and growing lists
 * of prof, room and group ids. setDuration derives endTime from whatever startTime holds at that
 * moment, so set the start before the duration. getHoraire ignores the endTime field and
 * recomputes the end itself.
 */
package com.garravia.edt.data;

import com.garravia.edt.R;
import com.garravia.edt.GarraVia;
import com.garravia.edt.util.Time;

import java.util.ArrayList;
import java.util.List;

public class Module {
	private static final String	TAG			= Module.class.getSimpleName();
	private String				comment;
	private int					duration	= 0;
	/**
	 * categoryId, color and moduleId read -1 until their setters run.
	 */
	private int					categoryId	= -1;
	private int					startTime;
	private int					endTime;
	private int					color		= -1;
	private int					moduleId	= -1;
	private int					id;
	private boolean				isCC;
	private List<Integer>		profIds		= new ArrayList<Integer>();
	private List<Integer>		roomIds		= new ArrayList<Integer>();
	private List<Integer>		groupIds	= new ArrayList<Integer>();

	public void addProf(int profId) {
		profIds.add(profId);
	}

	/**
	 * Returns the list itself, so additions through it change this module; the same holds for
	 * getRoomIds and getGroupIds.
	 */
	public List<Integer> getProfIds() {
		return profIds;
	}

	public void addRoom(int roomId) {
		roomIds.add(roomId);
	}

	public List<Integer> getRoomIds() {
		return roomIds;
	}

	public void addGroup(int groupId) {
		groupIds.add(groupId);
	}

	public List<Integer> getGroupIds() {
		return groupIds;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
		// Uses the current startTime: with start 480 and duration 90, endTime becomes 570, and a
		// later setStartTime leaves endTime stale.
		setEndTime(startTime + duration);
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Minutes are zero-padded and dropped when zero, hours are not padded: start 510 with duration
	 * 90 gives "De 8h30 à 10h".
	 */
	public String getHoraire() {
		final int endTime = startTime + duration;
		String startHour = String.valueOf(startTime / 60);
		String startMin = (startTime % 60 < 10 ? "0" : "") + startTime % 60;
		if ("00".equals(startMin)) {
			startMin = "";
		}
		String endHour = String.valueOf(endTime / 60);
		String endMin = (endTime % 60 < 10 ? "0" : "") + endTime % 60;
		if ("00".equals(endMin)) {
			endMin = "";
		}
		return "De " + startHour + "h" + startMin + " \u00e0 " + endHour + "h" + endMin;
	}

	/**
	 * Same times as getHoraire(), prefixed by the tomorrow string when tomorrow is true and
	 * otherwise by Time.getDay(dayOfWeek); dayOfWeek is unused in the tomorrow case.
	 */
	public String getHoraire(int dayOfWeek, boolean tomorrow) {
		final int endTime = startTime + duration;
		String startHour = String.valueOf(startTime / 60);
		String startMin = (startTime % 60 < 10 ? "0" : "") + startTime % 60;
		if ("00".equals(startMin)) {
			startMin = "";
		}
		String endHour = String.valueOf(endTime / 60);
		String endMin = (endTime % 60 < 10 ? "0" : "") + endTime % 60;
		if ("00".equals(endMin)) {
			endMin = "";
		}
		// Needs GarraVia.context to be set before this runs.
		return tomorrow ? GarraVia.context.getString(R.string.tomorrow) + " de " + startHour + "h" + startMin + " \u00e0 " + endHour + "h" + endMin : Time.getDay(dayOfWeek) + " de " + startHour + "h" + startMin
				+ " \u00e0 " + endHour + "h" + endMin;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isCC() {
		return isCC;
	}

	public void setCC(boolean isCC) {
		this.isCC = isCC;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}
}
