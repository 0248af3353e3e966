/*
 * Fetches the ordered tag names of a historical table. The app name is converted, and the table
 * name is rejected if the conversion would change it. A successful reply is a tag count followed
 * by that many strings, which are returned in server order.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class GetHistoricalTableTagsCall extends GriffinDBDataStream {

    public GetHistoricalTableTagsCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public String[] getTags(String appName, String tableName) throws DBCallException {
        try {
            appName = ToAlphaNumericAndUnderscore(appName);
            if (!ToAlphaNumericAndUnderscore(tableName).equals(tableName)) {
                throw new DBCallException("Table Name can only have alphabets, numbers and underscore.");
            }

            writeStartOfMessage();
            writeByte(DataInterfaceConstants.HIST_GET_TABLE_TAG_INFO);
            writeString(appName);
            writeString(tableName);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // Only RESPONSE_FAILURE aborts. Any other status byte counts as success, and the tag
            // list is read.
            if (result == DataInterfaceConstants.RESPONSE_FAILURE) {
                throw new DBCallException(this.readString());
            }

            // A zero count yields an empty array, not null.
            int numTags = this.readInt();
            String[] tags = new String[numTags];
            for (int i = 0; i < numTags; i++) {
                tags[i] = this.readString();
            }
            return tags;

        } catch (DBCallException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
        }
    }
}
