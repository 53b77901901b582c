/*
 * Lists the selectable engine models, each carrying a string that getValue returns, such as
 * "16k_0".
 */
package app.net.engine;

public enum EngineModelType {
    EngineModelType8K(0, "8k_0"),
    EngineModelType16K(1, "16k_0"),
    EngineModelType16KEN(2, "16k_en");

    private String value;
    EngineModelType(int id, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
