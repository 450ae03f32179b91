/*
 * Turns a media source into a URL a cast device can fetch. A file URL is rewritten to the embedded
 * streamer's host and port under /product/ followed by the source id, and any other URI is passed
 * on unchanged. The callback is called synchronously, and only onURLAvailable is used.
 */
package com.melvoto.blacklibraryaudio.media.parser;

import android.webkit.URLUtil;

import com.melvoto.blacklibraryaudio.media.MediaPlayerService;
import com.melvoto.blacklibraryaudio.server.ProductStreamer;

public class FileUrlParser implements URLParser {
    private ProductStreamer streamer;

    public FileUrlParser(ProductStreamer streamer) {
        this.streamer = streamer;
    }

    @Override
    public void getCastUrlForMedia(MediaPlayerService.MediaSource source, Callback callback) {
        if (URLUtil.isFileUrl(source.getUri().toString())) {
            // Local files are served to the cast device through the embedded streamer
            String url = "http://" + streamer.getHostname() + ":" + streamer.getListeningPort();
            callback.onURLAvailable(url + "/product/" + source.getId());
        } else {
            // Non-file URIs, such as remote streams, are assumed to be reachable by the cast
            // device as they are.
            callback.onURLAvailable(source.getUri().toString());
        }
    }
}
