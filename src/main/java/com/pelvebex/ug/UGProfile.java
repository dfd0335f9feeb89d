/*
 * Integer status codes shared by the connection manager and its clients.
 */
package com.pelvebex.ug;

/**
 * Status codes passed to onConnectionStateChange.
 */
public class UGProfile {

    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DATA_SENSING_ON = 2;
    public static final int STATUS_DATA_SENSING_OFF = 3;

}
