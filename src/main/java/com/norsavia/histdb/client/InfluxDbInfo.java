/*
 * Holds the settings and lookups for the local InfluxDB instance: the server URL, the
 * organization, and two parallel arrays that pair each history bucket with a readable retention
 * label. The lookups translate between labels, bucket names and indices, and turn time-unit words
 * into Flux duration suffixes. The install check and the access tokens both depend on the InfluxDB
 * directory from PlatformSettings. The install check runs once at class load, while the tokens are
 * read from disk on every call.
 */
package com.norsavia.histdb.client;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;

public class InfluxDbInfo {

    public static final String INFLUX_DB_URL = "http://localhost:8086";
    public static final String INFLUX_ORG_NAME = "Griffin";
    public static final String[] HIST_BUCKET_NAMES = {"griffin_1hr_data", "griffin_6hr_data", "griffin_12hr_data", "griffin_24hr_data",
            "griffin_7days_data", "griffin_30days_data", "griffin_90days_data",
            "griffin_1year_data", "griffin_3year_data", "griffin_5year_data", "griffin_10year_data"
    };

    /**
     * Must keep the same length and order as HIST_BUCKET_NAMES, since the lookups index both
     * arrays with the same i.
     */
    public static final String[] HIST_BUCKET_RETENTIONS = {"1 Hour", "6 Hours", "12 Hours", "24 Hours",
            "7 Days", "30 Days", "90 Days",
            "1 Year", "3 Years", "5 Years", "10 Years"
    };

    /**
     * Matches the label without regard to case, so "24 hours" hits index 3 and returns
     * "griffin_24hr_data"; an unknown label gives null.
     */
    public static String getBucketNameFromRetention(String retention) {
        for (int i = 0; i < HIST_BUCKET_RETENTIONS.length; i++) {
            if (HIST_BUCKET_RETENTIONS[i].equalsIgnoreCase(retention)) {
                return HIST_BUCKET_NAMES[i];
            }
        }
        return null;
    }

    /**
     * Matches a unit word by its prefix or a symbol exactly, so "Minutes" and "minute" both give
     * "m". timeUnit must not be null, and any other input, such as "ms", returns null.
     */
    public static String getTimeUnitSymbol(String timeUnit) {

        if (timeUnit.toLowerCase().startsWith("second") || timeUnit.equalsIgnoreCase("s")) {
            return "s";
        }

        if (timeUnit.toLowerCase().startsWith("minute") || timeUnit.equalsIgnoreCase("m")) {
            return "m";
        }

        if (timeUnit.toLowerCase().startsWith("hour") || timeUnit.equalsIgnoreCase("h")) {
            return "h";
        }

        if (timeUnit.toLowerCase().startsWith("day") || timeUnit.equalsIgnoreCase("d")) {
            return "d";
        }

        if (timeUnit.toLowerCase().startsWith("week") || timeUnit.equalsIgnoreCase("w")) {
            return "w";
        }

        if (timeUnit.toLowerCase().startsWith("month") || timeUnit.equalsIgnoreCase("mo")) {
            return "mo";
        }

        if (timeUnit.toLowerCase().startsWith("year") || timeUnit.equalsIgnoreCase("y")) {
            return "y";
        }

        return null;
    }

    // return bucket index, -1 if not found
    public static int getBucketIndex(String bucketName) {
        for (int i = 0; i < HIST_BUCKET_NAMES.length; i++) {
            if (HIST_BUCKET_NAMES[i].equalsIgnoreCase(bucketName)) {
                return i;
            }
        }

        return -1;
    }

    private static boolean histDbInstalled = false;

    static {
        // This runs once per class load, so isInfluxDBInstalled does not see InfluxDB if it is
        // installed later in the same process.
        File influxDbExe = new File(PlatformSettings.GetInfluxDBDirectory(), "influxd.exe");
        histDbInstalled = influxDbExe.exists();
    }

    public static boolean isInfluxDBInstalled() {
        return histDbInstalled;
    }

    public static String getInfluxDBReadWriteAccessToken() throws IOException {
        File tokenDir = new File(PlatformSettings.GetInfluxDBDirectory(), "cfg");
        File tokenFile = new File(tokenDir, "readwrite.token");

        // Trimming drops a trailing newline or spaces left in the token file; an unreadable file
        // reaches the caller as an IOException.
        return FileUtils.readFileToString(tokenFile.getAbsolutePath()).trim();
    }

    public static String getInfluxDBReadOnlyAccessToken() throws IOException {
        File tokenDir = new File(PlatformSettings.GetInfluxDBDirectory(), "cfg");
        File tokenFile = new File(tokenDir, "readonly.token");

        return FileUtils.readFileToString(tokenFile.getAbsolutePath()).trim();
    }
}
