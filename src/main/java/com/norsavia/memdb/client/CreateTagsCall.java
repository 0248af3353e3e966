/*
 * Registers tag definitions under a tag group on the server. The group name must already equal its
 * ToAlphaNumericAndUnderscore form. Tags are then de-duplicated by trimmed lower-case name, and
 * each remaining tag is sent as its name, a type byte and its sample valid period in seconds.
 */
package com.norsavia.memdb.client;

import com.norsavia.common.TagInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;

class CreateTagsCall extends GriffinDBDataStream {

    public CreateTagsCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public void createTags(String groupName, TagInfo[] tags, boolean allowDuplicate) throws DBCallException {
        try {
            if (!ToAlphaNumericAndUnderscore(groupName).equals(groupName)) {
                throw new DBCallException("Tag Group Name can only have alphabets, numbers and underscore.");
            }

            // Keys are trimmed lower-case names. With allowDuplicate true, the first tag under a
            // key wins and later ones are dropped silently; with it false, a repeat aborts the
            // call. For example, "Temp" followed by "temp " sends only "Temp".
            HashMap<String, TagInfo> tagsMap = new HashMap<>();
            for (TagInfo tag : tags) {
                if (tagsMap.containsKey(tag.getTagName().trim().toLowerCase())) {
                    if (!allowDuplicate) {
                        throw new DBCallException("Duplicate tag names " + tag.getTagName());
                    }
                } else {
                    tagsMap.put(tag.getTagName().trim().toLowerCase(), tag);
                }
            }

            // The count written below is the de-duplicated size, not tags.length. HashMap values
            // come out in no defined order, so tags may reach the server in a different order than
            // given.
            TagInfo[] createTags = tagsMap.values().toArray(new TagInfo[tagsMap.size()]);

            writeStartOfMessage();
            writeByte(DataInterfaceConstants.CREATE_TAGS_REQUEST);
            writeString(groupName);
            writeInt(createTags.length);
            for (TagInfo createTag : createTags) {
                writeString(createTag.getTagName());
                writeByte(createTag.getType());
                writeInt(createTag.getSampleValidPeriodInSeconds());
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
