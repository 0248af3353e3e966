/*
 * Acts as a Modbus TCP master over plain sockets against the ModbusServer started with the test
 * server. The saved config maps coils, two float registers and one input register onto tags of one
 * group. request builds a raw MBAP frame and returns the reply's PDU, and tagValue reads the
 * mapped tag back through a database connection. awaitPort waits for the server to follow a saved
 * config. The static config is shared, and the last test, ordered after the rest, moves the server
 * to another port and then disables it.
 */
package com.norsavia.memdb.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.TestServer;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.protocols.modbustcp.ModbusDataUtils;

import java.io.DataInputStream;
import java.net.Socket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A Modbus master on a plain socket against the ModbusServer that MemDBServer starts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModbusServerTest {
    static final String GROUP = "ModbusTest";
    static ModbusServerConfig config = new ModbusServerConfig();

    static ModbusAddressMap map(int address, String tag, int dataType, int order) {
        ModbusAddressMap map = new ModbusAddressMap();
        map.setAddress(address);
        map.setTagGroup(GROUP);
        map.setTag(tag);
        map.setDataType(dataType);
        map.setOrder(order);
        return map;
    }

    @BeforeAll
    static void startServer() throws Exception {
        config.setEnable(true);
        config.setPort(15020);
        config.setDebug(true);
        // Seventeen coils at addresses 0 to 16, so reading all of them takes three bytes.
        ModbusAddressMap[] coils = new ModbusAddressMap[17];
        for (int i = 0; i < coils.length; i++)
            coils[i] = map(i, "Coil" + i, ModbusAddressMap.BOOLEAN_DATA_TYPE, 0);
        config.setCoils(coils);
        // Each float takes two registers; the second stores its words swapped (order 1).
        config.setHoldingRegisters(new ModbusAddressMap[]{ map(0, "Float", ModbusAddressMap.FLOAT32_DATA_TYPE, 0),
                map(2, "FloatSwapped", ModbusAddressMap.FLOAT32_DATA_TYPE, 1) });
        config.setInputRegisters(new ModbusAddressMap[]{ map(0, "Input", ModbusAddressMap.U_INT16_DATA_TYPE, 0) });
        ModbusServerConfig.saveConfig(config);
        TestServer.start();
        // The server listens only once it has read the saved config, so setup waits for the port.
        awaitPort(15020, true);
    }

    /** Waits for the port to answer or to refuse, as the server reloads its config a few seconds after a save. */
    static void awaitPort(int port, boolean open) throws InterruptedException {
        // 150 tries 100 ms apart, about fifteen seconds, before the wait fails.
        for (int i = 0; i < 150; i++) {
            boolean answered;
            try (Socket socket = new Socket("localhost", port)) {
                answered = true;
            } catch (Exception ex) {
                answered = false;
            }
            if (answered == open)
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("port " + port + (open ? " never answered" : " still answers"));
    }

    /** Sends one request and returns the response's PDU: the function code, then its data. */
    static byte[] request(int port, int function, int... data) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            // Seven MBAP header bytes and the function code, then the data bytes, each given as an
            // int and cut to one byte.
            byte[] adu = new byte[8 + data.length];
            // Transaction id 7, which the echoed header must carry; the protocol id stays 0.
            adu[1] = 7;
            // The length field counts the unit id, the function code and the data, hence
            // data.length + 2.
            ModbusDataUtils.unsignedShortToBytes(data.length + 2, adu, 4);
            adu[6] = 1;
            adu[7] = (byte)function;
            for (int i = 0; i < data.length; i++)
                adu[8 + i] = (byte)data[i];
            socket.getOutputStream().write(adu);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[7];
            in.readFully(header);
            assertEquals(7, header[1]);
            // The reply's length field also counts the unit id, so one less is left for the PDU.
            byte[] pdu = new byte[ModbusDataUtils.bytesToUnsignedShort(header, 4) - 1];
            in.readFully(pdu);
            return pdu;
        }
    }

    static double tagValue(String tag) throws Exception {
        try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            return connection.read(GROUP, new String[]{ tag })[0].getDoubleValue();
        }
    }

    /**
     * Reads each byte as unsigned 0 to 255, the form in which request takes its data.
     */
    static int[] ints(byte[] bytes) {
        int[] ints = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            ints[i] = bytes[i] & 0xFF;
        return ints;
    }

    @Test
    void coilsAreWrittenToTagsAndReadBack() throws Exception {
        // Function 5 sets coil 0 on (FF 00) and echoes the request; the tag then reads 1.0.
        assertArrayEquals(new byte[]{ 5, 0, 0, (byte)0xFF, 0 }, request(15020, 5, 0, 0, 0xFF, 0));
        assertEquals(1.0, tagValue("Coil0"));
        assertArrayEquals(new byte[]{ 5, 0, 1, 0, 0 }, request(15020, 5, 0, 1, 0, 0));
        assertEquals(0.0, tagValue("Coil1"));
        // Reading coils 0 and 1 gives one byte, 1: coil 0 on, coil 1 off.
        assertArrayEquals(new byte[]{ 1, 1, 1 }, request(15020, 1, 0, 0, 0, 2));
        // more than 16 coils, read with the debug log on
        assertArrayEquals(new byte[]{ 15, 0, 0, 0, 17 }, request(15020, 15, 0, 0, 0, 17, 3, 0xFF, 0xFF, 1));
        // Function 15 set all 17 coils from the data bytes FF FF 01, and its reply echoed start 0
        // and count 17; reading them back gives the same three bytes.
        assertArrayEquals(new byte[]{ 1, 3, (byte)0xFF, (byte)0xFF, 1 }, request(15020, 1, 0, 0, 0, 17));
    }

    @Test
    void float32RegistersFollowTheirWordOrder() throws Exception {
        // 12.5f encodes as 41 48 00 00 in order 0.
        int[] value = ints(ModbusDataUtils.floatToBytes(12.5f));
        // -3.25f with its two words swapped, as the order-1 register expects it.
        int[] swapped = ints(ModbusDataUtils.changeByteOrder(ModbusDataUtils.floatToBytes(-3.25f), 1));
        // Function 16 writes four registers, eight bytes, from address 0, so both floats go in one
        // request.
        assertArrayEquals(new byte[]{ 0x10, 0, 0, 0, 4 }, request(15020, 0x10, 0, 0, 0, 4, 8, value[0], value[1],
                value[2], value[3], swapped[0], swapped[1], swapped[2], swapped[3]));
        assertEquals(12.5, tagValue("Float"));
        assertEquals(-3.25, tagValue("FloatSwapped"));
        byte[] read = request(15020, 3, 0, 0, 0, 4);
        // Float reads as 41 48 00 00, and FloatSwapped as 00 00 C0 50 with its words still
        // swapped.
        assertArrayEquals(new byte[]{ 3, 8, 0x41, 0x48, 0, 0, 0, 0, (byte)0xC0, 0x50 }, read);
    }

    @Test
    void inputRegisterReadsTheTagAClientWrote() throws Exception {
        try (GriffinMemDBConnection connection = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            // Makes sure the Input tag exists before the write; the input register maps it as an
            // unsigned 16-bit value.
            connection.createTags(GROUP, new TagInfo[]{ new TagInfo(GROUP, "Input", (byte)0, 60) }, true);
            connection.write(GROUP, new String[]{ "Input" }, new Data[]{ new Data(40000) });
        }
        // 40000 is 0x9C40, which fits only as an unsigned 16-bit value.
        assertArrayEquals(new byte[]{ 4, 2, (byte)0x9C, 0x40 }, request(15020, 4, 0, 0, 0, 1));
    }

    @Test
    void unmappedAddressesAndUnknownFunctionsAnswerExceptions() throws Exception {
        // An exception reply sets the high bit of the function code. Code 2 is for addresses with
        // no mapping: holding register 100, coil 20, and any discrete input, since none are
        // mapped.
        assertArrayEquals(new byte[]{ (byte)0x83, 2 }, request(15020, 3, 0, 100, 0, 1));
        assertArrayEquals(new byte[]{ (byte)0x85, 2 }, request(15020, 5, 0, 20, 0xFF, 0));
        assertArrayEquals(new byte[]{ (byte)0x82, 2 }, request(15020, 2, 0, 0, 0, 1));
        // Function 7 has no handler here, so the reply carries code 1.
        assertArrayEquals(new byte[]{ (byte)0x87, 1 }, request(15020, 7));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void savingTheConfigMovesOrStopsTheServer() throws Exception {
        // Runs last, since it changes the shared config and leaves the server stopped.
        config.setPort(15021);
        ModbusServerConfig.saveConfig(config);
        awaitPort(15021, true);
        awaitPort(15020, false);
        // Float still holds the 12.5 written by an earlier test, now read on the new port.
        assertArrayEquals(new byte[]{ 3, 4, 0x41, 0x48, 0, 0 }, request(15021, 3, 0, 0, 0, 2));
        config.setEnable(false);
        ModbusServerConfig.saveConfig(config);
        // Disabling the server closes its port.
        awaitPort(15021, false);
    }
}
