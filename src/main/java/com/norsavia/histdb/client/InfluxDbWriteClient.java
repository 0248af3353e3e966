/*
 * Writes live tag values into one InfluxDB bucket through the library's batching write API, using
 * the read-write token. Each tag becomes a point under the measurement group.tag, with a single
 * field named value. Points are queued rather than sent at once, and write failures arrive as
 * events that are logged at a limited rate. Close the instance to stop batching and release the
 * client.
 */
package com.norsavia.histdb.client;

import com.norsavia.common.Data;
import com.norsavia.utils.GriffinLogger;
import com.influxdb.client.InfluxDBClient;
import com.influxdb.client.InfluxDBClientFactory;
import com.influxdb.client.WriteApi;
import com.influxdb.client.WriteOptions;
import com.influxdb.client.domain.WritePrecision;
import com.influxdb.client.write.Point;
import com.influxdb.client.write.events.WriteErrorEvent;

import io.reactivex.rxjava3.core.BackpressureOverflowStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class InfluxDbWriteClient implements AutoCloseable {

    private static final int BATCH_SIZE = 5000;
    private static final int FLUSH_INTERVAL_MS = 1000;
    private static final int BUFFER_LIMIT = 200000;
    private static final long ERROR_LOG_INTERVAL_MS = 60000;
    private WriteApi writeApi;
    private InfluxDBClient histClient;
    private volatile long lastErrorLogTime = 0;
    /**
     * Caches the group.tag measurement string for each group and tag so it is built only once; the
     * nested concurrent maps let several writer threads share the cache.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, String>> measurementNames = new ConcurrentHashMap<>();

    public InfluxDbWriteClient(String bucket) throws IOException {
        initializeWriteApi(bucket);
    }

    public void writeHistTags(String groupName, String[] tagNames, Data[] values) {
        // Gives every value the same current time and takes each type code from its Data value.
        byte[] tagTypes = new byte[values.length];
        long[] timestamps = new long[values.length];
        long timestamp = System.currentTimeMillis();
        for (int i = 0; i < values.length; i++) {
            tagTypes[i] = values[i].getValueType();
            timestamps[i] = timestamp;
        }
        writeHistTags(groupName, tagNames, tagTypes, values, timestamps);
    }

    public void writeHistTags(String groupName, String[] tagNames, byte[] tagTypes, Data[] values, long[] timestamps) {
        ArrayList<Point> pointList = new ArrayList<>(tagNames.length);

        ConcurrentHashMap<String, String> groupMeasurements = measurementNames.get(groupName);
        if (groupMeasurements == null) {
            groupMeasurements = new ConcurrentHashMap<>();
            // If two threads create the same group map at once, putIfAbsent keeps only the first;
            // the other thread adopts that map so the cached names stay in one place.
            ConcurrentHashMap<String, String> existing = measurementNames.putIfAbsent(groupName, groupMeasurements);
            if (existing != null) {
                groupMeasurements = existing;
            }
        }

        // When timestamps is null, all points share this time in milliseconds, captured once
        // before the loop.
        long curTime = System.currentTimeMillis();
        for (int i = 0; i < tagNames.length; i++) {
            String measurement = groupMeasurements.get(tagNames[i]);
            if (measurement == null) {
                measurement = groupName + "." + tagNames[i];
                groupMeasurements.put(tagNames[i], measurement);
            }

            // Only type 0 (double) and type 2 (string) are written; any other code produces no
            // point. A bad double is stored as NaN so the sample still exists.
            switch (tagTypes[i]) {
                case 0: // double value
                    pointList.add(Point.measurement(measurement)
                            .addField("value", values[i].isBad() ? Double.NaN : values[i].getDoubleValue())
                            .time(timestamps != null ? timestamps[i] : curTime, WritePrecision.MS)
                    );
                    break;
                case 2: // string value
                    pointList.add(Point.measurement(measurement)
                            .addField("value", (String) values[i].getValue())
                            .time(timestamps != null ? timestamps[i] : curTime, WritePrecision.MS)
                    );
                    break;
            }
        }

        if (!pointList.isEmpty()) {
            writeApi.writePoints(pointList);
        }
    }

    @Override
    public void close() {
        // The write API is closed before the client so that anything it still buffers is handled
        // while the connection is open; its exceptions are ignored so the client still gets
        // closed.
        if (writeApi != null) {
            try {
                writeApi.close();
            } catch (Exception ignored) {
            }
            writeApi = null;
        }
        if (histClient != null) {
            histClient.close();
            histClient = null;
        }
    }

    private void initializeWriteApi(String bucket) throws IOException {
        histClient = InfluxDBClientFactory.create(
                InfluxDbInfo.INFLUX_DB_URL,
                InfluxDbInfo.getInfluxDBReadWriteAccessToken().toCharArray(),
                InfluxDbInfo.INFLUX_ORG_NAME,
                bucket
        );

        // Points are sent in batches of 5000 or once a second, whichever comes first. Up to 200000
        // points can wait, and beyond that the oldest are dropped so new data keeps flowing.
        WriteOptions options = WriteOptions.builder()
                .batchSize(BATCH_SIZE)
                .flushInterval(FLUSH_INTERVAL_MS)
                .bufferLimit(BUFFER_LIMIT)
                .backpressureStrategy(BackpressureOverflowStrategy.DROP_OLDEST)
                .build();
        writeApi = histClient.makeWriteApi(options);

        writeApi.listenEvents(WriteErrorEvent.class, this::writeFailed);
    }

    private void writeFailed(WriteErrorEvent event) {
        long now = System.currentTimeMillis();
        // Logs at most once every 60 seconds: an error at 0 ms is logged, one at 30000 ms is
        // skipped, and one at 61000 ms is logged. The first error is always logged because
        // lastErrorLogTime starts at 0.
        if (now - lastErrorLogTime < ERROR_LOG_INTERVAL_MS) {
            return;
        }
        lastErrorLogTime = now;
        Throwable error = event.getThrowable();
        GriffinLogger.error("Error writing to the historical database: "
                + (error != null ? error.getMessage() : "unknown error")
                + ". Further errors are logged at most once a minute.");
    }
}
