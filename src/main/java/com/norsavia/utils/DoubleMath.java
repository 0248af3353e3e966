/*
 * Treats two doubles as equal when they differ by at most 1e-9. This is an absolute bound that
 * does not scale with the size of the numbers.
 */
package com.norsavia.utils;

/**
 * Compares doubles within a small tolerance.
 */
public class DoubleMath
{
	public static final double TOLERANCE = 1e-9;

	public static boolean EqualTo( double a, double b )
	{
		return Math.abs( a - b ) <= TOLERANCE;
	}

	public static boolean NotEqualTo( double a, double b )
	{
		return !EqualTo( a, b );
	}
}
