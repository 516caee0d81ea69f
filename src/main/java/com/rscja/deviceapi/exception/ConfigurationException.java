package com.rscja.deviceapi.exception;

/**
 * 设备配置异常
 */
public class ConfigurationException extends Exception {
}
