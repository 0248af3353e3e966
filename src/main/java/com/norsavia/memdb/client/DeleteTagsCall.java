/*
 * Requests removal of named tags from one tag group. The group name, a tag count and each tag name
 * are written in that order, and the names are sent unchanged. The server answers with a status
 * byte and, on failure, an error string.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class DeleteTagsCall extends GriffinDBDataStream {

    public DeleteTagsCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public void deleteTags(String groupName, String[] tagNames) throws DBCallException {
        try {
            writeStartOfMessage();
            writeByte(DataInterfaceConstants.DELETE_TAGS_REQUEST);
            writeString(groupName);
            // The server is told to expect this many names, so the count must match what the loop
            // below writes.
            writeInt(tagNames.length);

            for (int i = 0; i < tagNames.length; i++) {
                writeString(tagNames[i]);
            }

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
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
