package com.melvoto.blacklibraryaudio.billing;

/**
 * A billing request that did not succeed, with its BillingResponseCode or one of BillingImpl's
 * local codes.
 */
public class IabException extends Exception {

    private final int response;

    public IabException(int response, String message) {
        this(response, message, null);
    }

    public IabException(int response, String message, Exception cause) {
        super(message + " (response: " + response + ")", cause);
        this.response = response;
    }

    public int getResponse() {
        return response;
    }
}
