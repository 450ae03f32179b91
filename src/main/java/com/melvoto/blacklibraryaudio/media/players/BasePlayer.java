/*
 * Common base for players: it holds the current PlayerState, which starts at NONE, and the single
 * callback. Each state change goes through updateState so the callback is told.
 */
package com.melvoto.blacklibraryaudio.media.players;

public abstract class BasePlayer implements Player {
    protected PlayerState state;
    protected Callback callback;

    public BasePlayer() {
        state = PlayerState.NONE;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public PlayerState getState() {
        return state;
    }

    protected void updateState(PlayerState state) {
        this.state = state;
        if (callback != null) {
            this.callback.onPlayerStateChanged(this, state);
        }
    }

    @Override
    public void seekTo(int milliseconds) {
        // Seeking a finished player moves it back to PAUSED so it can be resumed. Subclasses call
        // this before doing their own seek.
        if (getState() == PlayerState.FINISHED) {
            updateState(PlayerState.PAUSED);
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
