/*
 * Holds the tag names and timestamped rows read from a historical table.
 */
package com.norsavia.memdb.server;

public class HistoricalTableDataSet {

    public String[] tags;
    public HistoricalTableRow[] rows;

}
