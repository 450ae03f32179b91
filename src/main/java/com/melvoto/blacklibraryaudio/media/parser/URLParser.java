/*
 * Contract for resolving a media source into a cast URL, answered through Callback.
 */
package com.melvoto.blacklibraryaudio.media.parser;

import com.melvoto.blacklibraryaudio.media.MediaPlayerService;

public interface URLParser {
    void getCastUrlForMedia(MediaPlayerService.MediaSource source, Callback callback);

    interface Callback {
        void onURLAvailable(String url);

        void onError(String error);
    }
}
