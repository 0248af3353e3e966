/*
 * Reads one append request from the client stream and adds one timestamped row of doubles to a
 * historical table held by an application's historical server. The constructor decodes the whole
 * payload in a fixed wire order: app name, table name, timestamp, value count, that many doubles,
 * max rows, oldest timestamp. process then checks the input and calls appendToTable. If the append
 * fails, getDbExceptionCode decides what happens: a connectivity error leads to recovery and one
 * retry, and any other error is rethrown. Any exception that still escapes is written to the
 * client and rethrown.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AppendHistoricalTableRequestHandler extends RequestHandler
{
	private String appName = null;
	private String tableName = null;
	/**
	 * This is the row's timestamp, passed through to appendToTable unchanged.
	 */
	long timestamp;
	private double[] values = null;
	/**
	 * maxRows and oldestTimestamp are read last and passed to appendToTable as they are. No range
	 * check is made here, so their meaning for trimming the table rests with the historical
	 * server.
	 */
	long maxRows;
	long oldestTimestamp;
	
	final MemDBServer server;
	
	public AppendHistoricalTableRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;
		
		appName = readString().trim();
		tableName = readString().trim();
		timestamp = readLong();
		
		int numTags = readInt();
		// A negative count is refused before any value is read. A count of zero passes this check
		// and is refused later in process with "No values provided".
		if( numTags < 0 )
			throw new IOException( "Invalid number of values: " + numTags );
		
		// The doubles are boxed into a list and then copied into a primitive array. values.length
		// therefore always equals numTags.
		List<Double> valueList = new ArrayList<Double>();
		for( int i = 0; i < numTags; i++ )
			valueList.add( readDouble() );
		
		values = new double[valueList.size()];
		for( int i = 0; i < values.length; i++ )
			values[i] = valueList.get( i );
		
		maxRows = readLong();
		oldestTimestamp = readLong();
	}
	
	@Override
	public void process() throws Exception
	{
		try
		{		
			if( appName == null || appName.equals( "" ) )
			{
				writeFailureResponse( "No App Name provided" );
				return;
			}
			
			if( values == null || values.length < 1 )
			{
				writeFailureResponse( "No values provided" );
				return;
			}

			try
			{
				/* go ahead */
				server.getAppHistoricalServer( appName ).appendToTable( tableName, timestamp, values, maxRows, oldestTimestamp );
			}
			catch( Exception dbx )
			{
				/* check if it has to do with DB connectivity or is a valid SQL error */
				HistoricalTableServer histServer = server.getAppHistoricalServer( appName );
				// A negative code means the error is not a connectivity problem, so the original
				// exception goes to the outer catch with no retry. A code of zero or more is
				// handed to checkAndRecoverDb before the single retry.
				int dbErrorCode = histServer.getDbExceptionCode( dbx );
				
				if( dbErrorCode < 0 )
					throw dbx;

				/* DB error, check and try to reconnect. Will throw Exception if retry fails */
				histServer.checkAndRecoverDb( dbErrorCode );
				
				/* Reaching here means recover was successful. Retry once more */
				histServer.appendToTable( tableName, timestamp, values, maxRows, oldestTimestamp );
			}
			
			/* send success to client */
			writeSuccessResponse();
		}
		catch( Exception ex )
		{
			// The client gets a failure reply first, then the exception is rethrown to
			// ClientHandler, which ends the connection.
			writeFailure( ex );
			throw ex;
		}
	}
}
