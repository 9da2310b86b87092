/*
 * SDK exception with a numeric error code; wrapping another exception keeps it as the cause and
 * sets the code to DMErrorReturn.ERROR_DATA.
 */
package com.veltebex.vphone.exception;

import com.veltebex.vphone.config.DMErrorReturn;

public class DMException extends Exception {
    private final int errorCode;

    public DMException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DMException(Exception e) {
        super(e);
        this.errorCode = DMErrorReturn.ERROR_DATA;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
