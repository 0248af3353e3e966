/*
 * Reads a group name and a count-prefixed list of tag names, then asks the server to delete those
 * tags from the group. A negative count fails in the constructor with IOException, before any
 * reply is written. A count of zero is accepted there and refused in process. Other failures are
 * written to the client and rethrown.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class DeleteTagsRequestHandler extends RequestHandler
{
	private final MemDBServer server;
	String groupName;
	String[] tagNames;
	
	public DeleteTagsRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;
		
		groupName = readString().trim();
		int numTags = readInt();
		if( numTags < 0 )
			throw new IOException( "Invalid number of tags: " + numTags );
		
		List<String> tagList = new ArrayList<String>();
		for( int i = 0; i < numTags; i++ )
		{
			// Names are trimmed but not upper-cased, so deleteTags receives them in the case the
			// client sent.
			String tagName = readString().trim();
			tagList.add( tagName );
		}
		tagNames = tagList.toArray( new String[tagList.size()] );
	}
	
	@Override
	public void process() throws Exception
	{
		try
		{
			// The payload has already been fully read, so returning early here leaves the stream
			// aligned for the next request.
			if( groupName == null || groupName.equals( "" ) )
			{
				writeFailureResponse( "No Group Name provided." );
				return;
			}
			
			if( tagNames == null || tagNames.length < 1 )
			{
				writeFailureResponse( "No Tags provided for group for " + groupName );
				return;
			}
			
			/* call the server to carry out requested function */
			server.deleteTags( groupName, tagNames );
			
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
