/*
 * Provides the wire encoding shared by client call classes such as GetTagsCall, which subclass it,
 * write a request with these helpers on the same pair of data streams, and then read the reply
 * with the matching readers. Numbers are big-endian, as DataOutputStream and ByteBuffer write them
 * by default. Byte arrays, strings and numeric arrays are framed as an int length followed by the
 * bytes, with -1 marking null, so null and empty values stay distinct. String arrays instead carry
 * an element count and frame each string separately. Messages begin with a start-of-message marker
 * that readStartOfMessage searches for.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class GriffinDBDataStream
{
    /**
     * Supplied by the owning connection and shared with every other call object made on it;
     * nothing in this class closes them.
     */
    protected DataInputStream inputStream;
    protected DataOutputStream outputStream;


    public GriffinDBDataStream( DataInputStream inputStream, DataOutputStream outputStream )
    {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /**
     * Consumes input one byte at a time until the whole start-of-message marker has been seen,
     * discarding anything before it. matchMagicIdx counts the marker bytes matched so far. Example
     * with a three-byte marker M0 M1 M2, where M0 differs from M1, and input M0 M0 M1 M2: the
     * first M0 sets the index to 1; the second M0 fails against M1 but restarts the match at 1; M1
     * and M2 then bring it to 3 and the loop stops.
     */
    public boolean readStartOfMessage() throws IOException
    {
        int matchMagicIdx = 0;
        int readValue = 0;

        while (matchMagicIdx < DataInterfaceConstants.START_OF_MESSAGE.length && (readValue = inputStream.read()) != -1)
        {
            if ((readValue & 0xFF) == DataInterfaceConstants.START_OF_MESSAGE[ matchMagicIdx ])
            {
                matchMagicIdx++;
            }
            else
            {
                // The byte that broke a partial match may itself begin the marker.
                matchMagicIdx = (readValue & 0xFF) == DataInterfaceConstants.START_OF_MESSAGE[ 0 ] ? 1 : 0;
            }
        }
        // Once the match completes the loop exits without reading further, so readValue holds the
        // last marker byte and only an end of stream gives false.
        return readValue != -1;
    }

    public void writeStartOfMessage() throws IOException
    {
        outputStream.write(DataInterfaceConstants.START_OF_MESSAGE);
    }

    protected int readInt() throws IOException
    {
        return inputStream.readInt();
    }

    protected long readLong() throws IOException {
        return inputStream.readLong();
    }

    protected double readDouble() throws IOException {
        return inputStream.readDouble();
    }

    protected short readShort() throws IOException {
        return inputStream.readShort();
    }

    protected byte readByte() throws IOException {
        return inputStream.readByte();
    }

    protected void writeSuccessResponse() throws IOException
    {
        outputStream.writeByte(DataInterfaceConstants.RESPONSE_SUCCESS);
    }

    protected void writeFailureResponse(String message) throws IOException
    {
        outputStream.writeByte(DataInterfaceConstants.RESPONSE_FAILURE);
        writeString(message);
    }

    protected void writeInt(int val) throws IOException
    {
        outputStream.writeInt(val);
    }

    protected void writeDouble(double val) throws IOException
    {
        outputStream.writeDouble(val);
    }
    protected void writeLong(long val) throws IOException
    {
        outputStream.writeLong(val);
    }
    protected void writeByte(byte val) throws IOException
    {
        outputStream.writeByte(val);
    }
    protected void writeShort(short val) throws IOException
    {
        outputStream.writeShort(val);
    }

    /**
     * A null array is written as length -1 with no payload, and an empty one as length 0 with no
     * payload.
     */
    protected void writeByteArray( byte[] array ) throws IOException
    {
        if (array == null)
        {
            outputStream.writeInt(-1);
            return;
        }

        outputStream.writeInt(array.length);
        outputStream.write(array);
    }

    protected byte[] readByteArray() throws IOException
    {
        // Reads the length prefix written by writeByteArray. -1 maps back to null, and any other
        // negative length is rejected.
        int size = inputStream.readInt();
        if (size == -1) return null;
        if (size < 0) throw new IOException("Invalid array length " + size);

        // Grow the buffer as data actually arrives rather than trusting the declared size up front
        byte[] buffer = new byte[Math.min(size, 65536)];

        int readSize;
        for (int numBytesRead = 0; numBytesRead < size; numBytesRead += readSize)
        {
            // Doubles the full buffer, capped at the declared size so the returned array is
            // exactly size bytes long; the long cast keeps the doubling from overflowing int.
            // Example: size 200000 grows 65536, then 131072, then 200000.
            if (numBytesRead == buffer.length)
            {
                buffer = Arrays.copyOf(buffer, (int) Math.min(size, (long) buffer.length * 2));
            }
            // read may return fewer bytes than asked, so the loop continues until size bytes are
            // in. A size of 0 skips the loop and returns an empty array.
            readSize = inputStream.read(buffer, numBytesRead, buffer.length - numBytesRead);
            // -1 means the stream ended partway through the payload.
            if (readSize < 0) throw new IOException("Connection closed");
        }

        return buffer;
    }

    /**
     * Encodes with the JVM default charset, and readString decodes the same way, so both ends
     * depend on that setting. writeUtf8String and readUtf8String fix the charset instead.
     */
    protected void writeString(String msg) throws IOException
    {
        if (msg == null)
        {
            writeByteArray(null);
        }
        else
        {
            writeByteArray(msg.getBytes());
        }
    }

    protected String readString() throws IOException
    {
        byte[] bytes = readByteArray();
        if (bytes == null)
            return null;

        return new String(bytes);
    }

    protected void writeUtf8String(String msg) throws IOException
    {
        if (msg == null)
        {
            writeByteArray(null);
        }
        else
        {
            writeByteArray(msg.getBytes(StandardCharsets.UTF_8));
        }
    }


    protected String readUtf8String() throws IOException
    {
        byte[] bytes = readByteArray();
        if (bytes == null)
            return null;

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Packs one byte per element, 1 for true and 0 for false, inside the usual length-prefixed
     * frame.
     */
    protected void writeBooleanArray( boolean[] val ) throws IOException
    {
        if (val == null)
        {
            writeByteArray(null);
            return;
        }

        byte [] buffer = new byte[ val.length ];
        for (int i = 0; i < val.length; i++)
        {
            buffer[i] = val[i] ? (byte)1 : (byte)0;
        }

        writeByteArray( buffer );
    }

    protected boolean[] readBooleanArray() throws IOException
    {
        byte[] byteArr = readByteArray();
        if (byteArr == null)
            return null;


        boolean[] retval = new boolean[byteArr.length ];

        for (int i = 0; i < retval.length; i++)
        {
            // Any positive byte reads as true. Zero reads as false, and so do 0x80 to 0xFF,
            // because byte is signed.
            retval[i] = byteArr[i] > 0;
        }

        return retval;
    }


    /**
     * Serialises the values at 8 bytes each into one frame, so the prefix is the byte count, not
     * the element count; three doubles give a prefix of 24.
     */
    protected void writeDoubleArray( double [] val ) throws IOException
    {
        if (val == null)
        {
            writeByteArray(null);
            return;
        }

        ByteBuffer buffer = ByteBuffer.allocate(val.length * 8);
        Arrays.stream(val).forEach(buffer::putDouble);

        writeByteArray( buffer.array() );
    }

    protected double [] readDoubleArray() throws IOException
    {
        byte[] byteArr = readByteArray();
        if (byteArr == null)
            return null;

        ByteBuffer buffer = ByteBuffer.wrap( byteArr );
        // The element count is the byte length divided by 8, and leftover bytes short of a whole
        // double are ignored.
        double [] doubles = new double[ byteArr.length / 8];

        for( int i = 0; i < doubles.length; i++)
        {
            doubles[i] = buffer.getDouble();
        }

        return doubles;
    }

    protected void writeIntArray( int [] val ) throws IOException
    {
        if (val == null)
        {
            writeByteArray(null);
            return;
        }

        // 4 bytes per int; readIntArray divides the byte length by 4 to recover the count.
        ByteBuffer buffer = ByteBuffer.allocate(val.length * 4);
        Arrays.stream(val).forEach(buffer::putInt);

        writeByteArray( buffer.array() );
    }

    protected int [] readIntArray() throws IOException
    {
        byte[] byteArr = readByteArray();
        if (byteArr == null)
            return null;

        ByteBuffer buffer = ByteBuffer.wrap( byteArr );
        int [] retval = new int[ byteArr.length / 4];

        for( int i = 0; i < retval.length; i++)
        {
            retval[i] = buffer.getInt();
        }

        return retval;
    }

    protected void writeLongArray( long [] val ) throws IOException
    {
        if (val == null)
        {
            writeByteArray(null);
            return;
        }

        ByteBuffer buffer = ByteBuffer.allocate(val.length * 8);
        Arrays.stream(val).forEach(buffer::putLong);

        writeByteArray( buffer.array() );
    }

    protected long [] readLongArray() throws IOException
    {
        byte[] byteArr = readByteArray();
        if (byteArr == null)
            return null;

        ByteBuffer buffer = ByteBuffer.wrap( byteArr );
        long [] retval = new long[ byteArr.length / 8];

        for( int i = 0; i < retval.length; i++)
        {
            retval[i] = buffer.getLong();
        }

        return retval;
    }

    protected void writeShortArray( short [] val ) throws IOException
    {
        if (val == null)
        {
            writeByteArray(null);
            return;
        }

        // 2 bytes per short, framed the same way as the other numeric arrays.
        ByteBuffer buffer = ByteBuffer.allocate(val.length * 2);

        for( int i = 0; i < val.length; i++)
        {
            buffer.putShort(val[i]);
        }

        writeByteArray( buffer.array() );
    }

    protected short [] readShortArray() throws IOException
    {
        byte[] byteArr = readByteArray();
        if (byteArr == null)
            return null;

        ByteBuffer buffer = ByteBuffer.wrap( byteArr );
        short [] retval = new short[ byteArr.length / 2];

        for( int i = 0; i < retval.length; i++)
        {
            retval[i] = buffer.getShort();
        }

        return retval;
    }

    /**
     * Unlike the numeric arrays, the prefix here is the element count, followed by each string in
     * its own length frame. A null element is sent as -1 and read back as null.
     */
    protected void writeStringArray( String[] val ) throws IOException
    {
        if (val == null)
        {
            writeInt(-1);
            return;
        }

        outputStream.writeInt(val.length);
        for( String str : val )
        {
            writeString( str );
        }
    }

    protected String[] readStringArray() throws IOException
    {
        int size = readInt();
        // Any negative count, not just -1, is taken as a null array.
        if (size < 0)
            return null;

        // Capacity is capped at 1024 so a corrupt count cannot force a large allocation before any
        // strings are read.
        ArrayList<String> retval = new ArrayList<>( Math.min( size, 1024 ) );
        for( int i = 0; i < size; i++)
        {
            retval.add( readString() );
        }

        return retval.toArray( new String[0] );
    }

    // Value types: 1 = double array, 2 = string, 3 = string array
    protected void writeDataValue( byte valType, Object value ) throws IOException
    {
        // The cast for the given code throws ClassCastException, not IOException, when value is of
        // another type.
        switch( valType )
        {
            case 1:
                writeDoubleArray( (double[])value );
                break;
            case 2:
                writeString( (String)value );
                break;
            case 3:
                writeStringArray((String[])value);
                break;
            default:
                throw new IOException( "Invalid value type " + valType + " for data value" );
        }
    }

    /**
     * The stream does not record the type, so the caller must pass the same code the writer used.
     * A different code misreads the bytes that follow.
     */
    protected Object readDataValue( byte valType ) throws IOException
    {
        switch( valType )
        {
            case 1:
                return readDoubleArray();
            case 2:
                return readString();
            case 3:
                return readStringArray();
            default:
                throw new IOException( "Invalid value type " + valType + " for data value" );
        }
    }

    /**
     * Trims the value, then replaces every character other than an ASCII letter or digit with an
     * underscore; an existing underscore is unchanged. Example: " Tank #1 " becomes "Tank__1". A
     * null value throws NullPointerException.
     */
    public static String ToAlphaNumericAndUnderscore( String value )
    {
        return value.trim().replaceAll("[^a-zA-Z0-9]", "_");
    }
}
