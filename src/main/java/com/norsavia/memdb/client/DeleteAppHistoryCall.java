/*
 * Sends HIST_DELETE_APP with the ToAlphaNumericAndUnderscore form of the application name and
 * waits for RESPONSE_SUCCESS. Unlike the table calls, nothing is rejected locally.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class DeleteAppHistoryCall extends GriffinDBDataStream {

    public DeleteAppHistoryCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public void deleteApplication(String appName) throws DBCallException {
        try {
            appName = ToAlphaNumericAndUnderscore(appName);

            writeStartOfMessage();
            writeByte(DataInterfaceConstants.HIST_DELETE_APP);
            writeString(appName);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // Any non-success status is followed by the server's error message, which is raised as
            // the exception text.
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
