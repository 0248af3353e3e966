/*
 * Sets descriptions for tags of one group. The group name, the count and every name and
 * description pair are read in the constructor before any reply is written. process then applies
 * them in one call and reports success, or a failure with the message.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class SetTagDescriptionsRequestHandler extends RequestHandler
{
	private final MemDBServer server;
	private final String groupName;
	private final String[] tags;
	private final String[] descriptions;

	public SetTagDescriptionsRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream ) throws IOException
	{
		super( inStream, outStream );
		this.server = server;

		groupName = readString().trim();
		int numTags = readInt();
		// A negative count is rejected before the arrays are sized, since a negative array size
		// would throw NegativeArraySizeException.
		if( numTags < 0 )
			throw new IOException( "Invalid number of tags: " + numTags );

		tags = new String[numTags];
		descriptions = new String[numTags];
		for( int i = 0; i < numTags; i++ )
		{
			// Tag names are trimmed, while descriptions are read as UTF-8 text and kept exactly as
			// sent.
			tags[i] = readString().trim();
			descriptions[i] = readUtf8String();
		}
	}

	@Override
	public void process() throws Exception
	{
		try
		{
			server.setTagDescriptions( groupName, tags, descriptions );
			writeSuccessResponse();
		}
		catch( Exception ex )
		{
			// The failure reply goes to the client first, and the exception is rethrown so the
			// caller also sees it.
			writeFailure( ex );
			throw ex;
		}
	}
}
