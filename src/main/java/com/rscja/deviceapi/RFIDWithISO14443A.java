/*
 * Lazily created singleton for the ISO14443A RF module, reached through getInstance_2; init and
 * free call the driver's ISO14443A functions and turn a return of 0 into true, any other value
 * into false.
 */
package com.rscja.deviceapi;

/**
 * ISO14443A射频模块
 */
public class RFIDWithISO14443A extends Device {

    private static RFIDWithISO14443A single = null;

    private RFIDWithISO14443A() {
    }

    /**
     * 获取实例对象
     */
    public static synchronized RFIDWithISO14443A getInstance_2() {
        if (single == null) {
            single = new RFIDWithISO14443A();
        }
        return single;
    }

    /**
     * 打开射频模块
     *
     * @return 是否成功
     */
    public synchronized boolean init() {
        return getDeviceAPI().ISO14443A_init() == 0;
    }

    /**
     * 关闭射频模块
     *
     * @return 是否成功
     */
    public synchronized boolean free() {
        return getDeviceAPI().ISO14443A_free() == 0;
    }
}
