/*
 * Playback states reported to listeners; getState returns MEDIA_NONE while unbound.
 */
package com.melvoto.blacklibraryaudio.media;

public enum MediaState {
    MEDIA_PLAYING,
    MEDIA_PREPARING,
    MEDIA_PAUSED,
    MEDIA_STOPPED,
    MEDIA_NONE
}
