package app.logs;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import j.b0;
import j.v;

import java.util.Map;

import org.json.JSONObject;

/**
 * 网络请求体工厂类
 */
@NBSInstrumented
public final class JsonBodyFactory {
    public static final JsonBodyFactory instance = new JsonBodyFactory();

    private JsonBodyFactory() {
    }

    public final b0 createJsonBody(Map<String, ? extends Object> keysMapValues, String contentTypeFormat) {
        v mediaType = v.d(contentTypeFormat);
        JSONObject jsonObject = new JSONObject(keysMapValues);
        b0 body = b0.create(mediaType, NBSJSONObjectInstrumentation.toString(jsonObject));
        return body;
    }

    public static b0 createJsonBody$default(JsonBodyFactory jsonBodyFactory, Map map, String str, int obj, Object ptr) {
        if ((obj & 2) != 0) {
            str = "application/json";
        }

        return jsonBodyFactory.createJsonBody(map, str);
    }
}
