/*
 * Template category holding a display name and an id; equality and the hash code use only the id.
 */
package com.soldelix.camera.ui.template;

public class TemplateGroup {
    public String name;
    public String id;

    public String getName() {
        return name;
    }
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires a non-null id and an argument that is a TemplateGroup.
        return this.id.equals( ((TemplateGroup)obj).id );
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

}
