/*
 * Unchecked error whose message is meant for the caller, as the holiday-item query's shortfall
 * shows.
 */
package com.engine.common.exception;

public class AttendanceRunTimeException extends RuntimeException {

    public AttendanceRunTimeException(String message) {
        super(message);
    }
}
