/*
 * Asks the server to clear one historical table of an application and returns normally only on a
 * RESPONSE_SUCCESS reply. appName is replaced by its ToAlphaNumericAndUnderscore form, but
 * tableName must already equal that form, or the call fails before anything is written.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class ClearHistoricalTableCall extends GriffinDBDataStream {

    public ClearHistoricalTableCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public void clearTable(String appName, String tableName) throws DBCallException {
        try {
            appName = ToAlphaNumericAndUnderscore(appName);
            if (!ToAlphaNumericAndUnderscore(tableName).equals(tableName)) {
                throw new DBCallException("Table Name can only have alphabets, numbers and underscore.");
            }

            writeStartOfMessage();
            writeByte(DataInterfaceConstants.HIST_CLEAR_TABLE);
            writeString(appName);
            writeString(tableName);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // Any status other than RESPONSE_SUCCESS is followed by the server's error string,
            // which becomes the exception message.
            if (result != DataInterfaceConstants.RESPONSE_SUCCESS) {
                throw new DBCallException(this.readString());
            }

        } catch (DBCallException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
        }
    }
}
