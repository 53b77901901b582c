/*
 * Holds a start timestamp, an end timestamp and a count, and can write itself into a UserConfig.
 * saveToUserConfig builds JSON with the shared Gson from GsonUtils, going through
 * NBSGsonInstrumentation when the object is a Gson, stores the string under config key 31 and then
 * calls save().
 */
package com.soldelix.bizteacher.model;

import com.google.gson.Gson;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import app.config2.UserConfig;

@NBSInstrumented
public class GroupReportMetaData {

    public long startTS;
    public long endTS;
    public int count;

    public void saveToUserConfig(UserConfig config) {
        Gson gson = GsonUtils.getGson();
        String tmp = !(gson instanceof Gson) ? gson.toJson(this) : NBSGsonInstrumentation.toJson(gson, this);
        config.setString(31, tmp);
        config.save();
    }
}
