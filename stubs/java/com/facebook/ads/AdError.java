// Stand-in for the Audience Network SDK (com.facebook.ads), which is not served to this build:
// only the members the app's ad managers call.
package com.facebook.ads;

/**
 * Why an ad load failed.
 */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
