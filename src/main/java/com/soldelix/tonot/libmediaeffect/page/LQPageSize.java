/*
 * Wraps a page size class number with value equality and a hash equal to the number. Its Gson
 * adapter writes the bare number and reads a JSON number into a new instance, wrapping parse
 * failures in JsonParseException.
 */
package com.soldelix.tonot.libmediaeffect.page;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * Size class of a page (album, sheet, layout, background, poster). Written to JSON as its number, like the page location.
 */
@JsonAdapter(LQPageSize.Serializer.class)
public final class LQPageSize {
    private final int mValue;

    private LQPageSize(int value) {
        mValue = value;
    }

    /** A copy of {@code other}. */
    public LQPageSize(LQPageSize other) {
        // Throws NullPointerException when other is null.
        this(other.mValue);
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof LQPageSize && ((LQPageSize) o).mValue == mValue);
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    @Override
    public String toString() {
        return "LQPageSize(" + mValue + ")";
    }

    static class Serializer implements JsonSerializer<LQPageSize>, JsonDeserializer<LQPageSize> {
        @Override
        public LQPageSize deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            try {
                int value = json.getAsInt();
                // No shared instances exist, so each parsed value is a new object and must be
                // compared with equals.
                return new LQPageSize(value);
            } catch (RuntimeException e) {
                throw new JsonParseException("LQPageSize can not deserialize " + json, e);
            }
        }

        @Override
        public JsonElement serialize(LQPageSize value, Type type, JsonSerializationContext context) {
            // Writes the int itself, so 2 becomes the JSON number 2.
            return context.serialize(value.mValue);
        }
    }
}
