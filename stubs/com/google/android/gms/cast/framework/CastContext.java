package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast framework's CastContext (play-services-cast-framework). The real one loads
 * a module from Google Play services, which does not exist here. This one holds a SessionManager
 * with no session until a test starts one (SessionManager.startSessionForTest), and reports cast
 * state changes. There is one instance per application object, so each Robolectric test, which
 * gets a new application, starts with no session and no listeners.
 */
public class CastContext {

    private static CastContext sharedInstance;

    private final Context appContext;
    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    private CastContext(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sharedInstance == null || sharedInstance.appContext != appContext) {
            sharedInstance = new CastContext(appContext);
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    /**
     * Visibility of the app's screens is not tracked here: the app counts as visible.
     */
    public boolean isAppVisible() {
        return true;
    }

    void setCastState(int newState) {
        if (castState != newState) {
            castState = newState;
            for (CastStateListener listener : castStateListeners) {
                listener.onCastStateChanged(newState);
            }
        }
    }
}
