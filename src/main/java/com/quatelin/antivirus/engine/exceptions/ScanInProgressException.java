package com.quatelin.antivirus.engine.exceptions;

/**
 * Thrown when an action is refused because a scan is running.
 */
public class ScanInProgressException extends Exception {
	
	private static final long serialVersionUID = 4310427795116524390L;

	public ScanInProgressException() {
		super("A scan is in progress");
	}
}
