/*
 * Fetches the rows of a historical table between a start time and an end time and decodes them
 * into a HistoricalTableDataSet. The reply layout matches the row-count variant: the column tags,
 * a row count, then for each row a timestamp followed by one double per tag, in tag order.
 */
package com.norsavia.memdb.client;

import com.norsavia.memdb.server.HistoricalTableDataSet;
import com.norsavia.memdb.server.HistoricalTableRow;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class GetHistoricalTableValuesByTimeCall extends GriffinDBDataStream {

    public GetHistoricalTableValuesByTimeCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public HistoricalTableDataSet getTableValues(String appName, String tableName, long startTime, long endTime) throws DBCallException {
        try {
            appName = ToAlphaNumericAndUnderscore(appName);
            if (!ToAlphaNumericAndUnderscore(tableName).equals(tableName)) {
                throw new DBCallException("Table Name can only have alphabets, numbers and underscore.");
            }

            writeStartOfMessage();
            writeByte(DataInterfaceConstants.HIST_GET_TABLE_VALUES_BY_TIME);
            writeString(appName);
            writeString(tableName);
            // Both bounds are written as given. The client does not check their order, so the
            // server decides what a reversed range returns.
            writeLong(startTime);
            writeLong(endTime);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // Only RESPONSE_FAILURE aborts; other status bytes go on to read the data set.
            if (result == DataInterfaceConstants.RESPONSE_FAILURE) {
                throw new DBCallException(this.readString());
            }

            HistoricalTableDataSet retval = new HistoricalTableDataSet();
            int numTags = this.readInt();
            retval.tags = new String[numTags];
            for (int i = 0; i < numTags; i++) {
                retval.tags[i] = this.readString();
            }

            int numRows = this.readInt();
            retval.rows = new HistoricalTableRow[numRows];

            for (int i = 0; i < numRows; i++) {
                retval.rows[i] = new HistoricalTableRow();
                retval.rows[i].timestamp = this.readLong();
                // Each row reads one double per tag, so for example 2 tags and 3 rows consume 3
                // timestamps and 6 doubles.
                retval.rows[i].values = new double[numTags];
                for (int j = 0; j < numTags; j++) {
                    retval.rows[i].values[j] = this.readDouble();
                }
            }

            return retval;

        } catch (Exception ex) {
            // This catch also covers DBCallException, so a server error or the corrupt-header
            // message gains the "DB Call failed: " prefix once more.
            throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
        }
    }
}
