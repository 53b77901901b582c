// Stand-in for TingYun APM's bundled Gson TypeToken (com.networkbench.com.google.gson); same as Gson's TypeToken.
package com.networkbench.com.google.gson.reflect;

public class TypeToken<T> extends com.google.gson.reflect.TypeToken<T> {
    protected TypeToken() {
        super();
    }
}
