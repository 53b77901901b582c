/*
 * Wraps a page material number with value equality, so two instances with the same number are
 * equal and hash alike. The Gson adapter writes the bare number and reads a JSON number back,
 * wrapping parse failures in JsonParseException.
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
 * Material of a page (album, sheet, layout, background, poster); General fits every material. Written to JSON as its number, like the page location.
 */
@JsonAdapter(LQPageMaterial.Serializer.class)
public final class LQPageMaterial {
    public static final LQPageMaterial General = new LQPageMaterial(0);

    private final int mValue;

    private LQPageMaterial(int value) {
        mValue = value;
    }

    /** A copy of {@code other}. */
    public LQPageMaterial(LQPageMaterial other) {
        // Throws NullPointerException when other is null.
        this(other.mValue);
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof LQPageMaterial && ((LQPageMaterial) o).mValue == mValue);
    }

    @Override
    public int hashCode() {
        return mValue;
    }

    @Override
    public String toString() {
        return "LQPageMaterial(" + mValue + ")";
    }

    static class Serializer implements JsonSerializer<LQPageMaterial>, JsonDeserializer<LQPageMaterial> {
        @Override
        public LQPageMaterial deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            try {
                int value = json.getAsInt();
                // A 0 yields the shared General instance and any other number a new one; for
                // example, 3 gives LQPageMaterial(3).
                return value == General.mValue ? General : new LQPageMaterial(value);
            } catch (RuntimeException e) {
                throw new JsonParseException("LQPageMaterial can not deserialize " + json, e);
            }
        }

        @Override
        public JsonElement serialize(LQPageMaterial value, Type type, JsonSerializationContext context) {
            // Serializes the int itself, so the JSON holds a plain number such as 0.
            return context.serialize(value.mValue);
        }
    }
}
