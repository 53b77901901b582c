/*
 * Reads and writes a scene list stored as a JSON array in which each element is a single-key
 * object mapping a scene name to its unit. decode reads "<dir>/scenes.json", unwraps each element
 * and copies the key into the unit's transient name, which Gson never sets. encode reverses this
 * by wrapping each unit in a one-entry map keyed by its name. The list is filled only by decode,
 * so a structure made with new encodes to an empty array.
 */
package com.soldelix.tonot.libmediaeffect.scene;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.winom.olog.Log;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@NBSInstrumented
public class LQEffectSceneStructure {
    public static final String Scenes = "scenes.json";

    private ArrayList<LQEffectSceneUnit> mScenes = new ArrayList();

    /**
     * structureName is a directory path. An empty file makes Gson return null, and the loop then
     * fails; that failure is caught like any other error, logged, and turned into null rather than
     * a partial structure.
     */
    public static LQEffectSceneStructure decode(String structureName) {
        try (JsonReader jsr = new JsonReader(new FileReader( structureName + "/" + Scenes))) {
            Type decodeType = new TypeToken<ArrayList<Map<String, LQEffectSceneUnit>>>() {

            }.getType();
            Gson gson = new Gson();
            ArrayList<Map<String, LQEffectSceneUnit>> encodeList = (ArrayList<Map<String, LQEffectSceneUnit>>)NBSGsonInstrumentation.fromJson(gson,jsr, decodeType);
            LQEffectSceneStructure decodeStructure = new LQEffectSceneStructure();
            for (Map<String, LQEffectSceneUnit> sceneUnit : encodeList) {
                //ensure scene unit is valid: each entry must hold exactly one named scene unit
                if (sceneUnit.size() != 1) {
                    Log.error("LQEffectSceneStructure", "decode " + structureName + " invalid scene unit");
                    return null;
                }
                Map.Entry<String, LQEffectSceneUnit> unit_entry = sceneUnit.entrySet().iterator().next();
                LQEffectSceneUnit unit = unit_entry.getValue();
                // For example, [{"intro":{...}}] yields a unit named intro. Without this step the
                // name would stay null, and encode would lose it.
                unit.setName(unit_entry.getKey());
                decodeStructure.mScenes.add(unit);
            }
            return decodeStructure;
        } catch (Exception e) {
            Log.error("LQEffectSceneStructure", "decode " + structureName + " error " + e.toString());
            return null;
        }
    }

    public String encode() {
        ArrayList<Map<String, LQEffectSceneUnit>> encodeList = new ArrayList();
        for (LQEffectSceneUnit unit : mScenes) {
            Map<String ,LQEffectSceneUnit> unitMap = new HashMap<String ,LQEffectSceneUnit>();
            // Each unit gets its own one-entry map, so the output keeps list order and matches the
            // shape decode expects.
            unitMap.put(unit.getName(), unit);
            encodeList.add(unitMap);
        }
        Type encodeType = new TypeToken<ArrayList<Map<String, LQEffectSceneUnit>>>() {
        }.getType();
        Gson gson = new Gson();
        return NBSGsonInstrumentation.toJson(gson,encodeList, encodeType);
    }
}
