package com.quatelin.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Utils {
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A random string, hard to guess (130 random bits in base 32), e.g. for a purchase payload.
	 */
	public static String getRandomData() {
		return new BigInteger(130, random).toString(32);
	}
}
