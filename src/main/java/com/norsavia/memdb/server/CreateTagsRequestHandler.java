/*
 * Reads a group name and a count-prefixed list of tag definitions, then hands them to the server's
 * addOrUpdateGroup and replies success. Any exception is written to the client and rethrown. Each
 * tag arrives on the wire as name, type byte, valid period, in that order, and reading them in
 * another order would desynchronise the stream.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.TagInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class CreateTagsRequestHandler extends RequestHandler
{
	private final MemDBServer server;
	private String groupName = null;
	private TagInfo[] tags = null;
	
	public CreateTagsRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;
		
		// The group name is read before the count. An empty name is refused only in process, after
		// the whole payload has been read, which keeps the stream aligned.
		groupName = readString().trim();
		int numTags = readInt();
		if( numTags < 0 )
			throw new IOException( "Invalid number of tags: " + numTags );
		
		List<TagInfo> tagList = new ArrayList<TagInfo>();
		for( int i = 0; i < numTags; i++ )
		{
			String tagName = readString().trim();
			byte tagType = readByte();
			int validPeriod = readInt();
			// Every TagInfo is tagged with this request's group name, so one request covers
			// exactly one group.
			tagList.add( new TagInfo( groupName, tagName, tagType, validPeriod ) );
		}
		// tags.length always equals numTags.
		tags = tagList.toArray( new TagInfo[tagList.size()] );
	}
	
	@Override
	public void process() throws Exception
	{
		try
		{
			if( groupName == null || groupName.equals( "" ) )
			{
				writeFailureResponse( "No Group Name provided" );
				return;
			}
			
			// A count of zero passes the constructor's negative check and is refused here.
			if( tags == null || tags.length < 1 )
			{
				writeFailureResponse( "No Tags provided for group " + groupName );
				return;
			}
	
			server.addOrUpdateGroup( groupName, tags );
			writeSuccessResponse();
		}
		catch( Exception ex )
		{
			writeFailure( ex );
			throw ex;
		}
	}
}
