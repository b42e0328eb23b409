/*
 * Checked exception with a message only, no cause.
 */
package com.telmelix.base.sys;

/**
 * Thrown by Sys lookups when no registered provider offers a match.
 */
public class SysException extends Exception {

    public SysException(String message) {
        super(message);
    }
}
