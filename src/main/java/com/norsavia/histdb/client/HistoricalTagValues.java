/*
 * Pairs a measurement name with its ordered historical samples from a query.
 */
package com.norsavia.histdb.client;

public class HistoricalTagValues {
    public String tagName;
    public HistoricalValue[] values;
}
