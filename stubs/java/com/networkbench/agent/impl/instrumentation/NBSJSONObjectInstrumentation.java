// Stand-in for TingYun APM (com.networkbench) NBSJSONObjectInstrumentation; hands on to JSONObject.toString.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONObject;

public class NBSJSONObjectInstrumentation {
    public static String toString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
}
