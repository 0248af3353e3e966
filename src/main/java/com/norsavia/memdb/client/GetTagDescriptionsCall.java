/*
 * Fetches the tag descriptions of a group as a map keyed by trimmed upper-case tag name. After a
 * success status, the reply is a count and then that many name and description pairs. Each
 * description is read with readUtf8String rather than readString.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;

class GetTagDescriptionsCall extends GriffinDBDataStream {

    public GetTagDescriptionsCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public HashMap<String, String> getDescriptions(String groupName) throws DBCallException {
        try {
            writeStartOfMessage();
            writeByte(DataInterfaceConstants.GET_TAG_DESCRIPTIONS_REQUEST);
            writeString(groupName);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            if (result != DataInterfaceConstants.RESPONSE_SUCCESS) {
                throw new DBCallException(this.readString());
            }

            int count = this.readInt();

            HashMap<String, String> retval = new HashMap<>();

            for (int i = 0; i < count; i++) {
                String tagName = this.readString();
                String description = this.readUtf8String();
                // Pairs with a null name or description are still consumed from the stream but
                // skipped. A later pair whose key matches after trim and upper-case overwrites the
                // earlier one, so "pump1" and "PUMP1 " both land under "PUMP1".
                if (tagName != null && description != null) {
                    retval.put(tagName.trim().toUpperCase(), description);
                }
            }

            return retval;

        } catch (DBCallException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
        }
    }
}
