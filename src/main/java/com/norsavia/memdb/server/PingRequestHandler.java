/*
 * Answers a ping with the success marker followed by the VERSION string; no arguments are read and
 * the given server is not kept.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class PingRequestHandler extends RequestHandler
{
	public PingRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream )
	{
		super( inStream, outStream );
	}

	@Override
	public void process() throws IOException
	{
		writeSuccessResponse();
		writeString( MemDBServer.VERSION );
	}
}
