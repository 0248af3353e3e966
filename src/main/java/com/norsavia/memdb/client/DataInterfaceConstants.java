/*
 * Wire-protocol values shared by the client call classes: a default server port, response status
 * bytes, a four-byte start-of-message marker, and one-byte request codes. Each call writes its
 * request code right after the marker.
 */
package com.norsavia.memdb.client;

public class DataInterfaceConstants {

    public static final int DEFAULT_SERVER_PORT = 5100;

    /**
     * Request codes below reuse these same small numbers. Status bytes appear only in replies and
     * request codes only in requests, so each is read by its position in the message.
     */
    public static final byte RESPONSE_SUCCESS = 0;
    public static final byte RESPONSE_FAILURE = 1;

    public static final byte[] START_OF_MESSAGE = new byte[]{10, 5, 10, 5};

    /* Request Codes */
    public static final byte PING_SERVER_REQUEST = 0;
    public static final byte CREATE_TAGS_REQUEST = 1;            //RESPONSE_SUCCESS / RESPONSE_FAILURE
    public static final byte GET_TAG_GROUPS_REQUEST = 2;         // RESP_SUCCESS -> [Int: Num Groups] {(Str: Tag Group Name)}
    public static final byte GET_TAGS_REQUEST = 3;
    public static final byte GET_REALTIME_VALUES_REQUEST = 4;
    public static final byte WRITE_VALUES_REQUEST = 5;
    public static final byte DELETE_TAGS_REQUEST = 6;            // RESP_SUCCESS / RESP_FAILURE
    public static final byte DELETE_TAG_GROUP_REQUEST = 7;       // RESP_SUCCESS / RESP_FAILURE
    public static final byte LISTEN_FOR_UPDATES_REQUEST = 8;

    public static final byte SET_TAG_DESCRIPTIONS_REQUEST = 9;
    public static final byte GET_TAG_DESCRIPTIONS_REQUEST = 10;
    /* Historical Data Calls */
    public static final byte HIST_CREATE_UPDATE_TABLE = 0x50;
    public static final byte HIST_DELETE_TABLE = 0x51;
    public static final byte HIST_DELETE_APP = 0x52;
    public static final byte HIST_APPEND_TABLE = 0x53;
    public static final byte HIST_GET_TABLE_TAG_INFO = 0x54;
    public static final byte HIST_GET_TABLE_VALUES_BY_TIME = 0x55;
    public static final byte HIST_GET_TABLE_VALUES_BY_NUM_ROWS = 0x56;
    public static final byte HIST_CLEAR_TABLE = 0x57;

    public static final String END_OF_UPDATES_TAG = "99999_END_OF_UPDATES";

    /* License Calls */
    public static final byte LICENSE_STATUS_REQUEST = 0x70;

}
