/*
 * A Gson TypeAdapterFactory that wraps Gson's normal adapter for classes in exactly one package
 * and rejects decoded objects that have null fields. Types in any other package, including
 * subpackages, and types with no package get the delegate unchanged. After the delegate reads an
 * object, each declared field with SerializedName is checked by reflection unless it carries
 * LQJsonFieldNullAble(true). A null value makes read throw an IOException, while write passes
 * straight through.
 */
package com.soldelix.tonot.libmediaeffect.utils;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.winom.olog.Log;
import java.io.IOException;
import java.lang.reflect.Field;

public final class LQJsonNonNullDeserializerAdapterFactory implements TypeAdapterFactory {
    private String mPackageName;

    public LQJsonNonNullDeserializerAdapterFactory(String packageName) {
        mPackageName = packageName;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so calling the delegate does not re-enter this
        // wrapper.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

        if (null != type.getRawType().getPackage()) {
            final String packageName = type.getRawType().getPackage().getName();
            // compareTo returning 0 means exact string equality, so "a.b.c" does not match a
            // configured "a.b".
            if (null == packageName
                    || packageName.compareTo(mPackageName) != 0) {
                return delegate;
            }
        }
        else {
            return delegate;
        }

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                T t = delegate.read(in);
                // A JSON null passes through as null; only fields inside a decoded object are
                // checked.
                if (null == t) {
                    return null;
                }

                //if gson decode all fields succeed, all values in result object must not null.
                //only fields annotated with SerializedName are checked, unless marked LQJsonFieldNullAble(true)
                //specially, if a json field A encode null value, after gson decode, field A must be null.
                Field[] fields = t.getClass().getDeclaredFields();
                // getDeclaredFields covers only the concrete class, so inherited fields are not
                // checked. Primitive fields are read as boxed values and never count as null.
                for (int i = 0; i < fields.length; ++i) {
                    if (null == fields[i].getAnnotation(SerializedName.class)) {
                        continue;
                    }

                    // LQJsonFieldNullAble(false) behaves like no annotation, so the field is still
                    // checked.
                    LQJsonFieldNullAble notNullAble = fields[i].getAnnotation(LQJsonFieldNullAble.class);
                    if (null != notNullAble
                            && notNullAble.value()) {
                        continue;
                    }

                    fields[i].setAccessible(true);
                    try {
                        if (fields[i].get(t) == null) {
                            Log.error("LQAlbumNonNullDeserializerAdapterFactory", t.getClass().getName() + " field " + fields[i].getName() + " null");
                            throw new IOException("LQAlbumNonNullDeserializerAdapterFactory " + t.getClass().getName() + " field " + fields[i].getName() + " null");
                        }
                    } catch (Exception e) {
                        Log.error("LQAlbumNonNullDeserializerAdapterFactory", e.toString());
                        throw new IOException("LQAlbumNonNullDeserializerAdapterFactory " + e.toString());
                    }
                }

                return t;
            }
        };
    }
}
