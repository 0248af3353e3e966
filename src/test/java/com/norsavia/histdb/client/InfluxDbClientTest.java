/*
 * Tests the historical database clients against a local stub. A one-time setup starts
 * InfluxDbStub's main, writes the two token files and writes a fixed set of Flow and State points
 * into the "1 Hour" bucket. The tests read the points back raw and aggregated, list measurements
 * and buckets, and check InfluxDbInfo's mappings of retentions, time units and tokens. All fixed
 * points lie within about half an hour of now, so relative reads over the last hour include them.
 */
package com.norsavia.histdb.client;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.InfluxDbStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class InfluxDbClientTest {

    private static final String BUCKET = InfluxDbInfo.getBucketNameFromRetention("1 Hour");
    private static final String[] TAGS = {"Plant.Flow", "Plant.State"};
    // a minute boundary half an hour ago
    private static final long T0 = (System.currentTimeMillis() / 60000 - 30) * 60000;

    @BeforeAll
    static void writeValues() throws Exception {
        InfluxDbStub.main(new String[0]);
        File cfg = new File(PlatformSettings.GetInfluxDBDirectory(), "cfg");
        cfg.mkdirs();
        // Each token file ends in a newline; the token assertions show that it is dropped when the
        // file is read.
        Files.writeString(new File(cfg, "readwrite.token").toPath(), "rw-token\n");
        Files.writeString(new File(cfg, "readonly.token").toPath(), "ro-token\n");

        try (InfluxDbWriteClient writer = new InfluxDbWriteClient(BUCKET)) {
            // Flow gets 1.0, 2.0, a bad value and 4.0, and State gets "on" and "off". Each entry
            // has its own type: 0 for Flow and 2 for State.
            String[] tags = {"Flow", "State", "Flow", "Flow", "State", "Flow"};
            byte[] types = {0, 2, 0, 0, 2, 0};
            Data[] values = {new Data(1.0), new Data("on"), new Data(2.0), new Data(), new Data("off"), new Data(4.0)};
            long[] times = {T0, T0, T0 + 10000, T0 + 20000, T0 + 70000, T0 + 70000};
            writer.writeHistTags("Plant", tags, types, values, times);
            // Written without times, so 7.0 falls after the T0 + 120000 end of the raw read but
            // still within the last hour.
            writer.writeHistTags("Plant", new String[]{"Flow"}, new Data[]{new Data(7.0)});
        }
    }

    private static HistoricalTagValues byName(HistoricalTagValues[] result, String tag) {
        return Arrays.stream(result).filter(t -> t.tagName.equals(tag)).findFirst().orElseThrow();
    }

    private static List<Object> values(HistoricalTagValues tag) {
        return Arrays.stream(tag.values).map(v -> v.value).toList();
    }

    private static List<Long> times(HistoricalTagValues tag) {
        return Arrays.stream(tag.values).map(v -> v.timestamp).toList();
    }

    @Test
    void rawReadReturnsEachTagWithTimesAndLeavesOutTheBadValue() throws Exception {
        try (InfluxDbQueryClient client = new InfluxDbQueryClient(BUCKET)) {
            // The bad value at T0 + 20000 is missing from both Flow's values and its times.
            HistoricalTagValues[] result = client.readHistTags(TAGS, T0, T0 + 120000, null, null);
            assertEquals(2, result.length);
            HistoricalTagValues flow = byName(result, "Plant.Flow");
            assertEquals(List.of(1.0, 2.0, 4.0), values(flow));
            assertEquals(List.of(T0, T0 + 10000, T0 + 70000), times(flow));
            HistoricalTagValues state = byName(result, "Plant.State");
            assertEquals(List.of("on", "off"), values(state));
            assertEquals(List.of(T0, T0 + 70000), times(state));

            // Only this relative read reaches the current time, so it is the only one that
            // includes 7.0.
            HistoricalTagValues recent = client.readHistTagsRelativeToNow(new String[]{"Plant.Flow"}, "-1h", null, null, false)[0];
            assertEquals(List.of(1.0, 2.0, 4.0, 7.0), values(recent));
        }
    }

    @Test
    void aggregatedReadSumsEachWindowWithAndWithoutEmptyWindows() throws Exception {
        try (InfluxDbQueryClient client = new InfluxDbQueryClient(BUCKET)) {
            String[] flow = {"Plant.Flow"};
            HistoricalTagValues all = client.readHistTags(flow, T0, T0 + 180000, "1m", "sum")[0];
            // With 1-minute sums, the window [T0, T0+60000) holds 1.0+2.0 = 3.0 (the bad value
            // adds nothing) and is stamped with its end, T0+60000. [T0+60000, T0+120000) holds
            // 4.0, stamped T0+120000. The empty last window gives null at T0+180000.
            assertEquals(Arrays.asList(3.0, 4.0, null), values(all));
            assertEquals(List.of(T0 + 60000, T0 + 120000, T0 + 180000), times(all));

            // The extra false argument leaves empty windows out, so only 3.0 and 4.0 remain.
            HistoricalTagValues filled = client.readHistTags(flow, T0, T0 + 180000, "1m", "sum", false)[0];
            assertEquals(List.of(3.0, 4.0), values(filled));
        }
    }

    @Test
    void measurementsAndBucketsAreListed() throws Exception {
        try (InfluxDbQueryClient client = new InfluxDbQueryClient(BUCKET)) {
            // Measurements are named group.tag and come back in the same order as TAGS.
            assertArrayEquals(TAGS, client.getMeasurements());
        }
        assertTrue(Arrays.asList(InfluxDbQueryClient.getBucketNames()).contains(BUCKET));
    }

    @Test
    void infoMapsRetentionsBucketsTimeUnitsAndTokens() throws Exception {
        // "24 hours" maps to griffin_24hr_data at index 3; an unknown retention gives null and an
        // unknown bucket gives -1.
        assertEquals("griffin_24hr_data", InfluxDbInfo.getBucketNameFromRetention("24 hours"));
        assertEquals(3, InfluxDbInfo.getBucketIndex("griffin_24hr_data"));
        assertNull(InfluxDbInfo.getBucketNameFromRetention("2 Hours"));
        assertEquals(-1, InfluxDbInfo.getBucketIndex("griffin_2hr_data"));

        // Full names, singular names and symbols all map to the symbol. "mo" stays distinct from
        // "m", and an unknown unit gives null.
        String[][] units = {{"Seconds", "s"}, {"m", "m"}, {"Hours", "h"}, {"day", "d"}, {"w", "w"},
                {"Months", "mo"}, {"mo", "mo"}, {"Years", "y"}, {"fortnight", null}};
        for (String[] unit : units) {
            // The input string is the assertion message, so a failure names the unit that failed.
            assertEquals(unit[1], InfluxDbInfo.getTimeUnitSymbol(unit[0]), unit[0]);
        }
        assertEquals("rw-token", InfluxDbInfo.getInfluxDBReadWriteAccessToken());
        assertEquals("ro-token", InfluxDbInfo.getInfluxDBReadOnlyAccessToken());
    }
}
