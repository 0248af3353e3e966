/*
 * Base for the server's request handlers. A subclass reads its arguments from the shared streams,
 * the shown subclass doing so in its constructor, then process() performs the work and writes the
 * reply through GriffinDBDataStream's helpers.
 */
package com.norsavia.memdb.server;

import com.norsavia.memdb.client.GriffinDBDataStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One request read from a client; process() writes the answer after the start-of-message marker.
 */
abstract class RequestHandler extends GriffinDBDataStream
{
	public RequestHandler( DataInputStream inStream, DataOutputStream outStream )
	{
		super( inStream, outStream );
	}

	/**
	 * Implementations may throw after they have written a failure reply, as
	 * SetTagDescriptionsRequestHandler does.
	 */
	public abstract void process() throws Exception;

	/* sends the failure byte with the exception's message */
	protected void writeFailure( Exception ex ) throws IOException
	{
		writeFailureResponse( ex.getMessage() );
	}
}
