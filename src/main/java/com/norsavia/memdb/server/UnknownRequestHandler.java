package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class UnknownRequestHandler extends RequestHandler
{
	private final byte requestCode;

	public UnknownRequestHandler( MemDBServer server, DataInputStream inStream, DataOutputStream outStream, byte requestCode )
	{
		super( inStream, outStream );
		this.requestCode = requestCode;
	}

	@Override
	public void process() throws IOException
	{
		writeFailureResponse( "Unknown request " + requestCode );
	}
}
