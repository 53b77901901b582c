package com.soldelix.growalbum.model;

import java.util.HashMap;

/**
 * Collects the child element ids whose text could not be applied while a page was rendered
 * (the renderers put each failed id in elementMap, with the replacement md5 or "" as value).
 */
public class TextErrorItem {
    private HashMap<String, String> elementMap;

    public HashMap<String, String> getElementMap() {
        return elementMap;
    }

    public void setElementMap(HashMap<String, String> elementMap) {
        this.elementMap = elementMap;
    }
}
