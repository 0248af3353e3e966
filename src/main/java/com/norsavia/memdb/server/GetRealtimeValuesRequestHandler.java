/*
 * Reads the current values of named tags in a tag group. The constructor reads the group name and
 * a count-prefixed list of tag names. process checks them, fetches the values from the server and
 * writes one record per returned value. Exceptions escaping process are reported with writeFailure
 * and rethrown.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class GetRealtimeValuesRequestHandler extends RequestHandler {

    private String groupName = null;
    private String[] tags = null;
    private final MemDBServer server;

    public GetRealtimeValuesRequestHandler(final MemDBServer server, final DataInputStream inStream, final DataOutputStream outStream) throws IOException {
        super(inStream, outStream);
        this.server = server;

        groupName = readString().trim();

        final int numTags = readInt();
        // A negative count is rejected here, before any tag names are read from the stream.
        if (numTags < 0) {
            throw new IOException("Invalid tag count: " + numTags);
        }
        final List<String> tagList = new ArrayList<String>();
        //reads tag names
        for (int i = 0; i < numTags; i++) {
            tagList.add(readString().trim());
        }
        tags = tagList.toArray(new String[tagList.size()]);
    }

    @Override
    public void process() throws Exception {
        try {
            if (groupName == null || groupName.equals("")) {
                writeFailureResponse("Invalid Group Name: " + groupName);
                return;
            }

            if (tags == null || tags.length < 1) {
                writeFailureResponse("No Tags provided to read from group " + groupName);
                return;
            }

            Data[] result = null;

            try {
                result = this.server.readRealtimeValues(groupName, tags);
            } catch (Exception ex) {
                // result stays null, so only this failure response goes out.
                writeFailureResponse(ex.getMessage() + " Tag Group: " + groupName);
            }

            if (result != null) {
                this.writeSuccessResponse();
                //Writes the results back

                for (Data res : result) {
                    // Records are written back to back with no leading count: time, value type,
                    // status, then the value.
                    final byte valType = res.getValueType();
                    writeLong(res.getTime());
                    writeByte(valType);
                    // Only the low 8 bits of the status are sent; for example, a status of 0x1C3
                    // goes out as 0xC3.
                    writeByte((byte) (res.getStatus() & 0x000000FF));

                    // Type 0 is sent as a raw double, and any other type goes through
                    // writeDataValue with its type code.
                    if (valType == 0) {
                        writeDouble(res.getDoubleValue());
                    } else {
                        writeDataValue(valType, res.getValue());
                    }

                }
            }
        } catch (Exception ex) {
            writeFailure(ex);
            throw ex;
        }
    }
}
