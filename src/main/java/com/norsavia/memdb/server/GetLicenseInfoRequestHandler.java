/*
 * Returns the server's license details. On success it writes the success code and then the license
 * fields in a fixed order, ending with the I/O-limit flag as one byte (1 or 0) and the issue date.
 */
package com.norsavia.memdb.server;

import com.norsavia.memdb.client.LicenseInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GetLicenseInfoRequestHandler extends RequestHandler {
	private final MemDBServer server;
	
	public GetLicenseInfoRequestHandler(final MemDBServer server, final DataInputStream inStream,
			final DataOutputStream outStream) throws IOException{
		super(inStream, outStream);
		this.server = server;
	}
	
	@Override
	public void process() throws Exception {
		try{
			LicenseInfo result = null;
			
			try{
				result = this.server.getLicenseInfo();
			}catch(Exception ex){
				// result stays null, so no success payload follows this failure response.
				writeFailureResponse(ex.getMessage());
			}
			
			if(result != null){
				this.writeSuccessResponse();
				
				writeInt(result.getProductId());
				writeString(result.getLicenseeName());
				writeInt(result.getMaxIOLicensed());
				writeInt(result.getIoUsed());
				writeInt(result.getLicenseType());
				writeLong(result.getExpiryDate());
				writeByte((byte) (result.isIoLimitReached() ? 1 : 0));
				writeLong(result.getIssueDate());
			}
		}catch(Exception ex){
			writeFailure(ex);
			throw ex;
		}
	}
}
