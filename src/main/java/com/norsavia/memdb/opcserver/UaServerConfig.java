/*
 * Holds the OPC UA server settings and persists them by Java serialization to a single data file
 * that UaServer watches for changes. Setters store the values, but only enable and tcpPort set the
 * transient modified flag, which saveConfig clears after writing. loadConfig deserializes whatever
 * object the file holds. isEndpointsSame and isNamespaceSame compare two configs field by field.
 */
package com.norsavia.memdb.opcserver;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/*
 *  OPC UA Server Configuration
 */
public class UaServerConfig implements Serializable { 
    /**
     * Fixed version id; a different value makes files saved with the old one fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The file that loadConfig and saveConfig read and write and that UaServer watches.
     */
    final static File CONFIG_FILE = new File(PlatformSettings.GetDataLinkDirectory(), "opcuaserver.dat");

    /**
     * Off by default, so a fresh config does not start a server.
     */
    private boolean enable = false;
    public boolean isEnable() {
        return enable;  }
    public void setEnable(boolean enable){
        // Setting the value it already has leaves modified unchanged.
        if (this.enable == enable) return;
        this.enable = enable;
        modified = true;
    }

    private boolean enableTCP = true;
    public boolean isEnableTCP() {
        return enableTCP;  }
    public void setEnableTCP(boolean enableTCP){
        this.enableTCP = enableTCP;
    }

    /**
     * 4840 is the registered OPC UA TCP port.
     */
    private int tcpPort = 4840;
    public int getTcpPort() {
        return tcpPort;  }
    public void setTcpPort(int tcpPort){
        if (this.tcpPort == tcpPort) return;
        this.tcpPort = tcpPort;
        modified = true;
    }

    private boolean enableHTTPS = false;
    public boolean isEnableHTTPS() {
        return enableHTTPS;  }
    public void setEnableHTTPS(boolean enableHTTPS){
        this.enableHTTPS = enableHTTPS;
    }

    private int httpsPort = 8443;
    public int getHttpsPort() {
        return httpsPort;  }
    public void setHttpsPort(int httpsPort){
        this.httpsPort = httpsPort;
    }

    private boolean debug = false;
    public boolean isDebug() {
        return debug;  }
    public void setDebug(boolean debug){
        this.debug = debug;
    }

    /**
     * transient, so it is never written to the file and a loaded config starts with it false.
     */
    private transient boolean modified = false;
    public boolean isModified() {
        return modified;  }
        
    private boolean enableAnonymous = true;
    public boolean isEnableAnonymous() {
        return enableAnonymous;  }
    public void setEnableAnonymous(boolean enableAnonymous){
        this.enableAnonymous = enableAnonymous;
    }

    private boolean enableUserAuth = true;
    public boolean isEnableUserAuth() {
        return enableUserAuth;  }
    public void setEnableUserAuth(boolean enableUserAuth){
        this.enableUserAuth = enableUserAuth;
    }

    private boolean enableCertAuth = true;
    public boolean isEnableCertAuth() {
        return enableCertAuth;  }
    public void setEnableCertAuth(boolean enableCertAuth){
        this.enableCertAuth = enableCertAuth;
    }

    private boolean enableNoSignOrEncrypt = true;
    public boolean isEnableNoSignOrEncrypt() {
        return enableNoSignOrEncrypt;  }
    public void setEnableNoSignOrEncrypt(boolean enableNoSignOrEncrypt){
        this.enableNoSignOrEncrypt = enableNoSignOrEncrypt;
    }

    private boolean enableSignOnly = true;
    public boolean isEnableSignOnly() {
        return enableSignOnly;  }
    public void setEnableSignOnly(boolean enableSignOnly){
        this.enableSignOnly = enableSignOnly;
    }

    private boolean enableSignAndEncrypt = true;
    /**
     * null means nobody can log in by username; both UaServer's check and isValidUserCredential
     * reject in that case.
     */
    private UserCredential[] userCredentials;
    /**
     * UaServer applies a newly saved file to a running server only when this is true.
     */
    private boolean restartServer;


    public boolean isEnableSignAndEncrypt() {
        return enableSignAndEncrypt;  }
    public void setEnableSignAndEncrypt(boolean enableSignAndEncrypt){
        this.enableSignAndEncrypt = enableSignAndEncrypt;
    }

    public UserCredential[] getUserCredentials() {
        return userCredentials; }
    public void setUserCredentials(UserCredential[] userCredentials){
        this.userCredentials = userCredentials;
    }
    /**
     * True if any stored credential accepts the pair, so the order of entries does not change the
     * result.
     */
    public boolean isValidUserCredential(String user, String pass){
        if (userCredentials == null) return false;    // no access
        for (UserCredential cred : userCredentials)
            if (cred.isValidCredential(user, pass))
                return true;
        return false; 
    }

    public boolean isRestartServer() {
        return restartServer;  }
    public void setRestartServer(boolean restartServer){
        this.restartServer = restartServer;
    }

    /**
     * Empty arrays by default, so a fresh config has lengths that isNamespaceSame can compare.
     */
    private GriffinNodeInfo[] readOnlyNodes = new GriffinNodeInfo[0];
    public GriffinNodeInfo[] getReadOnlyNodes() {
        return readOnlyNodes; }
    public void setReadOnlyNodes(GriffinNodeInfo[] readOnlyNodes){
        this.readOnlyNodes = readOnlyNodes;
    }

    private GriffinNodeInfo[] readWriteNodes = new GriffinNodeInfo[0];
    public GriffinNodeInfo[] getReadWriteNodes() {
        return readWriteNodes; }
    public void setReadWriteNodes(GriffinNodeInfo[] readWriteNodes){
        this.readWriteNodes = readWriteNodes;
    }

    /**
     * Casts whatever object the file holds to this class. A missing file throws
     * FileNotFoundException and an object of another type throws ClassCastException.
     */
    static public UaServerConfig loadConfig() throws FileNotFoundException, IOException, ClassNotFoundException{
        try(FileInputStream fileStream = new FileInputStream(CONFIG_FILE);
                ObjectInputStream inStream = new ObjectInputStream(fileStream)){
            return (UaServerConfig)inStream.readObject();
        }
    }

    /**
     * modified is cleared only after the write completes; an exception leaves it as it was.
     */
    static public void saveConfig(UaServerConfig config) throws FileNotFoundException, IOException{
        try(ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(CONFIG_FILE))){
            outStream.writeObject(config);
        }
        config.modified = false;
    }

    /**
     * Compares only the settings that shape endpoints: login kinds, security modes, transports and
     * ports. debug, credentials, restartServer and node lists are left out.
     */
    public boolean isEndpointsSame(UaServerConfig other){
        return enableAnonymous == other.enableAnonymous &&
            enableCertAuth == other.enableCertAuth &&
            enableHTTPS == other.enableHTTPS &&
            enableNoSignOrEncrypt == other.enableNoSignOrEncrypt &&
            enableSignAndEncrypt == other.enableSignAndEncrypt &&
            enableSignOnly == other.enableSignOnly &&
            enableTCP == other.enableTCP &&
            enableUserAuth == other.enableUserAuth &&
            httpsPort == other.httpsPort &&
            tcpPort == other.tcpPort;
    }

    /**
     * Needs equal lengths, and every own node must equal some node in the other list, regardless
     * of order. Duplicates count once: [A, A] against [A, B] passes, since both A entries are
     * found.
     */
    public boolean isNamespaceSame(UaServerConfig other){
        if (readOnlyNodes.length != other.readOnlyNodes.length) return false;
        if (readWriteNodes.length != other.readWriteNodes.length) return false;

        for(GriffinNodeInfo ni: readOnlyNodes){
            boolean match = false;
            for(GriffinNodeInfo othNi: other.readOnlyNodes)
                if (ni.equals(othNi)){
                    match = true;
                    break;
                }
            if (!match) return false;
        }

        for(GriffinNodeInfo ni: readWriteNodes){
            boolean match = false;
            for(GriffinNodeInfo othNi: other.readWriteNodes)
                if (ni.equals(othNi)){
                    match = true;
                    break;
                }
            if (!match) return false;
        }

        return true;
    }
}
