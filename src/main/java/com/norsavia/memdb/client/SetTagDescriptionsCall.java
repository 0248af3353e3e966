/*
 * Sends a single request that sets descriptions for some of a group's tags, then reads the
 * server's reply. The tag names and descriptions travel as pairs. Any result other than success,
 * and any stream failure, ends in a DBCallException.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Call used to set descriptions for one or more tags.
 * 
 */
class SetTagDescriptionsCall extends GriffinDBDataStream {
	
	public SetTagDescriptionsCall(DataInputStream inStream, DataOutputStream outStream) {
		super(inStream, outStream);
	}
	
	public void setDescriptions(String groupName, String[] tagNames, String[] descriptions) throws DBCallException {
		try {
			// This is checked before anything is written, so a length mismatch leaves the stream
			// untouched.
			if (tagNames.length != descriptions.length) {
				throw new DBCallException("Tag names and descriptions differ in length.");
			}
			
			writeStartOfMessage();
			writeByte(DataInterfaceConstants.SET_TAG_DESCRIPTIONS_REQUEST);
			writeString(groupName);
			writeInt(tagNames.length);
			for (int i=0; i<tagNames.length; i++) {
				writeString(tagNames[i]);
				// Each description is trimmed before it is sent; a null description is passed on
				// as null.
				writeUtf8String(descriptions[i] == null ? null : descriptions[i].trim());
			}

			if (!readStartOfMessage()) {
				throw new DBCallException("Corrupt DB Response Header");
			}
			byte result = readByte();
			// Any result other than success counts as an error here.
			if (result!=DataInterfaceConstants.RESPONSE_SUCCESS) {
				throw new DBCallException(readString());
			}
		}
		catch (DBCallException ex) {
			// This is rethrown unchanged so that the server's message or the length error is not
			// wrapped in a second "DB Call failed:" message.
			throw ex;
		}
		catch (Exception ex) {
			throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
		}
	}
}
