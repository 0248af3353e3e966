/*
 * Lists the tags of a group that have a description. All tags are fetched and those with a null or
 * empty description are dropped. Then the success code, the remaining count and each name and
 * description pair are written.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.TagInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class GetTagDescriptionsRequestHandler extends RequestHandler {

	private final String groupName;
	private final MemDBServer server;

	public GetTagDescriptionsRequestHandler(final MemDBServer server,
			final DataInputStream inStream,
			final DataOutputStream outStream) throws IOException {
		super(inStream, outStream);
		this.server = server;
		String group = readString();
		// A null group name is replaced with an empty string before the lookup.
		groupName = group == null ? "" : group;
	}

	@Override
	public void process() throws Exception {
		try {
			ArrayList<TagInfo> describedTags = new ArrayList<TagInfo>();

			// Get ALL tags to filter out no description ones
			TagInfo[] allTags = this.server.getTags(groupName);

			for (TagInfo tag : allTags) {
				if (tag.getDescription() != null && !tag.getDescription().isEmpty()) {
					describedTags.add(tag);
				}
			}

			// Write success response
			writeSuccessResponse();

			// Write the number of tags
			writeInt(describedTags.size());

			// Write each tag name and its description
			for (TagInfo tag : describedTags) {
				writeString(tag.getTagName());
				// The description is written with writeUtf8String, unlike the name, which uses
				// writeString.
				writeUtf8String(tag.getDescription());
			}

		} catch (Exception ex) {
			writeFailure(ex);
			throw ex;
		}
	}
}
