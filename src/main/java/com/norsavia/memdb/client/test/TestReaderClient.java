/*
 * Console reader for one tag group named on the command line: it asks the server for the group's
 * tags, keeps each tag's name and type code, then every five seconds reads the current values of
 * all of them and prints each by its type. tagNames and tagTypes are filled together in the
 * constructor and indexed in step with the values returned by read, so the i-th value is printed
 * using the i-th tag's type.
 */
package com.norsavia.memdb.client.test;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class TestReaderClient {

    String[] tagNames;
    byte[] tagTypes;
    String groupName;

    GriffinMemDBConnection client;

    public TestReaderClient(String groupName, String server) throws UnknownHostException, IOException, DBCallException {
        this.groupName = groupName;
        client = GriffinMemDBConnectionPool.getInstance().getConnection();
        TagInfo[] tags = client.getTagList(groupName);
        // A null tag list is treated as an unknown group, and the process exits with status 1.
        if (tags==null){
            System.err.println("Invalid groupname " + groupName);
            System.exit(1);
        }
        tagNames = new String[tags.length];
        tagTypes = new byte[tags.length];
        // Also prints the tag names on one line, each followed by a comma.
        for (int i = 0; i < tagNames.length; i++) {
            tagNames[i] = tags[i].getTagName();
            tagTypes[i] = tags[i].getType();
            System.out.print(tags[i].getTagName()+", ");
        }
        System.out.println();
    }

    /**
     * Reads and prints all tags of the group every five seconds, forever.
     */
    public void run() throws InterruptedException, DBCallException {
        while (true) {
            try {
                // A single read fetches every tag; the values come back indexed like tagNames.
                Data[] values = client.read(groupName, tagNames);
                for (int i = 0; i < values.length; i++) {
                    // The codes match those used by TestLinkClient: 0 number, 1 double array, 2
                    // string, 3 string array. Any other code prints nothing for the value, but the
                    // status is still checked.
                    switch (tagTypes[i]) {
                        case 0:
                            System.out.println(values[i].getDoubleValue());
                            break;
                        case 1:
                            System.out.println(Arrays.toString((double[])values[i].getValue()));
                            break;
                        case 2:
                            System.out.println(values[i].getValue());
                            break;
                        case 3:
                            // For the array {"Hello", "World"} this prints "[ Hello, World, ]",
                            // with a comma after every element.
                            String[] strArr = (String[]) values[i].getValue();
                            System.out.print("[ ");
                            for (String str : strArr) {
                                System.out.print(str + ", ");
                            }
                            System.out.println("]");
                            break;
                    }
                    // A bad status is printed as "(BAD)" on the line after the value.
                    if (values[i].getStatus() == Data.STATUS_BAD) {
                        System.out.println("(BAD)");
                    }
                }
                System.out.println("-----------------------------------");
            } catch (Exception ex) {
                System.err.println(ex.getMessage());
                ex.printStackTrace();
            }
            Thread.sleep(5000);
        }
    }

    public static void main(String[] args) {

        String groupName = "TestLink";
        String server = "127.0.0.1";

        try {
            if (args.length < 1) {
                System.err.println("Usage: TestLinkClient TagGroupName");
                System.exit(1);
            }
            // The first command-line argument replaces the default group name.
            groupName = args[0];
            TestReaderClient client = new TestReaderClient(groupName, server);

            // run loops forever, so main only returns through an exception.
            client.run();
        } catch (Exception ex) {
            System.err.print(ex.getMessage());
            ex.printStackTrace();
        }
    }
}
