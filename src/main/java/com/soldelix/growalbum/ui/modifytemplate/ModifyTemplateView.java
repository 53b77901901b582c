/*
 * Five no-argument callbacks that report load, template-change and avatar-update outcomes.
 */
package com.soldelix.growalbum.ui.modifytemplate;

public interface ModifyTemplateView {
    void loadSuccess();

    void modifyTemplateError();

    void modifyTemplateSuccess();

    void updateAvatarError();

    void updateAvatarSuccess();
}
