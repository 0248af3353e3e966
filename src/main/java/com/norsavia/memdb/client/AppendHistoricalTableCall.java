/*
 * Sends one timestamped row of doubles to a historical table and waits for the server's reply. The
 * request holds the start marker, HIST_APPEND_TABLE, app and table names, the timestamp, a value
 * count with the values, then maxNumRows and oldestTimestamp. The reply is a marker, a status byte
 * and, on failure, an error string.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class AppendHistoricalTableCall extends GriffinDBDataStream {

    public AppendHistoricalTableCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public void appendValues(String appName, String tableName, long timestamp, double[] values, long maxNumRows, long oldestTimestamp) throws DBCallException {
        try {
            appName = ToAlphaNumericAndUnderscore(appName);

            writeStartOfMessage();
            writeByte(DataInterfaceConstants.HIST_APPEND_TABLE);
            writeString(appName);
            writeString(tableName);
            writeLong(timestamp);
            writeInt(values.length);
            for (double value : values) {
                writeDouble(value);
            }
            writeLong(maxNumRows);
            writeLong(oldestTimestamp);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // Only RESPONSE_FAILURE is an error here, so any other status byte returns normally.
            if (result == DataInterfaceConstants.RESPONSE_FAILURE) {
                throw new DBCallException(this.readString());
            }

        } catch (DBCallException ex) {
            // DBCallExceptions pass through unwrapped so the server's text stays unprefixed. Other
            // exceptions, such as I/O errors or a null values array, are wrapped.
            throw ex;
        } catch (Exception ex) {
            throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
        }
    }
}
