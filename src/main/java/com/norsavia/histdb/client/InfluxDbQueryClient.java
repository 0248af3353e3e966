/*
 * Reads history from one InfluxDB bucket by building Flux query text and mapping the returned
 * tables to HistoricalTagValues. Each instance opens its own client with the read-only token when
 * it is constructed and uses the stored bucket for every query; it must be closed to release the
 * connection. The public read methods only convert their time arguments and then hand off to one
 * private builder. That builder may add a timezone option, then adds the range, measurement and
 * field filters and an optional aggregateWindow step.
 */
package com.norsavia.histdb.client;

import com.norsavia.common.PlatformSettings;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.QueryApi;
import com.influxdb.client.domain.Bucket;
import com.influxdb.query.FluxTable;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InfluxDbQueryClient implements Closeable {

    private QueryApi queryApi;
    String bucket;
    private InfluxDBClient histClient;
    /**
     * Set once at class load from whether zoneinfo.zip exists in the InfluxDB directory; when
     * true, queries use the JVM's default zone.
     */
    private static boolean useTimeZone = false;

    static {
        File zoneFile = new File(PlatformSettings.GetInfluxDBDirectory(), "zoneinfo.zip");
        useTimeZone = zoneFile.exists();
    }

    public InfluxDbQueryClient(String bucket) throws IOException {
        this.bucket = bucket;
        initializeQueryApi();
    }

    public HistoricalTagValues[] readHistTags(String[] tags, long startTime, long endTime, String aggregateWindow, String aggregateFunction) {
        // Flux reads an integer range bound as Unix seconds, so milliseconds are divided by 1000
        // and the sub-second part is dropped: 90500 ms becomes 90.
        long startUnixTime = startTime / 1000;
        long endUnixTime = endTime / 1000;

        return readHistTags(tags, Long.toString(startUnixTime), Long.toString(endUnixTime),
                aggregateWindow, aggregateFunction, true);
    }

    public HistoricalTagValues[] readHistTags(String[] tags, long startTime, long endTime, String aggregateWindow, String aggregateFunction, boolean createEmpty) {
        long startUnixTime = startTime / 1000;
        long endUnixTime = endTime / 1000;

        return readHistTags(tags, Long.toString(startUnixTime), Long.toString(endUnixTime),
                aggregateWindow, aggregateFunction, createEmpty);
    }

    /**
     * relativeTime goes into the range start as Flux text, for example "-1h"; because stop is left
     * null, the range ends at the current time.
     */
    public HistoricalTagValues[] readHistTagsRelativeToNow(String[] tags, String relativeTime, String aggregateWindow, String aggregateFunction, boolean createEmpty) {
        return readHistTags(tags, relativeTime, null, aggregateWindow, aggregateFunction, createEmpty);
    }

    // Escapes a value for use inside a Flux string literal
    private static String escapeFluxString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the escapes later added for quotes and "${"
        // interpolation are not escaped a second time.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("${", "\\${");
    }

    private HistoricalTagValues[] readHistTags(String[] tags, String startTime, String endTime, String aggregateWindow, String aggregateFunction, boolean createEmpty) {
        StringBuilder queryBuilder = new StringBuilder();
        // The location option makes windowing, such as aggregateWindow, line up with the local
        // zone instead of UTC.
        if (useTimeZone) {
            ZoneId id = ZoneId.systemDefault();
            if (id != null) {
                queryBuilder.append("import \"timezone\"\n")
                        .append("option location = timezone.location(name: \"")
                        .append(id.getId())
                        .append("\")\n");
            }
        }
        queryBuilder.append("from(bucket: \"")
                .append(escapeFluxString(bucket))
                .append("\")\n")
                .append("|> range(start: ")
                .append(startTime);
        if (endTime != null) {
            queryBuilder.append(", stop: ").append(endTime);
        }
        queryBuilder.append(")\n")
                .append("|> filter(fn: (r) => ");

        // Builds one predicate joined with "or" so every requested tag returns in a single query:
        // tags {"A","B"} give r._measurement == "A" or r._measurement == "B".
        for (int i = 0; i < tags.length; i++) {
            if (i > 0) {
                queryBuilder.append(" or ");
            }

            queryBuilder.append("r._measurement ==  \"").append(escapeFluxString(tags[i])).append("\"");
        }

        // Reads only the field named value, which is the single field the write client stores per
        // point.
        queryBuilder.append(")\n")
                .append("|> filter(fn: (r) => r._field == \"value\")\n");

        // Aggregation is added only when both window and function are given; Flux creates empty
        // windows by default, so the option is written only to turn that off.
        if (aggregateWindow != null && aggregateFunction != null) {
            queryBuilder.append("|> aggregateWindow(every: ").append(aggregateWindow).append(" , fn: ").append(aggregateFunction);
            if (!createEmpty) {
                queryBuilder.append(", createEmpty: false");
            }
            queryBuilder.append(")\n");
        }

         List<FluxTable> resultSet = queryApi.query(queryBuilder.toString());

        List<HistoricalTagValues> retval = new ArrayList<>();

        // Each Flux table is one series, so its first record supplies the tag name. Empty tables
        // are skipped, and a null value marks a window that had no data.
        resultSet.forEach(table -> {
            if (!table.getRecords().isEmpty()) {
                HistoricalTagValues tagValues = new HistoricalTagValues();
                tagValues.tagName = table.getRecords().get(0).getMeasurement();
                tagValues.values = table.getRecords().stream().map(record -> new HistoricalValue(record.getTime().toEpochMilli(), record.getValue())).toArray(HistoricalValue[]::new);
                retval.add(tagValues);
            }
        });

        return retval.toArray(new HistoricalTagValues[0]);
    }

    public String[] getMeasurements() {
        // Lists the distinct measurement names that have data in the last hour, capped at 10000
        // and sorted; tags that have been silent for longer than an hour are not returned.
        String query = "from(bucket: \"" + escapeFluxString(bucket) + "\")\n" +
                "|> range(start: -1h, stop: now())\n" +
                "|> filter(fn: (r) => true)\n" +
                "|> keep(columns: [\"_measurement\"])\n" +
                "|> group()\n" +
                "|> distinct(column: \"_measurement\")\n" +
                "|> limit(n: 10000)\n" +
                "|> sort()\n";

        List<FluxTable> resultSet = queryApi.query(query);
        ArrayList<String> retList = new ArrayList<>();
        resultSet.forEach((table) -> {
            table.getRecords().forEach((rec) -> {
                retList.add(rec.getValue().toString());
            });
        });

        return retList.toArray(new String[0]);
    }

    public static String[] getBucketNames() throws IOException {
        // Opens a short-lived instance only to reach the buckets API; try-with-resources closes it
        // even when the lookup throws.
        try (InfluxDbQueryClient client = new InfluxDbQueryClient("")) {
            List<Bucket> buckets = client.histClient.getBucketsApi().findBuckets();
            List<String> names = new ArrayList<>(buckets.size());
            for (Bucket bucket : buckets) {
                names.add(bucket.getName());
            }
            return names.toArray(new String[0]);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();

        super.finalize();
    }

    @Override
    public void close() {
        if (histClient != null) {
            histClient.close();
            histClient = null;
        }
    }

    /**
     * The bucket passed here becomes the client's default bucket. The token file is read on every
     * construction, and a failure to read it throws an IOException that fails the constructor.
     */
    private void initializeQueryApi() throws IOException {
        histClient = InfluxDBClientFactory.create(
                InfluxDbInfo.INFLUX_DB_URL,
                InfluxDbInfo.getInfluxDBReadOnlyAccessToken().toCharArray(),
                InfluxDbInfo.INFLUX_ORG_NAME,
                bucket
        );

        queryApi = histClient.getQueryApi();
    }

    /**
     * A manual check against a running server: prints all bucket names, the measurements in the
     * 24-hour bucket, and the last hour of ReadTags.TestRandom summed per 30 seconds.
     */
    public static void main(String[] args) {
        try {
            try (InfluxDbQueryClient client = new InfluxDbQueryClient("")) {

                System.out.println("\n Buckets \n");
                String[] buckets = getBucketNames();
                for (int i = 0; i < buckets.length; i++) {
                    System.out.println(buckets[i]);
                }
            }

            try (InfluxDbQueryClient client = new InfluxDbQueryClient("griffin_24hr_data")) {
                System.out.println("\n Measurements \n");
                String[] measurements = client.getMeasurements();
                for (int i = 0; i < measurements.length; i++) {
                    System.out.println(measurements[i]);
                }

                System.out.println("\n Measurement Values for ReadTags.TestRandom \n");
                String[] tags = new String[1];
                tags[0] = "ReadTags.TestRandom";
                HistoricalTagValues[] vals = client.readHistTags(tags, System.currentTimeMillis() - 60 * 60 * 1000, System.currentTimeMillis(), "30s", "sum");
                for (int i = 0; i < vals[0].values.length; i++) {
                    System.out.print(new Date(vals[0].values[i].timestamp).toString() + " - ");
                    if (vals[0].values[i].value != null) {
                        System.out.println(vals[0].values[i].value.toString());
                    } else {
                        System.out.println("null");
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
