/*
 * Reads an application name and asks the server to remove that application's historical server,
 * then replies success. An empty name is refused. Any exception is written to the client and
 * rethrown, with no reconnect-and-retry step.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DeleteAppHistoryRequestHandler extends RequestHandler
{
	private String appName = null;
	
	final MemDBServer server;
	
	public DeleteAppHistoryRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;
		
		appName = readString().trim();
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
			
			server.removeAppHistoricalServer( appName );
			writeSuccessResponse();
		}
		catch( Exception ex )
		{
			writeFailure( ex );
			throw ex;
		}
	}
}
