/*
 * Stand-in for the Star device library's port exception (the library is not served by any
 * registry). getErrorCode() is -100 when the port is held by another user.
 */
package com.starmicronics.stario;

public class StarIOPortException extends Exception {

    private final int errorCode;

    public StarIOPortException(String message) {
        this(message, 0);
    }

    public StarIOPortException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
