/*
 * Queries the server's license status and builds a LicenseInfo from the reply. A failure status
 * returns null. An I/O error or corrupt reply header is logged to standard error and replaced by a
 * default LicenseInfo, so callers see real data, null or the fallback.
 */
package com.norsavia.memdb.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class GetLicenseInfoCall extends GriffinDBDataStream {

    public GetLicenseInfoCall(DataInputStream inStream, DataOutputStream outStream) {
        super(inStream, outStream);
    }

    public LicenseInfo getLicenseInfo() {
        try {
            writeStartOfMessage();
            writeByte(DataInterfaceConstants.LICENSE_STATUS_REQUEST);

            if (!this.readStartOfMessage()) {
                throw new DBCallException("Corrupt DB Response Header");
            }

            byte result = this.readByte();
            if (result == DataInterfaceConstants.RESPONSE_FAILURE) {
                return null;
            }

            int prodId = this.readInt();
            String licName = this.readString();
            int maxIO = this.readInt();
            int ioUsed = this.readInt();
            int licType = this.readInt();

            long expiry = this.readLong();
            // The limit flag arrives as one byte, and any non-zero value means true. It sits
            // between expiry and issue, so the read order must match the server's write order
            // exactly.
            boolean limitReached = this.readByte() != 0;
            long issue = this.readLong();

            // ioUsed and the limit flag are not constructor arguments and are set afterwards.
            LicenseInfo retval = new LicenseInfo(prodId, licName, maxIO, licType, expiry, issue);
            retval.setIoUsed(ioUsed);
            retval.setIoLimitReached(limitReached);
            return retval;

        } catch (DBCallException | IOException ex) {
            System.err.println("Error getting license: " + ex.getLocalizedMessage());
            ex.printStackTrace(System.err);
            return new LicenseInfo(1, "Unknown", 0, 0, 10000L, 0L);
        }
    }
}
