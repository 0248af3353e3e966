package com.norsavia.memdb.server;

import com.norsavia.common.TagInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;

class GetTagsRequestHandler extends RequestHandler {

    private String groupName = null;
    private final MemDBServer server;

    public GetTagsRequestHandler(final MemDBServer server,
            final DataInputStream inStream, final DataOutputStream outStream)
            throws IOException {
        super(inStream, outStream);
        this.server = server;
        groupName = readString();
    }

    @Override
    public void process() throws IOException, SQLException {
        try {
            final TagInfo[] tags = this.server.getTags(groupName);

            // An empty result is treated as an unknown group, so a group with no tags gets a
            // failure rather than an empty list.
            if (tags.length == 0) {
                writeFailureResponse("Invalid tag group " + groupName);
            } else {
                //Otherwise, writes back the success code
                writeSuccessResponse();

                //Writes the number of tags to the stream

                outputStream.writeInt(tags.length);

                for (int i = 0; i < tags.length; i++) {
                    
                    //Writes the tag name, type and sample valid period in seconds to the output stream
                    writeString(tags[i].getTagName());
                    // Each entry is the name, a one-byte type, then the sample valid period in
                    // seconds as an int.
                    writeByte(tags[i].getType());
                    writeInt(tags[i].getSampleValidPeriodInSeconds());
                }
            }
        } catch (IOException | SQLException ex) {
            // Only IOException and SQLException reach here. Other runtime exceptions leave without
            // a failure response.
            writeFailure(ex);
            throw ex;
        }
    }
}
