/*
 * Holds one license record (product, licensee, I/O limit, type, expiry and issue times) together
 * with mutable I/O usage fields, and maps type codes to display names. The free type overrides the
 * component and I/O limits with fixed caps. The static getLicenseInfo fetches the record from the
 * server through the connection pool and caches it. If the connection cannot be made, it returns
 * an unlicensed record without caching it, so a later call tries again.
 */
package com.norsavia.memdb.client;

import java.io.IOException;

public class LicenseInfo
{
    /*
     * When changing these values make sure to fix up any code that may break because of it!
     */

    public static final int PRODUCT_ANY = 0;
    public static final int PRODUCT_AI_TOOLKIT = 1;
    public static final int PRODUCT_DASHBOARD_TOOLKIT = 2;

    public static final int LICENSE_TYPE_NO = 0;
    public static final int LICENSE_TYPE_TRIAL = 1;
    public static final int LICENSE_TYPE_RUNTIME = 2;
    public static final int LICENSE_TYPE_DEVELOPER = 3;
    public static final int LICENSE_TYPE_APPLICATION = 4;
    public static final int LICENSE_TYPE_SITE = 5;
    public static final int LICENSE_TYPE_CORPORATE = 6;
    public static final int LICENSE_TYPE_FREE = 7;

    /**
     * Indexed by the LICENSE_TYPE constants, so each name's position must equal its constant's
     * value.
     */
    private static final String [] licenseTypeNames = new String[]{
        "Not Licensed",
        "Trial",
        "Runtime",
        "Developer",
        "Application",
        "Site",
        "Corporate",
        "Free",
    };

    private final int productId;
    private final String licenseeName;
    private final int maxIOLicensed;
    private final int licenseType;
    private final long expiryDate;
    private final long issueDate;
    /**
     * Usage fields set from outside; a new record starts with ioUsed at 0 and ioLimitReached at
     * false.
     */
    private int ioUsed;
    private boolean ioLimitReached;
    private static final long GRACE_PERIOD = 889032704L;

    public LicenseInfo(int prod, String name, int maxIO, int licType, long expiry, long issue)
    {
        productId = prod;
        licenseeName = name;
        maxIOLicensed = maxIO;
        licenseType = licType;
        expiryDate = expiry;
        issueDate = issue;

        ioUsed = 0;
    }

    public int getProductId() {
        return productId;
    }

    public String getLicenseeName()
    {
        return licenseeName;
    }

    /**
     * Every type other than free returns Integer.MAX_VALUE.
     */
    public int getMaxAppComponents()
    {
        // Any free product will be limited to 250 components
        if (licenseType == LICENSE_TYPE_FREE)
        {
            return 250;
        }

        return Integer.MAX_VALUE;
    }

    public int getMaxIOLicensed()
    {
        // Any free product will be limited to 1000 I/O
        if (licenseType == LICENSE_TYPE_FREE)
        {
            return 1000;
        }

        return maxIOLicensed;
    }

    public int getIoUsed() {
        return ioUsed;
    }

    public void setIoUsed(int ioUsed) {
        this.ioUsed = ioUsed;
    }

    public int getLicenseType() {
        return licenseType;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public long getIssueDate() {
        return issueDate;
    }

    /**
     * A code past the end of the table falls back to the Free name; for example, 9 yields "Free".
     */
    public String getLicenseTypeString()
    {
        if (licenseType < licenseTypeNames.length)
        {
            return licenseTypeNames[ licenseType ];
        }
        return licenseTypeNames[LICENSE_TYPE_FREE];
    }

    /**
     * Matching is exact and case-sensitive. An unknown string maps to LICENSE_TYPE_NO, the same
     * code that "Not Licensed" gives.
     */
    public static int getLicenseType( String str )
    {
        for( int i = 0; i < licenseTypeNames.length; i++ )
        {
            if( licenseTypeNames[i].equals( str ))
            {
                return i;
            }
        }
        return LICENSE_TYPE_NO;
    }

    public boolean isIoLimitReached() {
        return ioLimitReached;
    }

    public void setIoLimitReached(boolean ioLimitReached) {
        this.ioLimitReached = ioLimitReached;
    }

    /**
     * An expiryDate of 0 means no expiry. Otherwise the license counts as expired only once the
     * current time passes expiryDate plus GRACE_PERIOD.
     */
    public boolean isExpired()
    {
        if (expiryDate == 0)
            return false;

        return expiryDate + GRACE_PERIOD < System.currentTimeMillis();
    }

    private static LicenseInfo licenseInfo;
    /**
     * The first successful fetch is cached for the life of the process. Closing the connection at
     * the end of the try-with-resources block hands it back to the pool.
     */
    public static LicenseInfo getLicenseInfo()
    {
        if (licenseInfo != null)
        {
            return licenseInfo;
        }
        else
        {
            try ( GriffinMemDBConnection client = GriffinMemDBConnectionPool.getInstance().getConnection() )
            {
                licenseInfo = client.getLicenseInfo();
            }
            catch( IOException ex )
            {
                // This fallback is returned but not stored, so the next call asks the server
                // again.
                return new LicenseInfo( PRODUCT_AI_TOOLKIT, "Not Licensed", 0, LICENSE_TYPE_NO, 10000, 0 );
            }
        }
        return licenseInfo;
    }

}
