package com.norsavia.memdb.client;

import com.norsavia.common.Data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * Call used to subscribe / listen for value updates.
 * 
 */
class ListenForUpdatesCall extends GriffinDBDataStream {
	
	public ListenForUpdatesCall(DataInputStream inStream, DataOutputStream outStream) {
		super(inStream, outStream);
	}
	
	volatile boolean stopThread = false;
	
	public void stopUpdates() {
		stopThread = true;
	}
	
	/**
	 * Sends LISTEN_FOR_UPDATES_REQUEST with the group and tag names, then stays in a read loop until
	 * stopUpdates() is called. The listener is called on this thread once for each batch.
	 */
	public void listenForUpdates(String groupName, String[] tags, DataUpdateListener listener) throws DBCallException {
		try {
			writeStartOfMessage();
			writeByte(DataInterfaceConstants.LISTEN_FOR_UPDATES_REQUEST);
			writeString(groupName);
			writeInt(tags.length);
			for (int i=0; i<tags.length; i++) {
				writeString(tags[i]);
			}

			if (!readStartOfMessage()) {
				throw new DBCallException("Corrupt DB Response Header");
			}
			byte result = readByte();

			if (result==DataInterfaceConstants.RESPONSE_FAILURE) {
				throw new DBCallException(readString());
			}
			
			ArrayList<TagValue> tagValues = new ArrayList<TagValue>();

			// The flag is only checked between reads, and readInt() blocks. A stop therefore takes
			// effect only after the next index or batch marker arrives.
			while (stopThread == false) {
				// Blocks until the server sends the next tag index.
				int tagIdx = readInt();
				if (tagIdx == Integer.MAX_VALUE) {
					// End-of-batch marker:
					// dispatch current list of values to caller.
					String[] names = new String[tagValues.size()];
					Data[] values = new Data[names.length];
					for (int i=0; i<names.length; i++) {
						names[i] = tagValues.get(i).tagName;
						values[i] = tagValues.get(i).value;
					}
					listener.dataUpdated(groupName, names, values);
					// The arrays already handed to the listener are fresh copies, so clearing only
					// resets the list for the next batch.
					tagValues.clear();
					continue;
				}
				Data data;
				byte valType = readByte();
				if (valType == 0) {
					// Separate code path for double values.
					double val = readDouble();
					byte stat = readByte();
					// The timestamp is the local receive time, not a time sent by the server.
					data = new Data(System.currentTimeMillis(), 
							        val, stat);
				}
				else {
					Object val = readDataValue(valType);
					byte stat = readByte();
					data = new Data(System.currentTimeMillis(), 
			                valType, val, stat);
				}
				// The server refers to tags by their position in the tags array sent above, so
				// that array's order fixes the mapping.
				tagValues.add(new TagValue(tags[tagIdx], data));
			}
			
		} catch (Exception ex) {
			// Every failure is wrapped here, including the server error thrown above, so its
			// message gets the "DB Call failed" prefix.
			throw new DBCallException("DB Call failed: " + ex.getMessage(), ex);
		}
	}
	
	class TagValue {
		public String tagName;
		public Data value;
		public TagValue(String name, Data val) {
			this.tagName = name;
			this.value = val;
		}
	}
}
