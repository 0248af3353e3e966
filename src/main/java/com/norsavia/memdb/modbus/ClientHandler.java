/*
 * Serves one Modbus TCP client on its own thread, reading request frames from the socket,
 * answering each one and repeating until the connection fails or closes. Each frame's header is
 * read first, then its body, and the function code selects a handler. A handler checks the request
 * against one of four address maps (coils, discrete inputs, holding registers, input registers)
 * and reads or writes the mapped values. Each handler returns a response PDU or a two-byte
 * exception PDU, which processRequest wraps in a reply header carrying the request's transaction,
 * protocol and unit IDs. Requests are handled one at a time, in arrival order.
 */
package com.norsavia.memdb.modbus;

import com.norsavia.protocols.modbustcp.ModbusDataUtils;
import com.norsavia.utils.DoubleMath;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

import org.apache.logging.log4j.Logger;

public class ClientHandler extends Thread implements Closeable {

    /**
     * Standard Modbus function codes. They are compared against the signed byte at index 7 of the
     * header, and all of them fit below 0x80.
     */
    private static final byte READ_COIL_FUNC_CODE = 0x01;
    private static final byte READ_DISCRETE_INPUT_FUNC_CODE = 0x02;
    private static final byte READ_HOLDING_REGISTERS_FUNC_CODE = 0x03;
    private static final byte READ_INPUT_REGISTERS_FUNC_CODE = 0x04;
    private static final byte WRITE_SINGLE_COIL_FUNC_CODE = 0x05;
    private static final byte WRITE_SINGLE_REGISTER_FUNC_CODE = 0x06;
    private static final byte WRITE_MULTIPLE_REGISTERS_FUNC_CODE = 0x10;
    private static final byte WRITE_MULTIPLE_COILS_FUNC_CODE = 0x0F;

    Logger logger;
    Socket clientSocket;
    /**
     * Milliseconds allowed for the body of a frame once its header has arrived; waiting for the
     * next header has no time limit.
     */
    int readTimeout = 10000;
    String remoteAddress;
    boolean debug;

    /**
     * Keyed by Modbus address. One map entry may cover several consecutive registers, and the
     * register handlers step past the whole entry.
     */
    final HashMap<Integer, ModbusAddressMap> coilsAddressMap;
    final HashMap<Integer, ModbusAddressMap> discreteAddressMap;
    final HashMap<Integer, ModbusAddressMap> holdingRegAddressMap;
    final HashMap<Integer, ModbusAddressMap> inputRegAddressMap;

    public ClientHandler(Socket clientSocket, ModbusServerConfig config, HashMap<Integer, ModbusAddressMap> coilsAddressMap,
                         HashMap<Integer, ModbusAddressMap> discreteAddressMap, HashMap<Integer, ModbusAddressMap> holdingRegAddressMap,
                         HashMap<Integer, ModbusAddressMap> inputRegAddressMap, Logger logger, boolean debug) {
        this.clientSocket = clientSocket;
        this.coilsAddressMap = coilsAddressMap;
        this.discreteAddressMap = discreteAddressMap;
        this.holdingRegAddressMap = holdingRegAddressMap;
        this.inputRegAddressMap = inputRegAddressMap;
        this.logger = logger;
        this.debug = debug;
        // remoteAddress stays null when the remote address is not an InetSocketAddress; it is used
        // only in log messages.
        if (clientSocket.getRemoteSocketAddress() instanceof InetSocketAddress)
            remoteAddress = ((InetSocketAddress) clientSocket.getRemoteSocketAddress()).getAddress().getHostAddress();
    }

    @Override
    public void run() {
        try {
            // Runs until an exception leaves processRequest. This includes a body read timeout,
            // which surfaces as an IOException and so ends the connection.
            while (true) {
                processRequest();
            }
        } catch (SocketException se) {
            // A peer reset is logged at info level; any other socket error is logged with its
            // stack trace.
            if (se.getMessage().equalsIgnoreCase("Connection reset")) {
                logger.info("Closing remote connection from {}", remoteAddress);
            } else {
                logger.error("ClientHandler: Error handing client request from {}: {}", remoteAddress, se.getMessage(), se);
            }

        } catch (IOException ex) {
            logger.error("ClientHandler: Error handing client request from {}: {}", remoteAddress, ex.getMessage(), ex);
        } finally {
            logger.info("Closing Modbus Master connection from  {}", remoteAddress);
            // The socket is closed on every exit path, so the client sees the connection drop
            // after any error.
            try {
                clientSocket.close();
            } catch (IOException ex) {
                logger.error("ClientHandler: Error closing client socket from {}: {}", remoteAddress, ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void close() {
        try {
            clientSocket.close();
        } catch (IOException ex) {
        }
    }

    /**
     * Reads one frame, dispatches it and writes the reply. Errors inside a request are answered
     * with Modbus exception PDUs; only I/O failures leave through the throws clause.
     */
    private void processRequest() throws IOException {
        // The 7-byte header plus the function code. A timeout of 0 blocks indefinitely while the
        // connection sits idle between requests.
        byte[] headerFuncCode = readBytes(8, 0);

        // Only the low byte of the header length field is used. The length counts the unit ID and
        // the function code, which are already read, hence the minus 2 below. For example, a
        // length of 6 leaves 4 body bytes (address and quantity).
        int numBytes = (headerFuncCode[5] & 0xFF);

        // A length below 2 would make the body size negative, so the connection is dropped
        // instead.
        if (numBytes < 2)
            throw new IOException("Invalid Modbus message length " + numBytes);

        byte[] requestBytes = readBytes(numBytes - 2, readTimeout);
        byte[] responseBytes;

        if (debug) {
            logger.debug("{}:  Function Code: {} Request Bytes: {}",
                    remoteAddress, ModbusDataUtils.bytesToString(headerFuncCode), ModbusDataUtils.bytesToString(requestBytes));
        }

        // The function code is matched as a signed byte; every case constant is below 0x80.
        switch (headerFuncCode[7]) {
            case READ_COIL_FUNC_CODE:
                responseBytes = processReadMultipleBits(READ_COIL_FUNC_CODE, requestBytes, coilsAddressMap);
                break;

            case READ_DISCRETE_INPUT_FUNC_CODE:
                responseBytes = processReadMultipleBits(READ_DISCRETE_INPUT_FUNC_CODE, requestBytes, discreteAddressMap);
                break;

            case READ_HOLDING_REGISTERS_FUNC_CODE:
                responseBytes = processReadMultipleRegisters(READ_HOLDING_REGISTERS_FUNC_CODE, requestBytes, holdingRegAddressMap);
                break;

            case READ_INPUT_REGISTERS_FUNC_CODE:
                responseBytes = processReadMultipleRegisters(READ_INPUT_REGISTERS_FUNC_CODE, requestBytes, inputRegAddressMap);
                break;

            case WRITE_MULTIPLE_COILS_FUNC_CODE:
                responseBytes = processWriteMultipleBits(WRITE_MULTIPLE_COILS_FUNC_CODE, requestBytes, coilsAddressMap);
                break;

            case WRITE_MULTIPLE_REGISTERS_FUNC_CODE:
                responseBytes = processWriteMultipleRegisters(WRITE_MULTIPLE_REGISTERS_FUNC_CODE, requestBytes, holdingRegAddressMap);
                break;

            case WRITE_SINGLE_COIL_FUNC_CODE:
                responseBytes = processWriteSingleBit(WRITE_SINGLE_COIL_FUNC_CODE, requestBytes, coilsAddressMap);
                break;

            case WRITE_SINGLE_REGISTER_FUNC_CODE:
                responseBytes = processWriteSingleRegister(WRITE_SINGLE_REGISTER_FUNC_CODE, requestBytes, holdingRegAddressMap);
                break;

            default:
                logger.error("Invalid command from {}: command {}", remoteAddress, headerFuncCode[7] & 0xFF);
                // Exception responses set the high bit of the function code; exception code 1
                // means the function is not supported.
                responseBytes = createError(0x80 + headerFuncCode[7], 0x01);
                break;
        }

        // The reply header is 7 bytes: transaction ID, protocol ID, length and unit ID. The
        // response PDU follows it.
        byte[] adu = new byte[7 + responseBytes.length];

        //  Copy the transaction and Protocol ID
        System.arraycopy(headerFuncCode, 0, adu, 0, 4);

        //  Copy the length
        ModbusDataUtils.unsignedShortToBytes(responseBytes.length + 1, adu, 4);

        //  insert the unit ID
        adu[6] = headerFuncCode[6];

        //  Copy the response bytes
        System.arraycopy(responseBytes, 0, adu, 7, responseBytes.length);

        if (debug)
            logger.debug("{}: Response bytes: {}", remoteAddress, ModbusDataUtils.bytesToString(adu));

        writeBytes(adu);

    }

    private void writeBytes(byte[] data) throws IOException
    {
        clientSocket.getOutputStream().write(data, 0, data.length);
        clientSocket.getOutputStream().flush();
    }

    /**
     * Blocks until exactly numBytes bytes have arrived. Partial reads are accumulated, because a
     * single read may return fewer bytes than requested.
     */
    private byte[] readBytes(int numBytes, int timeout) throws IOException
    {
        byte[] retval = new byte[numBytes];
        int nb;
        int numRead = 0;

        // The timeout applies to each read call, not to the whole loop.
        clientSocket.setSoTimeout(timeout);

        try {
            do {
                nb = clientSocket.getInputStream().read(retval, numRead, retval.length - numRead);
                // End of stream is turned into an IOException, which run reports and then closes
                // the connection.
                if (nb < 0)
                    throw new IOException("Socket closed");

                numRead += nb;
            } while (numRead < retval.length);
        }
        finally
        {
            // Restored in finally so that a timed-out body read does not leave the timeout set.
            clientSocket.setSoTimeout(0);
        }

        return retval;

    }

    /**
     * Builds an exception PDU of two bytes: the function code with its high bit set, then the
     * exception code.
     */
    private byte[] createError(int errCode, int exCode)
    {
        byte[] errBytes = new byte[2];
        errBytes[0] = (byte)(errCode & 0xFF);
        errBytes[1] = (byte)(exCode & 0xFF);

        return errBytes;
    }

    /**
     * Shared by read coils and read discrete inputs, which differ only in the address map passed
     * in. Every requested address must have an entry in the map, or the whole request fails.
     */
    private byte[] processReadMultipleBits(byte funcCode, byte[] request, HashMap<Integer, ModbusAddressMap> addressMap)
    {
        if (request.length < 4) {
            logger.error("{}: Request too short. Length = {} Func code = {}", remoteAddress, request.length, funcCode);
            // Exception code 3 (illegal data value) is used for malformed or out-of-range request
            // fields throughout this class.
            return createError(0x80 + funcCode, 0x03);
        }

        int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
        int numBits = ModbusDataUtils.bytesToUnsignedShort(request, 2);

        // Up to 2000 bits, so the byte count of the response fits in its one byte.
        if (numBits < 1 || numBits > 2000)
        {
            logger.error("{}: Invalid number of bits for Read Coil. Num bits = {} Func code = {}", remoteAddress, numBits, funcCode);
            return createError(0x80 + funcCode, 0x03);
        }

        boolean[] bits = new boolean[numBits];

        for (int i=0; i < numBits; i++) {
            // Each bit has its own map entry, so a gap anywhere in the range returns exception
            // code 2 and no data is sent.
            ModbusAddressMap map = addressMap.get(address + i);
            if (map == null) {
                logger.error("{}: Address {} not found for coils. Func code = {}", remoteAddress, (address + i), funcCode);
                return createError(0x80 + funcCode, 0x02);
            }

            //  bits are stored as doubles so just need to get the double value and translate it to 0 or 1.
            double val = map.readDoubleValue();
            // A NaN value is reported as exception code 4 (server device failure) rather than
            // being read as set.
            if (Double.isNaN(val)) {
                logger.error("{}: Address {} has bad value. Func code = {}", remoteAddress, (address + i), funcCode);
                return createError(0x80 + funcCode, 0x04);
            }

            // Any non-zero value counts as on, with equality tested through DoubleMath instead of
            // ==.
            bits[i] = !DoubleMath.EqualTo(val, 0.0);
        }

        //  Convert entire array to bytes
        byte[] byteVal = ModbusDataUtils.bitsToBytes(bits, 0, numBits);

        //  Create the response
        byte[] response = new byte[2 + byteVal.length];
        response[0] = funcCode;
        // The byte count fits in one byte because numBits is capped at 2000.
        response[1] = (byte) (byteVal.length & 0xFF);
        System.arraycopy(byteVal, 0, response, 2, byteVal.length);

        if (debug)
            logger.debug("{}: Read Coil/Disceret. Func code = {}  Starting Address = {} Num Bits: {} Value = ({})",remoteAddress, funcCode, address, numBits, ModbusDataUtils.bytesToString(byteVal, 0, byteVal.length));

        return response;
    }

    /**
     * Any non-zero value in the request turns the coil on, so 0xFF00 and 0x0001 both write 1.0. On
     * success the reply is the function code followed by the request bytes.
     */
    private byte[] processWriteSingleBit(byte funcCode, byte[] request, HashMap<Integer, ModbusAddressMap> addressMap)
    {
        if (request.length < 4) {
            logger.error("{}: Request too short. Length = {} Func code = {}", remoteAddress, request.length, funcCode);
            return createError(0x80 + funcCode, 0x03);
        }

        int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
        int value = ModbusDataUtils.bytesToUnsignedShort(request, 2);

        ModbusAddressMap map = addressMap.get(address);
        if (map == null) {
            logger.error("{}: Address {} not found for Coils", remoteAddress, address);
            return createError(0x80 + funcCode, 0x02);
        }

        //  Write bit to the mapped value
        map.writeValue((value != 0 ? 1.0 : 0.0));

        byte[] response = new byte[1 + request.length];
        response[0] = funcCode;
        System.arraycopy(request, 0, response, 1, request.length);

        if (debug)
            logger.debug("{}: Write coil. Address = {} Value = {} ({})",remoteAddress, address, value, ModbusDataUtils.bytesToString(request, 2, 2));


        return response;
    }

    private byte[] processWriteMultipleBits(byte funcCode, byte[] request, HashMap<Integer, ModbusAddressMap> addressMap)
    {
        // Five bytes are needed before the data: address, quantity and byte count.
        if (request.length < 5) {
            logger.error("{}: Request too short. Length = {} Func code = {}", remoteAddress, request.length, funcCode);
            return createError(0x80 + funcCode, 0x03);
        }

        int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
        int numBits = ModbusDataUtils.bytesToUnsignedShort(request, 2);

        // The declared byte count is checked against the body actually received, so the copy below
        // stays inside the request array.
        int numBytes = request[4] & 0xFF;

        if (request.length < 5 + numBytes) {
            logger.error("{}: Byte count {} exceeds request length {}. Func code = {}", remoteAddress, numBytes, request.length, funcCode);
            return createError(0x80 + funcCode, 0x03);
        }

        byte[] byteValues = new byte[numBytes];
        System.arraycopy(request, 5, byteValues, 0, numBytes);

        if (numBits < 1) {
            logger.error("{}: Invalid number of bits for write multiple coil. Address = {} Number of Bits = {}", remoteAddress, address, numBits);
            return createError(0x80 + funcCode, 0x03);
        }


        // curAddress advances one address per bit across all data bytes, so bit n of the request
        // goes to address + n.
        int curAddress = address;
        int numBitsWritten = 0;

        //  Convert All the bytes to boolean array
        for (int i = 0; i < byteValues.length; i++) {
            boolean[] vals = ModbusDataUtils.byteToBits(byteValues[i]);

            int valIdx = 0;
            // Stops once numBits coils are written, so unused bits in the last byte are never
            // applied.
            while (numBitsWritten < numBits && valIdx < vals.length) {

                ModbusAddressMap map = addressMap.get(curAddress);
                if (map == null) {
                    logger.error("{}: Address {} not found for Coils", remoteAddress, curAddress);
                    // Coils written before a missing address keep their new values, even though
                    // the client receives an exception.
                    return createError(0x80 + funcCode, 0x02);
                }

                //  Write bit to the mapped value
                map.writeValue(vals[valIdx] ? 1.0 : 0.0);

                curAddress++;
                numBitsWritten++;
                valIdx++;
            }
        }


        // The reply echoes the function code, starting address and quantity, which are the first
        // four request bytes.
        byte[] response = new byte[5];
        response[0] = funcCode;
        System.arraycopy(request, 0, response, 1, 4);

        if (debug)
            logger.debug("{}: Write Multiple Coils. Address = {} Number of Bits = {} Value = {}",remoteAddress, address, numBits, ModbusDataUtils.bytesToString(byteValues));

        return response;
    }

    /**
     * Shared by read holding registers and read input registers. Each map entry can span several
     * registers, and its bytes are placed at the entry's offset in the reply. For example, reading
     * 4 registers from 100 with a two-register entry at 100 fills bytes 0 to 3 and moves the
     * cursor to 102.
     */
    private byte[] processReadMultipleRegisters(byte funcCode, byte[] request, HashMap<Integer, ModbusAddressMap> addressMap)
    {
        if (request.length < 4) {
            logger.error("{}: Request too short. Length = {} Func code = {}", remoteAddress, request.length, funcCode);
            return createError(0x80 + funcCode, 0x03);
        }

        int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
        int numRegs = ModbusDataUtils.bytesToUnsignedShort(request, 2);

        // Up to 125 registers, so the byte count of the response fits in its one byte.
        if (numRegs < 1 || numRegs > 125) {
            logger.error("{}: Invalid number of registers for read holding registers. Address = {}  Number of registers = {}",remoteAddress, address , numRegs);
            return createError(0x80 + funcCode, 0x03);
        }
        // maxAddress is exclusive; the loop ends once the cursor reaches or passes it.
        int curAddress = address;
        int maxAddress = curAddress + numRegs;
        // Each register is two bytes in the reply, so at most 250 data bytes are returned.
        int numBytes = 2 * numRegs;

        byte[] values = new byte[numBytes];

        int valueBytesIdx = 0;
        //  Loop through each address until we are done with the request
        while (curAddress < maxAddress) {
            //  Get the value at the address
            ModbusAddressMap map = addressMap.get(curAddress);
            if (map == null) {
                logger.error("{}: Address {} not found for registers. Func code = {}", remoteAddress, curAddress, funcCode);
                return createError(0x80 + funcCode, 0x02);
            }
            int mapRegs = map.numRegisters();

            //  Read the value and put it into the result array
            try {
                // A false result is only logged; the loop continues and the reply carries whatever
                // bytes the entry produced.
                if (!map.readValueBytes(values, valueBytesIdx)) {
                    logger.error("{}: Incomplete read attempt at address {}. Func code = {}", remoteAddress, curAddress, funcCode);
                }

                valueBytesIdx += mapRegs * 2;
                curAddress += mapRegs;

            } catch (Exception ex) {
                logger.error("{}: Error reading at value: {}", remoteAddress, ex.getMessage());
                return createError(0x80 + funcCode, 0x04);
            }
        }

        //  Create the response
        byte[] response = new byte[2 + values.length];
        response[0] = funcCode;
        // The byte count is twice numRegs, which the 125 cap keeps within one byte.
        response[1] = (byte) (values.length & 0xFF);
        System.arraycopy(values, 0, response, 2, values.length);

        if (debug)
            logger.debug("{}: Read Registers Address = {} Func Code = {} Number of registers = {} Response = {}", remoteAddress, address, funcCode, numRegs,
                    ModbusDataUtils.bytesToString(values));

        return response;
    }

    /**
     * Writes the two value bytes (request bytes 2 and 3) into an entry that must span exactly one
     * register. Entries spanning several registers are rejected with exception code 2 and are not
     * written.
     */
    private byte[] processWriteSingleRegister(byte funcCode, byte[] request, HashMap<Integer, ModbusAddressMap> addressMap)
    {
        if (request.length < 4) {
            logger.error("{}: Request too short. Length = {} Func code = {}", remoteAddress, request.length, funcCode);
            return createError(0x80 + funcCode, 0x03);
        }

        int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);

        ModbusAddressMap map = addressMap.get(address);
        if (map == null) {
            logger.error("{}: Address {} not found for Holding registers",remoteAddress, address );
            return createError(0x80 + funcCode, 0x02);
        }

        if (map.numRegisters() != 1)
        {
            logger.error("{}: Invalid data type at address for write register. Address = {}",remoteAddress, address );
            return createError(0x80 + funcCode, 0x02);
        }

        byte[] value = new byte[2];
        System.arraycopy(request, 2, value, 0, 2);

        //  Write the register
        map.writeValueBytes(value, 0);

        //  Create the response
        byte[] response = new byte[5];
        response[0] = funcCode;
        // A successful reply echoes the address and the written value.
        System.arraycopy(request, 0, response, 1, 4);

        if (debug)
            logger.debug("{}: Write Holding Register: address = {} value = {}",remoteAddress, address, ModbusDataUtils.bytesToString(value));


        return response;
    }

    /**
     * Walks the address range as the register read does, stepping by each entry's register count
     * and taking two bytes per register from the request data.
     */
    private byte[] processWriteMultipleRegisters(byte funcCode, byte[] request, HashMap<Integer, ModbusAddressMap> addressMap)
    {
        if (request.length < 5) {
            logger.error("{}: Request too short. Length = {} Func code = {}", remoteAddress, request.length, funcCode);
            return createError(0x80 + funcCode, 0x03);
        }

        int address = ModbusDataUtils.bytesToUnsignedShort(request, 0);
        int numRegs = ModbusDataUtils.bytesToUnsignedShort(request, 2);
        int numBytes = request[4] & 0xFF;

        // The declared byte count must fit inside the received body. It is not checked against
        // numRegs, so the entries themselves consume the bytes they need.
        if (request.length < 5 + numBytes) {
            logger.error("{}: Byte count {} exceeds request length {}. Func code = {}", remoteAddress, numBytes, request.length, funcCode);
            return createError(0x80 + funcCode, 0x03);
        }

        byte[] values = new byte[numBytes];
        System.arraycopy(request, 5, values, 0, numBytes);

        if (numRegs < 1) {
            logger.error("{}: Invalid number of registers for write multiple register. Address = {} Number of registers = {}",remoteAddress, address, numRegs);
            return createError(0x80 + funcCode, 0x03);
        }

        int curAddress = address;
        int maxAddress = curAddress + numRegs;

        int valuesBytesIdx = 0;

        //  Loop through each address until we are done with the request
        while (curAddress < maxAddress) {
            //  Get the value at the address
            ModbusAddressMap map = addressMap.get(curAddress);
            if (map == null) {
                logger.error("{}: Address {}  not found for registers. Func code = {}", remoteAddress, curAddress, funcCode);
                return createError(0x80 + funcCode, 0x02);
            }

            int mapRegs = map.numRegisters();

            //  Write the values in the array to the locations
            try {
                // A false result is only logged, and the loop moves on to the next entry.
                if (!map.writeValueBytes(values, valuesBytesIdx)) {
                    logger.error("{}: Incomplete write attempt at address {} Func code = {}", remoteAddress, curAddress, funcCode);
                }
                valuesBytesIdx += mapRegs * 2;
                curAddress += mapRegs;
            } catch (Exception ex) {
                logger.error("{}: Error reading at value: {}", remoteAddress, ex.getMessage());
                return createError(0x80 + funcCode, 0x02);
            }
        }

        //  Create the response
        byte[] response = new byte[5];
        response[0] = funcCode;
        System.arraycopy(request, 0, response, 1, 4);

        if (debug)
            logger.debug("{}: Write Multiple Register Address = {} Func Code = {} Num Registers = {} Value = {}",remoteAddress, address, funcCode, numRegs, ModbusDataUtils.bytesToString(values));


        return response;
    }
}
