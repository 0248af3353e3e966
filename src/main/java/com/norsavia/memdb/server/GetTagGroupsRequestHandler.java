package com.norsavia.memdb.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GetTagGroupsRequestHandler extends RequestHandler {

	private final MemDBServer server;

	public GetTagGroupsRequestHandler(final MemDBServer server,
			final DataInputStream inStream, final DataOutputStream outStream)
					throws IOException {
		super(inStream, outStream);
		this.server = server;
	}

	@Override
	public void process() throws Exception {
		try{
			final String[] groupNames = this.server.getTagGroups();

			writeSuccessResponse();

			//Writes the number of groups to the stream

			outputStream.writeInt(groupNames.length);

			for (int i = 0; i < groupNames.length; i++){
				//Writes the group name to the output stream
				writeString(groupNames[i]);
			}
		}catch(Exception ex){
			writeFailure(ex);
			throw ex;
		}
	}
}
