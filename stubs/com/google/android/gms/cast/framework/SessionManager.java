package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cast framework's SessionManager (play-services-cast-framework). There is no
 * cast device here, so no session exists until a test's own call to startSessionForTest starts
 * one, as if the user had picked a device. Listeners are called on the calling thread.
 */
public class SessionManager {

    private final CastContext castContext;
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;
    private int sessionCount;

    SessionManager(CastContext castContext) {
        this.castContext = castContext;
    }

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    /**
     * For tests only: connects to a receiver, as when the user picks a cast device. Listeners get
     * onSessionStarting, then onSessionStarted; the cast state goes to CONNECTING, then CONNECTED.
     * An existing session is ended first.
     */
    public CastSession startSessionForTest() {
        if (currentSession != null) {
            endCurrentSession(true);
        }
        CastSession session = new CastSession("session-" + (++sessionCount));
        castContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarting(session);
        }
        currentSession = session;
        castContext.setCastState(CastState.CONNECTED);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionStarted(session, session.getSessionId());
        }
        return session;
    }

    /**
     * Ends the current session, if any. Listeners get onSessionEnding, then onSessionEnded with
     * no error; by then there is no current session. The session's RemoteMediaClient keeps its
     * last status, as the real one does, so a player can still stop through it.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnding(session);
        }
        currentSession = null;
        session.setConnected(false);
        castContext.setCastState(CastState.NOT_CONNECTED);
        for (SessionManagerListener<CastSession> listener : listeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
