/*
 * Reads an app name, a table name and a list of tag names, then creates the historical table with
 * those tags or updates it. A failure first goes through the same check as the other historical
 * handlers: a connectivity code leads to checkAndRecoverDb and one retry. Any exception that still
 * escapes gets one more createOrUpdateTable call in the outer catch. Only if that call also fails
 * is the error written and rethrown, so up to three attempts are made.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class CreateUpdateHistoricalTableRequestHandler extends RequestHandler
{
	private String appName = null;
	private String tableName = null;
	private String[] tags = null;
	
	final MemDBServer server;
	
	public CreateUpdateHistoricalTableRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;
		
		appName = readString().trim();
		tableName = readString().trim();
		
		// A negative count throws IOException before any tag is read. A count of zero is refused
		// later with "No Tags provided".
		int numTags = readInt();
		if( numTags < 0 )
			throw new IOException( "Invalid number of tags: " + numTags );
		
		List<String> tagList = new ArrayList<String>();
		for( int i = 0; i < numTags; i++ )
			tagList.add( readString().trim() );
		tags = tagList.toArray( new String[tagList.size()] );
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
			
			if( tags == null || tags.length < 1 )
			{
				writeFailureResponse( "No Tags provided" );
				return;
			}

			try
			{
				/* go ahead */
				server.getAppHistoricalServer( appName ).createOrUpdateTable( tableName, tags );
			}
			catch( Exception dbx )
			{
				/* check if it has to do with DB connectivity or is a valid SQL error */
				HistoricalTableServer histServer = server.getAppHistoricalServer( appName );
				// Codes of zero or more count as connectivity errors and go through recovery. A
				// negative code skips recovery here but still reaches the outer catch's extra
				// attempt.
				int dbErrorCode = histServer.getDbExceptionCode( dbx );
				
				if( dbErrorCode < 0 )
					throw dbx;

				/* DB error, check and try to reconnect. Will throw Exception if retry fails */
				histServer.checkAndRecoverDb( dbErrorCode );
				
				/* reaching here means recover was successful. Try once more */
				histServer.createOrUpdateTable( tableName, tags );
			}
			
			/* send success to client */
			writeSuccessResponse();
		}
		catch( Exception ex )
		{
			/* last attempt.. create or update again, keeping the table and its history */
			try
			{
				// This third attempt runs for non-connectivity errors, failed recovery and a
				// failed retry alike. A success here replies success, and the exception it
				// recovered from is dropped.
				server.getAppHistoricalServer( appName ).createOrUpdateTable( tableName, tags );
				writeSuccessResponse();
			}
			catch( Exception x )
			{
				writeFailure( x );
				throw x;
			}
		}
	}
}
