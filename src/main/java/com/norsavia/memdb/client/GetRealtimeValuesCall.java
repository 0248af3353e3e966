/*
 * Reads the current value of each requested tag in a group. The reply holds one entry per
 * requested tag, in request order: a timestamp, a value-type byte, a status byte, then the value,
 * whose encoding depends on the type.
 */
package com.norsavia.memdb.client;

import com.norsavia.common.Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GetRealtimeValuesCall extends GriffinDBDataStream {

    public GetRealtimeValuesCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public Data[] getRealtimeValues(String groupName, String[] tags) throws DBCallException {
        try {
            writeStartOfMessage();
            writeByte(DataInterfaceConstants.GET_REALTIME_VALUES_REQUEST);
            writeString(groupName);
            writeInt(tags.length);

            for (String tag : tags) {
                writeString(tag);
            }

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            if (result == DataInterfaceConstants.RESPONSE_FAILURE) {
                throw new DBCallException(this.readString());
            }

            // The result is sized from the request, not from a count in the reply, so data[i]
            // belongs to tags[i].
            Data[] data = new Data[tags.length];
            for (int i = 0; i < data.length; i++) {
                long time = this.readLong();
                byte valType = this.readByte();
                byte stat = this.readByte();
                // value type 0 is a plain double
                if (valType == 0) {
                    double val = this.readDouble();
                    data[i] = new Data(time, val, stat);
                } else {
                    // Other types are decoded by readDataValue using the type byte, and the type
                    // is kept in the Data object with the value.
                    Object val = this.readDataValue(valType);
                    data[i] = new Data(time, valType, val, stat);
                }
            }
            return data;
        } catch (DBCallException | IOException ex) {
            throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
        }
    }
}
