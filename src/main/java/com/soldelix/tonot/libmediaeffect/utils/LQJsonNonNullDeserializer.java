package com.soldelix.tonot.libmediaeffect.utils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.lang.reflect.Field;
import java.lang.reflect.Type;

@NBSInstrumented
public class LQJsonNonNullDeserializer<T> implements JsonDeserializer<T> {
    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // A fresh Gson without this deserializer, so parsing here does not call back into it;
            // nested objects go unchecked.
            Gson gson = new Gson();
            T t = NBSGsonInstrumentation.fromJson(gson,json, typeOfT);
            //if gson decode all fields succeed, all values in result object must not null.
            //specially, if a json field A encode null value, after gson decode, field A must be null.
            Field[] fields = t.getClass().getDeclaredFields();
            for (int i = 0; i < fields.length; ++i) {
                fields[i].setAccessible(true);
                if (fields[i].get(t) == null) {
                    throw new JsonParseException(t.getClass().getName() + " field " + fields[i].getName() + " can not be null");
                }
            }
            return t;
        }
        catch (Exception e) {
            // Every failure, including reflection errors or a JSON null, surfaces as
            // JsonParseException carrying only the message text.
            throw new JsonParseException(e.toString());
        }
    }
}
