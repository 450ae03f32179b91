package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's CastStateListener (play-services-cast-framework). The state is
 * one of the CastState constants.
 */
public interface CastStateListener {
    void onCastStateChanged(int newState);
}
