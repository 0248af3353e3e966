/*
 * Converts between Java numbers and the byte arrays of Modbus register and coil data. Number
 * conversions go through ByteBuffer, which is big-endian by default, so a register value is built
 * big-endian and changeByteOrder then rearranges it into the order a device uses. Reading applies
 * the same order again, since each order undoes itself. Coils are packed and unpacked lowest bit
 * first.
 */
package com.norsavia.protocols.modbustcp;

import java.nio.ByteBuffer;

/**
 * Modbus data encoding: numbers as big-endian bytes, coil bits packed lowest bit first, and the
 * word orders a register value may be sent in.
 */
public class ModbusDataUtils
{
	/**
	 * Indexed by order code. Each order undoes itself: applying it twice gives the bytes back.
	 */
	public static final String[] WordOrderNames = { "Big Endian (ABCD)", "Word Swap (CDAB)", "Byte Swap (BADC)",
			"Little Endian (DCBA)" };

	/**
	 * The valid codes are 0 to 3, the indexes of WordOrderNames.
	 */
	public static boolean isValidWordOrder( int order )
	{
		return order >= 0 && order < WordOrderNames.length;
	}

	/** Names are matched without regard to case; a name that matches nothing gives order 0. */
	public static int stringToWordOrder( String name )
	{
		for( int i = 0; i < WordOrderNames.length; i++ )
			if( WordOrderNames[i].equalsIgnoreCase( name ) )
				return i;
		// A null name matches nothing, because equalsIgnoreCase returns false for null, so it also
		// gives 0.
		return 0;
	}

	/**
	 * Returns a reordered copy: 0 as is, 1 the 16-bit words in reverse order, 2 the two bytes of
	 * each word swapped, 3 all bytes reversed. Other codes give the bytes as is.
	 */
	public static byte[] changeByteOrder( byte[] bytes, int order )
	{
		byte[] result = new byte[bytes.length];
		for( int i = 0; i < bytes.length; i++ )
		{
			int from = i;
			if( order == 1 )
				from = bytes.length - 2 - (i & ~1) + (i & 1);
			else if( order == 2 )
				from = i ^ 1;
			else if( order == 3 )
				from = bytes.length - 1 - i;
			// Order 3 reverses every byte, so ABCD becomes DCBA.
			result[i] = bytes[from];
		}
		return result;
	}

	public static byte[] shortToBytes( short value )
	{
		return ByteBuffer.allocate( 2 ).putShort( value ).array();
	}

	public static byte[] intToBytes( int value )
	{
		return ByteBuffer.allocate( 4 ).putInt( value ).array();
	}

	public static byte[] longToBytes( long value )
	{
		return ByteBuffer.allocate( 8 ).putLong( value ).array();
	}

	public static byte[] floatToBytes( float value )
	{
		return ByteBuffer.allocate( 4 ).putFloat( value ).array();
	}

	public static byte[] doubleToBytes( double value )
	{
		return ByteBuffer.allocate( 8 ).putDouble( value ).array();
	}

	/** Writes the low 16 bits of value at dest[offset], high byte first. */
	public static void unsignedShortToBytes( int value, byte[] dest, int offset )
	{
		dest[offset] = (byte)(value >> 8);
		dest[offset + 1] = (byte)value;
	}

	public static int bytesToUnsignedShort( byte[] bytes )
	{
		return bytesToUnsignedShort( bytes, 0 );
	}

	public static int bytesToUnsignedShort( byte[] bytes, int offset )
	{
		// The & 0xFF removes sign extension: bytes 0x12 and 0xFF give 0x12FF = 4863 rather than a
		// negative number.
		return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
	}

	public static short bytesToShort( byte[] bytes )
	{
		// These ByteBuffer reads use the first 2, 4 or 8 bytes, and throw BufferUnderflowException
		// when the array is shorter.
		return ByteBuffer.wrap( bytes ).getShort();
	}

	public static long bytesToUnsignedInt( byte[] bytes )
	{
		// Masking after widening to long keeps the value non-negative: FF FF FF FF gives
		// 4294967295 rather than -1.
		return ByteBuffer.wrap( bytes ).getInt() & 0xFFFFFFFFL;
	}

	public static int bytesToInt( byte[] bytes )
	{
		return ByteBuffer.wrap( bytes ).getInt();
	}

	public static long bytesToLong( byte[] bytes )
	{
		return ByteBuffer.wrap( bytes ).getLong();
	}

	public static float bytesToFloat( byte[] bytes )
	{
		return ByteBuffer.wrap( bytes ).getFloat();
	}

	public static double bytesToDouble( byte[] bytes )
	{
		return ByteBuffer.wrap( bytes ).getDouble();
	}

	/** Packs count bits from bits[offset]: the first bit goes to the lowest bit of the first byte. */
	public static byte[] bitsToBytes( boolean[] bits, int offset, int count )
	{
		// (count + 7) / 8 rounds up: 10 bits take 2 bytes, and the six high bits of the second
		// byte stay 0.
		byte[] bytes = new byte[(count + 7) / 8];
		for( int i = 0; i < count; i++ )
			if( bits[offset + i] )
				bytes[i / 8] |= (byte)(1 << (i % 8));
		return bytes;
	}

	/** The eight bits of value, lowest bit first. */
	public static boolean[] byteToBits( byte value )
	{
		boolean[] bits = new boolean[8];
		for( int i = 0; i < 8; i++ )
			bits[i] = (value & (1 << i)) != 0;
		return bits;
	}

	public static String bytesToString( byte[] bytes )
	{
		return bytesToString( bytes, 0, bytes.length );
	}

	/** Hex, one byte a pair of digits, separated by spaces. */
	public static String bytesToString( byte[] bytes, int offset, int length )
	{
		StringBuilder text = new StringBuilder();
		for( int i = offset; i < offset + length; i++ )
			text.append( i > offset ? " " : "" ).append( String.format( "%02X", bytes[i] ) );
		return text.toString();
	}
}
