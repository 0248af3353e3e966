/*
 * Requests deletion of one historical table of an application and succeeds only on a
 * RESPONSE_SUCCESS reply. The app name is converted with ToAlphaNumericAndUnderscore, but a table
 * name the conversion would change is rejected before anything is sent.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class DeleteHistoricalTableCall extends GriffinDBDataStream {

    public DeleteHistoricalTableCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public void deleteTable(String appName, String tableName) throws DBCallException {
        try {
            appName = ToAlphaNumericAndUnderscore(appName);
            if (!ToAlphaNumericAndUnderscore(tableName).equals(tableName)) {
                throw new DBCallException("Table Name can only have alphabets, numbers and underscore.");
            }

            writeStartOfMessage();
            writeByte(DataInterfaceConstants.HIST_DELETE_TABLE);
            writeString(appName);
            writeString(tableName);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // The error string is read only on failure, so a success reply carries nothing after
            // its status byte.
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
