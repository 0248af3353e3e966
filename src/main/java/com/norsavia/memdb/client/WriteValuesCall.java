package com.norsavia.memdb.client;

import com.norsavia.common.Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Class used for issuing writes to one or more tags in the database.
 * 
 */
class WriteValuesCall extends GriffinDBDataStream {
	
	public WriteValuesCall(DataInputStream inStream, DataOutputStream outStream) {
		super(inStream, outStream);
	}
	
	public void writeValues(String groupName, String[] tags, Data[] values) throws DBCallException {
		try {
			writeStartOfMessage();
			// For each tag the order is: name, time, type, status, value. The
			// server reads the fields in this order.
			writeByte(DataInterfaceConstants.WRITE_VALUES_REQUEST);
			writeString(groupName);
			writeInt(tags.length);
			for (int i=0; i<tags.length; i++) {
				// Every tags[i] needs a matching values[i]. values must be at least as long as
				// tags.
				byte valType = values[i].getValueType();
				writeString(tags[i]);
				writeLong(values[i].getTime());
				writeByte(valType);
				// Only the low 8 bits of the status are sent. For example, 0x1FF goes out as 0xFF.
				writeByte((byte) (values[i].getStatus() & 0xff));
				
				// Type 0 is sent as a raw double. All other types go through writeDataValue.
				if (valType == 0) {
					writeDouble( values[i].getDoubleValue() );
				}
				else {
					writeDataValue(valType, values[i].getValue());
				}
			}

			if (!readStartOfMessage()) {
				throw new DBCallException("Corrupt DB Response Header");
			}
			byte result = readByte();
			// Only RESPONSE_FAILURE is treated as an error carrying a message.
			if (result==DataInterfaceConstants.RESPONSE_FAILURE) {
				throw new DBCallException(readString());
			}
		}
		catch (DBCallException ex) {
			throw ex;
		}
		catch (Exception ex) {
			throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
		}
	}
}
