package com.quatelin.utils;

import java.util.Date;

public class DateUtils {
	private static final long HOUR = 60 * 60 * 1000L;
	private static final long DAY = 24 * HOUR;

	/**
	 * The time from one date to another: whole days of 24 hours, then the whole hours left.
	 * Both are negative when to is before from.
	 */
	public static class DateDifference {
		public int days = 0;
		public int hours = 0;
	}

	public static DateDifference getDateDifference(Date from, Date to) {
		long difference = to.getTime() - from.getTime();

		DateDifference result = new DateDifference();
		result.days = (int) (difference / DAY);
		result.hours = (int) ((difference % DAY) / HOUR);
		return result;
	}
}
