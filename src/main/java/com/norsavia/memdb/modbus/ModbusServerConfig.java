/*
 * Holds the Modbus server settings (enable flag, port, debug flag and four address tables) and
 * reads and writes them as one Java-serialized object in the data link directory. Scalar setters
 * mark the object modified only when the value changes, and saveConfig clears that mark after a
 * write.
 */
package com.norsavia.memdb.modbus;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ModbusServerConfig implements Serializable {

    /**
     * A fixed UID keeps previously saved files readable as long as field changes stay
     * serialization-compatible.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * ModbusServer watches this exact path and reloads when it changes.
     */
    static final File CONFIG_FILE = new File(PlatformSettings.GetDataLinkDirectory(), "modbusserver.dat");

    private boolean enable = false;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        if (this.enable == enable) {
            return;
        }
        this.enable = enable;
        modified = true;
    }

    /**
     * 502 is the standard Modbus TCP port.
     */
    private int port = 502;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        if (this.port == port) {
            return;
        }
        this.port = port;
        modified = true;
    }

    private ModbusAddressMap[] coils = new ModbusAddressMap[0];

    public ModbusAddressMap[] getCoils() {
        return coils;
    }

    /**
     * The array setters, unlike the scalar ones, never set modified.
     */
    public void setCoils(ModbusAddressMap[] coils) {
        this.coils = coils;
    }

    private ModbusAddressMap[] discreteInputs = new ModbusAddressMap[0];

    public ModbusAddressMap[] getDiscreteInputs() {
        return discreteInputs;
    }

    public void setDiscreteInputs(ModbusAddressMap[] discreteInputs) {
        this.discreteInputs = discreteInputs;
    }

    private ModbusAddressMap[] holdingRegisters = new ModbusAddressMap[0];

    public ModbusAddressMap[] getHoldingRegisters() {
        return holdingRegisters;
    }

    public void setHoldingRegisters(ModbusAddressMap[] holdingRegisters) {
        this.holdingRegisters = holdingRegisters;
    }

    private ModbusAddressMap[] inputRegisters = new ModbusAddressMap[0];

    public ModbusAddressMap[] getInputRegisters() {
        return inputRegisters;
    }

    public void setInputRegisters(ModbusAddressMap[] inputRegisters) {
        this.inputRegisters = inputRegisters;
    }
    
    private boolean debug = false;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        if (this.debug == debug) {
            return;
        }
        this.debug = debug;
        modified = true;
    }

    /**
     * Transient, so it is not written and reads false on any object returned by loadConfig.
     */
    private transient boolean modified = false;

    public boolean isModified() {
        return modified;
    }

    public static ModbusServerConfig loadConfig() throws FileNotFoundException, IOException, ClassNotFoundException {
        try (FileInputStream fileStream = new FileInputStream(CONFIG_FILE);
                ObjectInputStream inStream = new ObjectInputStream(fileStream)) {
            // A file holding another type fails with ClassCastException; every exception
            // propagates to the caller, which in ModbusServer is logged.
            return (ModbusServerConfig) inStream.readObject();
        }
    }

    public static void saveConfig(ModbusServerConfig config) throws FileNotFoundException, IOException {
        try (ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(CONFIG_FILE))) {
            outStream.writeObject(config);
        }
        // Reached only when the write succeeded, so a failed save leaves modified true; the write
        // also triggers a reload in any running ModbusServer after three seconds.
        config.modified = false;
    }

}
