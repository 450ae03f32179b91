/*
 * A Fresco postprocessor that passes each decoded bitmap to the Palette library, which extracts
 * its colours asynchronously and reports them to a listener.
 */
package com.melvoto.blacklibraryaudio.utils;

import android.graphics.Bitmap;

import androidx.palette.graphics.Palette;

import com.facebook.imagepipeline.request.BasePostprocessor;

import java.lang.ref.WeakReference;

public class PalettePostProcessor extends BasePostprocessor {

    /**
     * The listener is held weakly so a pending image request does not keep it alive.
     */
    private final WeakReference<Palette.PaletteAsyncListener> asyncListenerWeakReference;

    public PalettePostProcessor(Palette.PaletteAsyncListener listener) {
        this.asyncListenerWeakReference = new WeakReference<>(listener);
    }

    @Override
    public void process(final Bitmap bitmap) {
        super.process(bitmap);
        final Palette.PaletteAsyncListener listener = asyncListenerWeakReference.get();
        // If the listener has been collected, the bitmap is still processed but no palette is
        // generated.
        if (listener == null) {
            return;
        }
        Palette.from(bitmap).generate(listener);
    }

    @Override
    public String getName() {
        return "PalettePostProcessor";
    }
}
