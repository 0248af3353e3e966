/*
 * Runs TestLinkClient, TestReaderClient and TestHistDBClient against the server that TestServer
 * starts. It checks either what they leave in the database or what they print. captured swaps
 * System.out for an in-memory stream around a call, so printing clients can be checked by
 * substring or by their whole output. The reader test relies on a link client having first filled
 * its group with one value of each type.
 */
package com.norsavia.memdb.client.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsavia.common.Data;
import com.norsavia.memdb.TestServer;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The small test programs, each run once against the server that MemDBServer's main starts.
 */
class TestClientsTest {

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start();
    }

    /** Runs the call with System.out going to the returned buffer, which it fills while it runs. */
    static String captured(Executable call) throws Throwable {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes every println reach the buffer at once.
        System.setOut(new PrintStream(buffer, true));
        try {
            call.execute();
        } finally {
            // Restored in finally, so a call that throws does not leave System.out pointing at the
            // buffer.
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void linkClientWritesOneValueOfEachType() throws Exception {
        TestLinkClient link = new TestLinkClient("127.0.0.1", "TestClientGroup");
        link.run();
        link.close();
        try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            Data[] values = connection.read("TestClientGroup",
                    new String[] { "Numeric", "NumericArray", "String", "StringArray" });
            // Value types follow the order of the tag names, from 0 for Numeric to 3 for
            // StringArray, and every status is 0.
            for (int i = 0; i < values.length; i++) {
                assertEquals(i, values[i].getValueType());
                assertEquals(0, values[i].getStatus());
            }
            // The numeric value is only checked to lie in [0, 1), not pinned to one number.
            assertTrue(values[0].getDoubleValue() >= 0 && values[0].getDoubleValue() < 1);
            assertArrayEquals(new double[] { 10.1, 20.2, 30.3, 40.4, 50.5, 60.6 }, (double[]) values[1].getValue());
            assertEquals("Hello world", values[2].getValue());
            assertArrayEquals(new String[] { "Hello", "World", "This", "is", "a", "test" },
                    (String[]) values[3].getValue());
        }
    }

    @Test
    void readerClientPrintsTheGroupsValues() throws Throwable {
        // Fills ReaderGroup with the same values the first test checks, which the printed
        // substrings below look for.
        TestLinkClient link = new TestLinkClient("127.0.0.1", "ReaderGroup");
        link.run();
        link.close();
        String printed = captured(() -> {
            TestReaderClient reader = new TestReaderClient("ReaderGroup", "127.0.0.1");
            // The reader runs on its own thread, which the interrupt ends after one second. join
            // waits at most five seconds, and anything printed after captured returns goes to the
            // real System.out.
            Thread thread = new Thread(() -> {
                try {
                    reader.run();
                } catch (Exception ex) {
                    /* the interrupt ends it */
                }
            });
            thread.start();
            Thread.sleep(1000);
            thread.interrupt();
            thread.join(5000);
        });
        assertTrue(printed.contains("[10.1, 20.2, 30.3, 40.4, 50.5, 60.6]"), printed);
        assertTrue(printed.contains("Hello world"), printed);
        assertTrue(printed.contains("[ Hello, World, This, is, a, test, ]"), printed);
        assertTrue(printed.contains("-----------------------------------"), printed);
    }

    @Test
    void histDbClientReadsBackEveryHundredRows() throws Throwable {
        try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            // Clears that app's history first, so the count of 100 below covers only this run.
            connection.deleteAppHistory("MyTestAppClient");
        }
        TestHistDBClient hist = new TestHistDBClient(3);
        String printed = captured(() -> {
            // The trimmed output must be that single line, so the runs before the last print
            // nothing but whitespace.
            for (int i = 0; i < 100; i++)
                hist.run();
        });
        hist.close();
        assertEquals("Read 100 rows", printed.trim());
    }
}
