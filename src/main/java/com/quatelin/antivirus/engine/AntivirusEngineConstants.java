/*
 * Declares the nested Scanning enum with values APPS, FILES and NONE.
 */
package com.quatelin.antivirus.engine;

public class AntivirusEngineConstants
{
	public enum Scanning
	{
		APPS,
		FILES,
		NONE
	}
}
