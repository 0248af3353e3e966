package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Used to ping the server to see if an active connection
 * is still alive.
 * 
 */
class PingServerCall extends GriffinDBDataStream {

	public PingServerCall(DataInputStream inStream, DataOutputStream outStream) {
		super(inStream, outStream);
	}
	
	public String dbServerVersion = "UNKNOWN";
	
	/**
	 * Returns 'true' if the server successfully responded
	 * to the ping. If the connection is dead this will
	 * return false.
	 * 
	 * If this returns true the 'dbServerVersion' field gets
	 * populated with the server's version.
	 */
	public boolean ping() {
		try {
			writeStartOfMessage();
			writeByte(DataInterfaceConstants.PING_SERVER_REQUEST);
			
			if (!readStartOfMessage()) {
				throw new DBCallException("Corrupt DB Response Header");
			}
			byte result = readByte();

			if (result==DataInterfaceConstants.RESPONSE_FAILURE) {
				return false;
			}
			else {
				// Only a successful ping overwrites dbServerVersion.
				dbServerVersion = readString();
				return true;
			}
		}
		catch (Exception ex) {
			return false;
		}
	}
}
