/*
 * Serves a request for one application's historical table over a time range. The constructor reads
 * the app name, table name, start time and end time from the input stream. process checks the
 * names, reads the table through the app's historical server and streams the rows back. A failed
 * read gets one database recovery and retry when the error code allows it. Any exception escaping
 * the handler is reported with writeFailure and then rethrown.
 */
package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GetHistoricalTableValuesByTimeRequestHandler extends RequestHandler {

    private String appName = null;
    private String tableName = null;
    private final long startTime;
    private final long endTime;
    private final MemDBServer server;

    public GetHistoricalTableValuesByTimeRequestHandler(final MemDBServer server, final DataInputStream inStream, final DataOutputStream outStream) throws IOException {
        super(inStream, outStream);
        this.server = server;

        // Names are trimmed so that a whitespace-only name fails the empty check in process.
        this.appName = readString().trim();
        this.tableName = readString().trim();
        this.startTime = readLong();
        this.endTime = readLong();

    }

    @Override
    public void process() throws Exception {
        try {
            HistoricalTableDataSet ds = null;

            if (appName == null || appName.equals("")) {
                writeFailureResponse("Invalid App Name");
                return;
            }

            if (tableName == null || tableName.equals("")) {
                writeFailureResponse("Invalid Table Name");
                return;
            }

            try {
                try {
                    ds = this.server.getAppHistoricalServer(appName).
                            readTable(tableName, startTime, endTime);
                } catch (Exception dbx) {
                    //Recover the DB if the error is recoverable, then retry the read once
                    HistoricalTableServer histServer = this.server.getAppHistoricalServer(appName);
                    // A negative code marks an error that recovery can't handle, so the original
                    // exception is rethrown to the outer catch. Otherwise the database is
                    // recovered and the read is tried once more, and a second failure also lands
                    // in the outer catch.
                    final int dbErrorCode = histServer.getDbExceptionCode(dbx);
                    if (dbErrorCode < 0) {
                        throw dbx;
                    }
                    histServer.checkAndRecoverDb(dbErrorCode);
                    ds = this.server.getAppHistoricalServer(appName).
                            readTable(tableName, startTime, endTime);
                }
            } catch (Exception ex) {
                writeFailureResponse("Unable to read table values for " + tableName + ": " + ex.getMessage());
                return;
            }

            if (ds != null) {
                writeSuccessResponse();
                writeInt(ds.tags.length);

                for (String tag : ds.tags) {
                    writeString(tag);
                }

                writeInt(ds.rows.length);

                // Each row is written as its timestamp followed by its values, with no per-row
                // count.
                for (HistoricalTableRow row : ds.rows) {
                    writeLong(row.timestamp);
                    for (double val : row.values) {
                        writeDouble(val);
                    }
                }
            } else {
                writeFailureResponse("Unable to read table values for " + tableName);
            }
        } catch (Exception ex) {
            writeFailure(ex);
            throw ex;
        }

    }
}
