/*
 * Lists the tag group names the server reports. The request is just the marker and
 * GET_TAG_GROUPS_REQUEST. The reply is a status byte, then a count and that many group names.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class GetTagGroupsCall extends GriffinDBDataStream {

    public GetTagGroupsCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public String[] getGroupNames() throws DBCallException {
        try {
            writeStartOfMessage();
            writeByte(DataInterfaceConstants.GET_TAG_GROUPS_REQUEST);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // Only RESPONSE_FAILURE counts as an error, so any other status goes on to read the
            // count.
            if (result == DataInterfaceConstants.RESPONSE_FAILURE) {
                throw new DBCallException(this.readString());
            }

            // numTags holds the group count, and zero returns an empty array.
            int numTags = this.readInt();
            String[] groupNames = new String[numTags];
            for (int i = 0; i < numTags; i++) {
                groupNames[i] = this.readString();
            }
            return groupNames;

        } catch (DBCallException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
        }
    }
}
