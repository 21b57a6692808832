// Stand-in for the UMP consent SDK's FormError (not served by any registry here).
// The stand-in consent flow never fails, so nothing here creates one.
package com.google.android.ump;

public class FormError {

    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
