/*
 * A generic ServiceConnection that keeps the binder handed over by a bound service, typed as the
 * caller's binder class T, and clears it on disconnect, so isConnected reports whether a binder is
 * currently held.
 */
package com.melvoto.blacklibraryaudio.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class GenericServiceConnection<T extends IBinder> implements ServiceConnection {

    protected T binder;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Util.log("Service connected " + name.getClassName());
        // The cast is unchecked, so a service returning another binder type fails with
        // ClassCastException where getBinder's result is used.
        binder = (T) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Util.log("Service connected " + name.getClassName());
        binder = null;
    }

    public boolean isConnected() {
        return binder != null;
    }

    public T getBinder() {
        return binder;
    }
}
