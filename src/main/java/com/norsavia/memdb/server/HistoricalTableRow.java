/*
 * One timestamped row of double values from a historical table.
 */
package com.norsavia.memdb.server;

public class HistoricalTableRow {
    public long timestamp;
    public double[] values;
}
