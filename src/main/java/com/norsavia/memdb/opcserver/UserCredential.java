/*
 * Holds one user name and password pair for the OPC UA server's user name login. The pair is
 * immutable and Serializable, so it can be saved inside UaServerConfig's file.
 */
package com.norsavia.memdb.opcserver;

import java.io.Serializable;

/**
 * One user name and password that may log in to the OPC UA server. It is saved inside
 * UaServerConfig's file.
 */
public class UserCredential implements Serializable {

    /**
     * A fixed serialVersionUID keeps saved config files readable while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String username;
    private final String password;

    public UserCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The user name is matched without regard to case, as UaServer's lookup does, and the
     * password exactly.
     */
    public boolean isValidCredential(String user, String password) {
        // A null user or password gives false, because equalsIgnoreCase(null) and equals(null) are
        // both false.
        return username.equalsIgnoreCase(user) && this.password.equals(password);
    }
}
