/*
 * Holds one immutable sample: a time, a value-type code, the value object and a status code. The
 * short constructors stamp System.currentTimeMillis() and pass on to the four-argument
 * constructor, which stores its arguments as given without checking that the type code matches the
 * object. The numeric getters read the value only when it is a Number and fall back to NaN
 * otherwise. valueString and statusString format the value and the status for display.
 */
package com.norsavia.common;

import java.util.Arrays;

/**
 * One timestamped value with a status. Value types: 0 double, 1 double[], 2 String, 3 String[].
 * Status 0 is good and 2 is bad.
 */
public class Data
{
	public static final int STATUS_GOOD = 0;
	public static final int STATUS_BAD = 2;

	private final long time;
	private final byte valueType;
	private final Object value;
	private final int status;

	/** A bad value, stamped now. */
	public Data()
	{
		// The no-argument form is type 0 with value 0.0, so getDoubleValue gives 0.0 even though
		// isBad is true.
		this( System.currentTimeMillis(), (byte)0, 0.0, STATUS_BAD );
	}

	public Data( double value )
	{
		// The double is boxed to a Double here, so getValue returns a Double for type 0.
		this( System.currentTimeMillis(), value, STATUS_GOOD );
	}

	public Data( String value )
	{
		this( System.currentTimeMillis(), (byte)2, value, STATUS_GOOD );
	}

	public Data( double[] value )
	{
		this( System.currentTimeMillis(), (byte)1, value, STATUS_GOOD );
	}

	public Data( String[] value )
	{
		this( System.currentTimeMillis(), (byte)3, value, STATUS_GOOD );
	}

	public Data( long time, double value, int status )
	{
		this( time, (byte)0, value, status );
	}

	public Data( long time, byte valueType, Object value, int status )
	{
		this.time = time;
		this.valueType = valueType;
		this.value = value;
		this.status = status;
	}

	public long getTime()
	{
		return time;
	}

	public byte getValueType()
	{
		return valueType;
	}

	public int getStatus()
	{
		return status;
	}

	public boolean isBad()
	{
		return status == STATUS_BAD;
	}

	/** A Double for type 0, else the array or string itself. */
	public Object getValue()
	{
		return value;
	}

	public double getDoubleValue()
	{
		// Strings and arrays are not Numbers, so they read as NaN rather than throwing.
		return value instanceof Number ? ((Number)value).doubleValue() : Double.NaN;
	}

	public int getIntValue()
	{
		// The cast truncates toward zero (2.7 gives 2, -2.7 gives -2), and NaN becomes 0.
		return (int)getDoubleValue();
	}

	public long getLongValue()
	{
		return (long)getDoubleValue();
	}

	/**
	 * Any non-zero value is true; NaN is also not equal to 0, so a string or array value reads as
	 * true.
	 */
	public boolean getDigtialValue()
	{
		return getDoubleValue() != 0;
	}

	public String valueString()
	{
		// Arrays get element-wise text such as "[1.0, 2.0]"; types 0 and 2, and any other code,
		// use String.valueOf, which gives "null" for a null value.
		switch( valueType )
		{
			case 1:
				return Arrays.toString( (double[])value );
			case 3:
				return Arrays.toString( (String[])value );
			default:
				return String.valueOf( value );
		}
	}

	public String statusString()
	{
		switch( status )
		{
			case STATUS_GOOD:
				return "GOOD";
			case STATUS_BAD:
				return "BAD";
			default:
				return "STATUS " + status;
		}
	}
}
