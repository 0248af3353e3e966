/*
 * Reads one group name, refuses an empty one, and otherwise asks the server to delete that tag
 * group and replies success. Any exception is written to the client and rethrown. In
 * ClientHandler, an SQLException makes processRequest return false and any other exception leaves
 * run's loop, so either way the connection ends after the failure reply.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class DeleteTagGroupRequestHandler extends RequestHandler
{
	private final MemDBServer server;
	String groupName;
	
	public DeleteTagGroupRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;
		
		groupName = readString().trim();
	}
	
	@Override
	public void process() throws Exception
	{
		try
		{
			/* carry out checks of the method params */
			if( groupName == null || groupName.equals("") )
			{
				writeFailureResponse( "No Group Name provided for delete group" );
				return;
			}
			
			/* call the server to carry out requested function */
			server.deleteTagGroup( groupName );
			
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
