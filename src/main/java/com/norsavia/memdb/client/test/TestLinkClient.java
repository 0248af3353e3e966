/*
 * Writer test client: it creates four tags in one group, one for each type code 0 to 3 (numeric,
 * numeric array, string, string array), then writes fresh values for all four in an endless loop.
 * The tags and tagNames arrays share the same order, and run relies on that order when it fills
 * the values array.
 */
package com.norsavia.memdb.client.test;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;

public class TestLinkClient {

    String groupName;
    TagInfo[] tags;
    String[] tagNames;
    GriffinMemDBConnection client;
    /**
     * Passed as the last TagInfo argument for every tag created here.
     */
    int sampleValidPeriodSeconds = 10;

    public TestLinkClient(String server, String groupName) throws UnknownHostException, IOException, DBCallException {
        this.groupName = groupName;
        tags = new TagInfo[4];
        // The byte is the type code; TestReaderClient uses the same codes 0 to 3 to decide how to
        // print each value.
        tags[0] = new TagInfo(groupName, "Numeric", (byte)0, sampleValidPeriodSeconds);
        tags[1] = new TagInfo(groupName, "NumericArray", (byte)1, sampleValidPeriodSeconds);
        tags[2] = new TagInfo(groupName, "String", (byte)2, sampleValidPeriodSeconds);
        tags[3] = new TagInfo(groupName, "StringArray", (byte)3, sampleValidPeriodSeconds);
        tagNames = new String[tags.length];

        for (int i=0; i<tags.length; i++){
            tagNames[i]= tags[i].getTagName();
        }
        client = GriffinMemDBConnectionPool.getInstance().getConnection();
        // The tags are created before any write, since run writes to them by name.
        client.createTags(groupName, tags);   
    }


    /**
     * Writes one value of each tag type.
     */
    public void run() throws DBCallException {
        // All four values share one timestamp taken once per call.
        long time = new Date().getTime();
        Data[] values = new Data[tags.length];
        values[0]=new Data(time, Math.random(), Data.STATUS_GOOD);
        // Array and string values carry the type code as their second argument, matching the code
        // given to that tag in the constructor; the plain numeric value takes none.
        values[1]=new Data(time, (byte)1, new double[] {10.1,20.2,30.3,40.4,50.5, 60.6}, Data.STATUS_GOOD);
        values[2]=new Data(time, (byte)2, "Hello world", Data.STATUS_GOOD);
        values[3]=new Data(time, (byte)3, new String[] {"Hello","World", "This", "is", "a", "test"}, Data.STATUS_GOOD);
        client.write(groupName, tagNames, values);
    }

    public void close() {
        client.close();
    }

    public static void main(String[] args) {
        TestLinkClient client;
        try {
            client = new TestLinkClient("127.0.0.1", "TestClientGroup");
            // There is no delay between writes, so the loop writes as fast as each call returns.
            while (true) {
               client.run();
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
