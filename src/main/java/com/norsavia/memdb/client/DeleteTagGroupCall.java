/*
 * Requests removal of a tag group by name and waits for a RESPONSE_SUCCESS reply. The group name
 * is sent exactly as given, with no local check or conversion.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;

class DeleteTagGroupCall extends GriffinDBDataStream {

    public DeleteTagGroupCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public void deleteGroup(String groupName) throws DBCallException {
        try {
            writeStartOfMessage();
            writeByte(DataInterfaceConstants.DELETE_TAG_GROUP_REQUEST);
            writeString(groupName);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            // On any other status, the next string on the stream is the server's error text, which
            // becomes the exception message.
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
