/*
 * Base of the module classes: each subclass reaches the one shared DeviceAPI through getDeviceAPI
 * and can record whether its module is powered.
 */
package com.rscja.deviceapi;

/**
 * 设备基类
 */
public abstract class Device {

    /**
     * 模块是否上电
     */
    private boolean powerOn = false;

    /**
     * 获取底层驱动接口
     */
    protected DeviceAPI getDeviceAPI() {
        return DeviceAPI.getInstance();
    }

    /**
     * 记录模块的上电状态
     *
     * @param on true为上电，false为下电
     */
    protected void setPowerOn(boolean on) {
        powerOn = on;
    }
}
