/*
 * Converts between Date and the server's release date string for Gson, used through @JsonAdapter
 * on fields such as APIProduct's releaseDate.
 */
package com.melvoto.blacklibraryaudio.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes release dates in the server's UTC form, e.g. "2017-03-01T00:00:00.000Z".
 * The shared format is not thread-safe, so every use locks on it.
 */
public class DateGsonConverter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    /**
     * The trailing 'Z' is a quoted literal, not a zone pattern, so the zone comes only from the
     * setTimeZone call below.
     */
    public static final SimpleDateFormat RELEASE_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        // Without this, parse and format would use the device's zone and shift every date by that
        // zone's offset from UTC.
        RELEASE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        synchronized (RELEASE_DATE_FORMAT) {
            return new JsonPrimitive(RELEASE_DATE_FORMAT.format(src));
        }
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        synchronized (RELEASE_DATE_FORMAT) {
            try {
                return RELEASE_DATE_FORMAT.parse(json.getAsString());
            } catch (ParseException e) {
                // Wrapped so that Gson reports a bad date as a JSON parse failure.
                throw new JsonParseException(e);
            }
        }
    }
}
