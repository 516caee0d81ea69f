/*
 * Lazily created singleton for the PSAM module; init and free forward to DeviceAPI and report true
 * only when the driver returns 0, and all three methods synchronize on their class or instance.
 */
package com.rscja.deviceapi;

/**
 * PSAM卡模块
 */
public class PSAM extends Device {

    private static PSAM single = null;

    private PSAM() {
    }

    /**
     * 获取实例对象
     */
    public static synchronized PSAM getInstance() {
        if (single == null) {
            single = new PSAM();
        }
        return single;
    }

    /**
     * 打开PSAM模块
     *
     * @return 是否成功
     */
    public synchronized boolean init() {
        return getDeviceAPI().PSAM_init() == 0;
    }

    /**
     * 关闭PSAM模块
     *
     * @return 是否成功
     */
    public synchronized boolean free() {
        return getDeviceAPI().PSAM_free() == 0;
    }
}
