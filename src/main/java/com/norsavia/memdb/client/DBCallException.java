/*
 * Checked exception the call classes use to report a server error text, a wrapped cause, or both.
 */
package com.norsavia.memdb.client;

public class DBCallException extends Exception {
    public DBCallException(String err) {
        super(err);
    }

    public DBCallException(Exception ex) {
        super(ex);
    }

    public DBCallException(String msg, Exception ex) {
        super(msg, ex);
    }

}
