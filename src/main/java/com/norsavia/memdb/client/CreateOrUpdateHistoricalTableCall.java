/*
 * Checks a historical table's tag list locally for duplicates, then sends the app name, table name
 * and tags so the server can create or update the table. Tags go out in their given order and
 * spelling, because trimming and lower-casing are used only for the duplicate check.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashSet;

class CreateOrUpdateHistoricalTableCall extends GriffinDBDataStream {

    public CreateOrUpdateHistoricalTableCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public void createTable(String appName, String tableName, String[] tags) throws DBCallException {
        try {
            appName = ToAlphaNumericAndUnderscore(appName);

            // Tags are compared after trim and lower-case, so "Flow" and " flow" count as
            // duplicates. A duplicate rejects the whole call before any bytes are sent.
            HashSet<String> tagsMap = new HashSet<>();
            for (String tag : tags) {
                if (tagsMap.contains(tag.trim().toLowerCase())) {
                    throw new DBCallException("Duplicate tag names " + tag);
                } else {
                    tagsMap.add(tag.trim().toLowerCase());
                }
            }

            writeStartOfMessage();
            writeByte(DataInterfaceConstants.HIST_CREATE_UPDATE_TABLE);
            writeString(appName);
            writeString(tableName);
            writeInt(tags.length);
            for (String t : tags) {
                writeString(t);
            }

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // A non-success status is followed by an error string from the server.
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
