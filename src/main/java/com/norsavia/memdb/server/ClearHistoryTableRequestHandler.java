/*
 * Reads an app name and a table name, then clears that table through the app's historical server
 * and replies success. Unlike the append and delete handlers, it has no reconnect-and-retry step,
 * so any error is written to the client and rethrown.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ClearHistoryTableRequestHandler extends RequestHandler
{
	private String appName = null;
	private String tableName = null;
	
	final MemDBServer server;
	
	public ClearHistoryTableRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;
		
		appName = readString().trim();
		tableName = readString().trim();
	}
	
	@Override
	public void process() throws Exception
	{
		try
		{		
			// Only an empty app name is refused. An empty table name is passed on to clearTable as
			// it is.
			if( appName == null || appName.equals( "" ) )
			{
				writeFailureResponse( "No App Name provided" );
				return;
			}
			
			server.getAppHistoricalServer( appName ).clearTable( tableName );
			writeSuccessResponse();
		}
		catch( Exception ex )
		{
			writeFailure( ex );
			throw ex;
		}
	}
}
