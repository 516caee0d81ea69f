/*
 * Checked exception raised when barcode data breaks its type's rules.
 */
package com.rscja.deviceapi.exception;

/**
 * 条形码数据无效异常
 */
public class PrinterBarcodeInvalidException extends Exception {

    public PrinterBarcodeInvalidException(String message) {
        super(message);
    }
}
