/*
 * Turns a double into a long by floor, half-up rounding or ceiling, picked by method code.
 */
package com.selnoto.util;

public class RoundingUtils {
	public static final int ROUNDING_METHOD_FLOOR = 1;
	public static final int ROUNDING_METHOD_ROUND = 2;
	public static final int ROUNDING_METHOD_CEIL = 3;

	public static long round(double amount, int roundingMethod) {
		// Any code other than the three constants leaves this at 0.
		long result = 0;
		
		switch (roundingMethod) {
			case RoundingUtils.ROUNDING_METHOD_FLOOR:
				result = (long)Math.floor(amount);
				break;
	
			case RoundingUtils.ROUNDING_METHOD_ROUND:
				result = Math.round(amount);
				break;
				
			case RoundingUtils.ROUNDING_METHOD_CEIL:
				result = (long)Math.ceil(amount);
				break;
		}
		
		return result;
	}
}
