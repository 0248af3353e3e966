/*
 * Reads an app name, a table name and a row count, reads rows from the table with readTable, and
 * sends back its tags and rows. A failed read goes through the connectivity check: a code of zero
 * or more triggers recovery and one retry, and a negative code gives up at once. If reading still
 * fails, a failure message is written and the method returns normally, so the connection stays
 * open. The reply is success, tag count, tag names, row count, then for each row a timestamp
 * followed by its doubles.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GetHistoricalTableValuesByRowsRequestHandler extends RequestHandler
{
	private String appName = null;
	private String tableName = null;
	private final int numRowsRequested;
	
	private final MemDBServer server;
	
	public GetHistoricalTableValuesByRowsRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;
		
		appName = readString().trim();
		tableName = readString().trim();
		// The count is passed to readTable unchecked, so what zero or a negative value means is up
		// to readTable.
		numRowsRequested = readInt();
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
			
			HistoricalTableDataSet ds = null;
			try
			{
				try
				{
					ds = server.getAppHistoricalServer( appName ).readTable( tableName, numRowsRequested );
				}
				catch( Exception dbx )
				{
					/* check if it has to do with DB connectivity or is a valid SQL error */
					HistoricalTableServer histServer = server.getAppHistoricalServer( appName );
					int dbErrorCode = histServer.getDbExceptionCode( dbx );
					
					if( dbErrorCode < 0 )
						throw dbx;

					/* DB error, check and try to reconnect. Will throw Exception if retry fails */
					histServer.checkAndRecoverDb( dbErrorCode );
					
					// The retry looks up the historical server again rather than reusing
					// histServer.
					ds = server.getAppHistoricalServer( appName ).readTable( tableName, numRowsRequested );
				}
			}
			catch( Exception ex )
			{
				// Any exception from reading, including a failed recovery, ends as this message
				// with no rethrow.
				writeFailureResponse( "Unable to read table values for " + tableName + ": " + ex.getMessage() );				
				return;
			}
							
			// write back table data to client
			if( ds != null )
			{
				writeSuccessResponse();
				
				// write the tags
				writeInt( ds.tags.length );
				for( String tag : ds.tags )
					writeString( tag );
				
				// write the rows
				writeInt( ds.rows.length );
				// row.values is written with no count prefix. The client can only split rows
				// correctly if every row has exactly ds.tags.length values.
				for( HistoricalTableRow row : ds.rows )
				{
					// write the timestamp
					writeLong( row.timestamp );
					
					// write the values
					for( double val : row.values )
						writeDouble( val );
				}
			}
			else
			{
				writeFailureResponse( "Unable to read table values for " + tableName );
			}
		}
		catch( Exception ex )
		{
			writeFailure( ex );
			throw ex;
		}
	}
}
