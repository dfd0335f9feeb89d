/*
 * Holds shared static constants: the UUIDs of two services, each with a TX and an RX
 * characteristic, one descriptor UUID, and one sensor calibration command code.
 */
package com.pelvebex.utils;

import java.util.UUID;

public class Constants {

    /***** UUID */
    // 传感器服务和服务传输数据通道
    public static final UUID UUID_SMS_SERVICE = UUID.fromString("00000001-1212-efde-1523-785fef13d123");
    /**
     * The six service and characteristic UUIDs differ only in their first group, numbered 1 to 6
     * in service, TX, RX order for each service.
     */
    public static final UUID UUID_SMS_TX_CHARACTERISTIC = UUID.fromString("00000002-1212-efde-1523-785fef13d123");
    public static final UUID UUID_SMS_RX_CHARACTERISTIC = UUID.fromString("00000003-1212-efde-1523-785fef13d123");
    // 传输服务和服务传输数据通道
    public static final UUID UUID_WMS_SERVICE = UUID.fromString("00000004-1212-efde-1523-785fef13d123");
    public static final UUID UUID_WMS_TX_CHARACTERISTIC = UUID.fromString("00000005-1212-efde-1523-785fef13d123");
    public static final UUID UUID_WMS_RX_CHARACTERISTIC = UUID.fromString("00000006-1212-efde-1523-785fef13d123");

    public static final UUID UUID_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); // Descriptor固定值

    public static final int CMD_SENSOR_CALIBRATION = 100000001; // 传感器校准

}
