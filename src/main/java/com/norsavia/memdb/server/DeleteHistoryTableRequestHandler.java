/*
 * Reads an app name and a table name and deletes that table through the app's historical server.
 * If deleteTable fails, getDbExceptionCode classifies the error. A code of zero or more triggers
 * checkAndRecoverDb and one more deleteTable call. A negative code rethrows the original exception
 * at once. Any exception that escapes is written to the client and rethrown.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DeleteHistoryTableRequestHandler extends RequestHandler
{
	private String appName = null;
	private String tableName = null;
	
	final MemDBServer server;
	
	public DeleteHistoryTableRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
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
			// Only the app name is checked. An empty table name reaches deleteTable unchanged.
			if( appName == null || appName.equals( "" ) )
			{
				writeFailureResponse( "No App Name provided" );
				return;
			}
			
			try
			{
				/* go ahead */
				server.getAppHistoricalServer( appName ).deleteTable( tableName );
			}
			catch( Exception dbx )
			{
				/* check if it has to do with DB connectivity or is a valid SQL error */
				HistoricalTableServer histServer = server.getAppHistoricalServer( appName );
				// checkAndRecoverDb throws if recovery fails, so the retry below runs only after a
				// successful recovery.
				int dbErrorCode = histServer.getDbExceptionCode( dbx );
				
				if( dbErrorCode < 0 )
					throw dbx;

				/* DB error, check and try to reconnect. Will throw Exception if retry fails */
				histServer.checkAndRecoverDb( dbErrorCode );
				
				/* Reaching here means recover was successful. Retry once more */
				histServer.deleteTable( tableName );
			}
			
			/* send success to client */
			writeSuccessResponse();
		}
		catch( Exception ex )
		{
			writeFailure( ex );
			throw ex;
		}
	}
}
