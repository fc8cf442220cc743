package com.quatelin.date;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Something that happens first at a time and then again every interval milliseconds.
 */
public class Reoccurrence implements Serializable {
	private static final long serialVersionUID = 4391842715960364021L;

	public Calendar first = null;
	public long interval = 0;

	/** The run at or after now: first moved on by whole intervals. */
	public static Calendar next(Calendar first, long interval) {
		Calendar next = (Calendar) first.clone();
		long behind = System.currentTimeMillis() - first.getTimeInMillis();
		if (behind > 0 && interval > 0) {
			next.setTimeInMillis(first.getTimeInMillis() + (behind + interval - 1) / interval * interval);
		}
		return next;
	}
}
