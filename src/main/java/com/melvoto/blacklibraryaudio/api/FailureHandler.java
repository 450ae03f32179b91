package com.melvoto.blacklibraryaudio.api;

/**
 * Told when a request to the product server could not be made or answered.
 */
public interface FailureHandler {
    void onFailure(Throwable t);
}
