/*
 * Checked exception carrying a numeric error code for onboarding failures.
 */
package com.telrivik.skitracks.onboarding;

public class UserServiceException extends Exception {
    private final int errorCode;

    /**
     * Leaves the message null and carries only the code.
     */
    public UserServiceException(int errorCode) {
        this.errorCode = errorCode;
    }

    public UserServiceException(int errorCode, String message, Throwable throwable) {
        // The code is appended to the message, e.g. code 101 with "bad login" gives "bad login
        // (101)".
        super(message + " (" + errorCode + ")", throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
