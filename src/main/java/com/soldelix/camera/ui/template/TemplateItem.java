/*
 * Template entry holding the image path and title shown by the template adapter.
 */
package com.soldelix.camera.ui.template;

public class TemplateItem {
    public String imagePath;
    public String title;
    public String getTitle() {
        return title;
    }

    public String getImagePath() {
        return imagePath;
    }
}
