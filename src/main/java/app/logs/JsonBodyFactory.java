/*
 * Builds OkHttp request bodies from a map by serializing it as a JSON object, using one shared
 * instance. The $default helper supplies the content type when the caller's mask marks it as
 * omitted, then delegates to createJsonBody.
 */
package app.logs;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import okhttp3.RequestBody;
import okhttp3.MediaType;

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

    public final RequestBody createJsonBody(Map<String, ? extends Object> keysMapValues, String contentTypeFormat) {
        MediaType mediaType = MediaType.parse(contentTypeFormat);
        JSONObject jsonObject = new JSONObject(keysMapValues);
        return RequestBody.create(mediaType, NBSJSONObjectInstrumentation.toString(jsonObject));
    }

    public static RequestBody createJsonBody$default(JsonBodyFactory jsonBodyFactory, Map map, String contentTypeFormat, int defaultMask, Object marker) {
        // Bit value 2 marks the second argument as omitted. A mask of 2 replaces whatever
        // contentTypeFormat was passed with "application/json", while a mask of 0 keeps it as
        // given.
        if ((defaultMask & 2) != 0) {
            contentTypeFormat = "application/json";
        }

        return jsonBodyFactory.createJsonBody(map, contentTypeFormat);
    }
}
