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
}
