/*
 * Holds the settings a module's serial port is opened with: a device name, a UART path and a baud
 * rate, all fixed at construction. The private constructor leaves the two factory methods as the
 * only source of instances: the printer at 9600 baud and the RFID module at 115200, both under one
 * device name.
 */
package com.rscja.deviceapi;

/**
 * 各模块的串口配置：设备名，串口，波特率
 */
public class DeviceConfiguration {

    private static final String DEVICE_NAME = "HANDHELD";

    private final String deviceName;
    private final String uart;
    private final int baudrate;

    private DeviceConfiguration(String deviceName, String uart, int baudrate) {
        this.deviceName = deviceName;
        this.uart = uart;
        this.baudrate = baudrate;
    }

    /**
     * 打印机配置
     */
    public static DeviceConfiguration builderPrinterConfiguration() {
        return new DeviceConfiguration(DEVICE_NAME, "/dev/ttyMT1", 9600);
    }

    /**
     * RFID模块配置
     */
    public static DeviceConfiguration builderRFIDConfiguration() {
        return new DeviceConfiguration(DEVICE_NAME, "/dev/ttyMT2", 115200);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getUart() {
        return uart;
    }

    public int getBaudrate() {
        return baudrate;
    }
}
