package com.melvoto.blacklibraryaudio.server;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.melvoto.blacklibraryaudio.download.BLDownloadManager;
import com.melvoto.blacklibraryaudio.utils.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves downloaded product files as audio at /product/{id}, so a cast receiver on the same
 * network can stream them. It listens on the device's Wi-Fi address, read at construction, on a
 * port the system picks; getListeningPort() tells which once started. Anything else is a 404.
 */
public class ProductStreamer extends NanoHTTPD {

    private static final String PRODUCT_PATH = "/product/";
    private static final String MIME_AUDIO_MPEG = "audio/mpeg";
    // A single range: "bytes=start-", "bytes=start-end" or "bytes=-suffixLength".
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d{0,18})-(\\d{0,18})");

    public ProductStreamer() {
        super(getWifiAddress(), 0);
    }

    /**
     * The Wi-Fi address as dotted IPv4. Without one the loopback address is used, so the streamer
     * never listens on every interface.
     */
    private static String getWifiAddress() {
        WifiManager wifi = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return "127.0.0.1";
        }
        // WifiInfo keeps the first byte of the address in the lowest bits.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.startsWith(PRODUCT_PATH)) {
            String id = uri.substring(PRODUCT_PATH.length());
            File file = BLDownloadManager.getProductFile(id);
            // An id is one path segment, so nothing outside the download folder is served.
            if (!id.contains("/") && file.isFile()) {
                try {
                    return serveFile(file, session.getHeaders().get("range"));
                } catch (IOException e) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Unable to read " + id);
                }
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private Response serveFile(File file, String range) throws IOException {
        long length = file.length();
        long start = 0, end = length - 1;
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = matcher != null && matcher.matches()
                && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty());
        if (partial) {
            if (matcher.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
            }
            if (start > end) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
        }

        FileInputStream in = new FileInputStream(file);
        in.getChannel().position(start);
        Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                MIME_AUDIO_MPEG, in, end - start + 1);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }
}
