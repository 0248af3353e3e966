/*
 * Load test for historical tables: it creates a table with one column per generated tag name
 * (Test0, Test1 and so on), then appends rows of random values in an endless loop, reading up to
 * 10000 rows back after every 100 appends. The constructor and run share their state through
 * instance fields and one pooled connection.
 */
package com.norsavia.memdb.client.test;

import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.server.HistoricalTableDataSet;

import java.io.IOException;
import java.net.UnknownHostException;

public class TestHistDBClient {

    int numTags = 500;
    String appName = "MyTestAppClient";
    String tableName = "TEST_TABLE_12323_";
    String[] tagNames;
    GriffinMemDBConnection client;

    public TestHistDBClient(int numTags) throws UnknownHostException, IOException, DBCallException {
        this.numTags = numTags;
        tagNames = new String[numTags];
        for (int i = 0; i < numTags; i++) {
            tagNames[i] = "Test" + i;
        }
        client = GriffinMemDBConnectionPool.getInstance().getConnection();
        // run builds each row with numTags values, one for each name registered here.
        client.createOrUpdateHistoricalTable(appName, tableName, tagNames);

    }

    int numAppends = 0;
    /**
     * Starting timestamp in milliseconds; run adds 1 per append, so successive rows get distinct,
     * increasing times regardless of the real clock.
     */
    long time = System.currentTimeMillis();

    /**
     * Appends one row of random values; every 100 appends reads the table back.
     */
    public void run() throws InterruptedException, DBCallException {
        double[] values = new double[numTags];
        for (int i = 0; i < numTags; i++) {
            values[i] = Math.random();
        }
        client.appendHistoricalTable(appName, tableName, time, values, 10000L, 0L);
        time++;
        numAppends++;
        // Reads happen after appends 100, 200, 300 and so on.
        if (numAppends % 100 == 0) {
            HistoricalTableDataSet ds = client.getHistoricalTableValuesByNumRows(appName, tableName, 10000);
            System.out.println("Read " + ds.rows.length + " rows");
        }
    }

    public void close() {
        client.close();
    }

    public static void main(String[] args) {
        TestHistDBClient client;
        try {
           // 50 overrides the field default of 500; the loop only ends when run throws.
           client = new TestHistDBClient(50);
           while(true) client.run();  
        } catch(Exception ex){
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
