/*
 * Keeps comps in ascending id order, with a time defaulting to 0; addComp replaces any comp
 * already under that id, and getComps returns the live map.
 */
package com.garravia.edt.data;

import java.util.SortedMap;
import java.util.TreeMap;

public class School {
	private SortedMap<Integer, Comp>	comps	= new TreeMap<Integer, Comp>();
	private long						time	= 0;

	public void setComps(SortedMap<Integer, Comp> comps) {
		this.comps = comps;
	}

	public SortedMap<Integer, Comp> getComps() {
		return comps;
	}

	public void addComp(Integer id, Comp comp) {
		comps.put(id, comp);
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isEmpty() {
		return comps.isEmpty();
	}
}
