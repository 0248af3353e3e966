/*
 * Checks ModbusDataUtils' byte conversions: the four word orders, bit packing, and big-endian
 * number encoding with unsigned reads. changeByteOrder must undo itself for every order and every
 * length tried. stringToWordOrder must map each WordOrderNames entry back to its index.
 */
package com.norsavia.memdb.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norsavia.protocols.modbustcp.ModbusDataUtils;

import org.junit.jupiter.api.Test;

class ModbusDataUtilsTest {
    @Test
    void eachWordOrderUndoesItselfAndNamesGiveTheirCode() {
        // Row k is 1,2,3,4 rearranged by order k: unchanged, words swapped, bytes swapped within
        // each word, fully reversed.
        byte[][] expected = { { 1, 2, 3, 4 }, { 3, 4, 1, 2 }, { 2, 1, 4, 3 }, { 4, 3, 2, 1 } };
        byte[] eight = ModbusDataUtils.doubleToBytes(1234.5678);
        for (int order = 0; order < ModbusDataUtils.WordOrderNames.length; order++) {
            assertArrayEquals(expected[order], ModbusDataUtils.changeByteOrder(expected[0], order));
            assertArrayEquals(eight, ModbusDataUtils.changeByteOrder(ModbusDataUtils.changeByteOrder(eight, order), order));
            assertArrayEquals(new byte[]{ 1, 2 }, ModbusDataUtils.changeByteOrder(ModbusDataUtils.changeByteOrder(new byte[]{ 1, 2 }, order), order));
            // The lowercased name still maps to its index, so names are matched regardless of
            // case.
            assertEquals(order, ModbusDataUtils.stringToWordOrder(ModbusDataUtils.WordOrderNames[order].toLowerCase()));
        }
        // For eight bytes, order 1 reverses the four two-byte words rather than swapping the two
        // halves.
        assertArrayEquals(new byte[]{ 7, 8, 5, 6, 3, 4, 1, 2 }, ModbusDataUtils.changeByteOrder(new byte[]{ 1, 2, 3, 4, 5, 6, 7, 8 }, 1));
        // An unknown name falls back to order 0.
        assertEquals(0, ModbusDataUtils.stringToWordOrder("no such order"));
    }

    @Test
    void bitsArePackedLowestBitFirst() {
        boolean[] bits = { false, true, false, true, true, false, false, false, false, true, true };
        // Bits 1 to 10 are packed from the lowest bit up: true,false,true,true and then four false
        // give 0x0D, and the last two true give 0x03.
        assertArrayEquals(new byte[]{ (byte)0x0D, 0x03 }, ModbusDataUtils.bitsToBytes(bits, 1, 10));
        assertArrayEquals(new boolean[]{ true, false, true, true, false, false, false, true },
                ModbusDataUtils.byteToBits((byte)0x8D));
    }

    @Test
    void numbersAreBigEndianAndUnsignedReadsKeepTheHighBit() {
        assertArrayEquals(new byte[]{ 0x41, 0x48, 0, 0 }, ModbusDataUtils.floatToBytes(12.5f));
        assertEquals(12.5f, ModbusDataUtils.bytesToFloat(new byte[]{ 0x41, 0x48, 0, 0 }));
        // -1 as a short is FF FF, which reads back as 65535 rather than -1.
        assertEquals(65535, ModbusDataUtils.bytesToUnsignedShort(ModbusDataUtils.shortToBytes((short)-1)));
        assertEquals(4294967295L, ModbusDataUtils.bytesToUnsignedInt(ModbusDataUtils.intToBytes(-1)));
        byte[] dest = new byte[4];
        // Writes at offset 2 and leaves the first two bytes zero.
        ModbusDataUtils.unsignedShortToBytes(0x1234, dest, 2);
        assertEquals("00 00 12 34", ModbusDataUtils.bytesToString(dest));
    }
}
