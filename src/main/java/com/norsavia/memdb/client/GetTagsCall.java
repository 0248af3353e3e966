/*
 * Sends a get-tags request for one group over the connection's shared streams and turns the reply
 * into TagInfo objects, each tagged with the requested group name. The request is the
 * start-of-message marker, the request code and the group name. The reply is a marker and a result
 * byte, followed either by an error message or by a count and then a name, a type byte and a valid
 * period for each tag.
 */
package com.norsavia.memdb.client;

import com.norsavia.common.TagInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

class GetTagsCall extends GriffinDBDataStream {
    public GetTagsCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public TagInfo[] getTags(String groupName) throws DBCallException {
        try {
            writeStartOfMessage();
            writeByte(DataInterfaceConstants.GET_TAGS_REQUEST);
            writeString(groupName);

            // readStartOfMessage skips any bytes before the marker, so false here means the stream
            // ended before a reply began.
            if (!readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }
            byte result = readByte();
            // A failure result is followed by the error message
            if (result == DataInterfaceConstants.RESPONSE_FAILURE) {
                throw new DBCallException(readString());
            }
            int numTags = readInt();
            if (numTags < 0) {
                throw new DBCallException("Corrupt DB Response: invalid tag count " + numTags);
            }
            // Capacity is capped at 1024 so a corrupt but positive count does not allocate a huge
            // list up front; the list grows only as tags actually arrive.
            ArrayList<TagInfo> tags = new ArrayList<>(Math.min(numTags, 1024));
            for (int i = 0; i < numTags; i++) {
                String tagName = readString();
                byte tagType = readByte();
                int validPeriod = readInt();
                tags.add(new TagInfo(groupName, tagName, tagType, validPeriod));
            }
            return tags.toArray(new TagInfo[0]);
        }
        catch (DBCallException ex)
        {
            // Errors raised above pass through unchanged. Only other failures, such as an
            // IOException from a closed socket or a truncated reply, are wrapped with their
            // message and cause.
            throw ex;
        }
        catch (Exception ex) {
            throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
        }
    }
}
