/*
 * Reads an app name and a table name, fetches the table's tag names from the app's historical
 * server, and replies with success followed by the tag count and each name. A failed lookup
 * becomes a failure message and the method returns normally, with no reconnect retry. Only
 * exceptions raised while writing reach the outer catch, which reports them and rethrows.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GetHistoricalTableTagsRequestHandler extends RequestHandler
{
	private String appName = null;
	private String tableName = null;
	
	private final MemDBServer server;
	
	public GetHistoricalTableTagsRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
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
			if( appName == null || appName.equals( "" ) )
			{
				writeFailureResponse( "Invalid App Name" );
				return;
			}
			
			if( tableName == null || tableName.equals( "" ) )
			{
				writeFailureResponse( "Invalid Table Name" );
				return;
			}
			
			String[] tags = null;
			try
			{
				tags = server.getAppHistoricalServer( appName ).getTableTags( tableName );
			}
			catch( Exception ex )
			{
				// Returning instead of throwing keeps the connection open for the client's next
				// request.
				writeFailureResponse( "Unable to get table tags for " + tableName + ": " + ex.getMessage() );
				return;
			}
							
			// write back existing tags to client
			if( tags != null )
			{
				// The reply is laid out as success, then an int count, then that many strings, and
				// the client reads it in the same order.
				writeSuccessResponse();
				
				writeInt( tags.length );
				for( String tag : tags )
					writeString( tag );
			}
			else
			{
				writeFailureResponse( "Unable to get table tags for " + tableName );
			}
		}
		catch( Exception ex )
		{
			writeFailure( ex );
			throw ex;
		}
	}
}
