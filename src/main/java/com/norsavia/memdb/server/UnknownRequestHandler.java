/*
 * Answers a request of an unrecognised type with a failure response, and reads nothing further
 * from the stream.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class UnknownRequestHandler extends RequestHandler
{
	public UnknownRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream )
	{
		super( inStream, outStream );
	}

	@Override
	public void process() throws IOException
	{
		writeFailureResponse( "Unknown request" );
	}
}
