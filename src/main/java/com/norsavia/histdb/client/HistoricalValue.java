/*
 * One historical sample: a millisecond timestamp and its value, which may be null.
 */
package com.norsavia.histdb.client;

public class HistoricalValue {
    public long timestamp; // Unix time in milliseconds
    public Object value;

    public HistoricalValue(long time, Object value) {
        timestamp = time;
        this.value = value;
    }
}
