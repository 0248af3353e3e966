/*
 * Reads a whole write-values request in the constructor. process then hands the group, tag names
 * and values to the server and answers with success or failure. The stream order is: group name,
 * tag count, then for each tag its name, time, type, status and value.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class WriteValuesRequestHandler extends RequestHandler
{
	private final MemDBServer server;
	private final String groupName;
	private final String[] tags;
	private final Data[] values;

	public WriteValuesRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;

		groupName = readString().trim();
		int numTags = readInt();
		// A negative count is rejected as a stream error before any array is sized from it.
		if( numTags < 0 )
			throw new IOException( "Invalid number of tags: " + numTags );

		tags = new String[numTags];
		values = new Data[numTags];
		for( int i = 0; i < numTags; i++ )
		{
			tags[i] = readString().trim();
			long time = readLong();
			byte valType = readByte();
			byte status = readByte();
			// Type 0 carries a double that is read directly; any other type reads a value shaped
			// by that type.
			if( valType == 0 )
				values[i] = new Data( time, readDouble(), status );
			else
				values[i] = new Data( time, valType, readDataValue( valType ), status );
		}
	}

	@Override
	public void process() throws Exception
	{
		try
		{
			if( groupName.equals( "" ) )
			{
				writeFailureResponse( "No Group Name provided" );
				return;
			}

			try
			{
				// A server error becomes a failure response and the handler returns normally. Only
				// an error raised while writing a response reaches the outer catch, which tries
				// once more to report it and then rethrows.
				server.writeValues( groupName, tags, values );
			}
			catch( Exception ex )
			{
				writeFailure( ex );
				return;
			}
			writeSuccessResponse();
		}
		catch( Exception ex )
		{
			writeFailure( ex );
			throw ex;
		}
	}
}
