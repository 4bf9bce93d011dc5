/*
 * Holds an end time and a publication value, both defaulting to 0.
 */
package com.garravia.edt.data;

import com.garravia.edt.util.Time;

public class Validity {
	private long	endTime		= 0;
	private long	publication	= 0;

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

	/**
	 * Valid while endTime is at or after Time.get(), boundary included; the default 0 therefore
	 * reads as outdated for any positive current time.
	 */
	public boolean isValid() {
		return getEndTime() >= Time.get();
	}

	public boolean isOutDated() {
		return !isValid();
	}

	@Override
	public String toString() {
		return "(" + endTime + ", " + publication + ")";
	}
}
