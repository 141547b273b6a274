/*
 * Small replacement of FastBle's BleException: why a connect, notify or write failed.
 */
package com.clj.fastble.exception;

public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { description=" + description + " }";
    }
}
