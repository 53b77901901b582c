package com.soldelix.tonot.uibase.mvx.presenter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Gets (or creates) a ViewModel held by a ViewModelStoreOwner, the same instance for the same
 * owner, class and key. A null key uses the class's default key; a null factory uses the owner's
 * default factory.
 */
class ViewModelProviderHelper private constructor() {

    fun <T : ViewModel> getViewModel(
        owner: ViewModelStoreOwner,
        modelClass: Class<T>,
        key: String?,
        factory: ViewModelProvider.Factory?
    ): T {
        val provider = if (factory == null) ViewModelProvider(owner) else ViewModelProvider(owner, factory)
        return if (key == null) provider.get(modelClass) else provider.get(key, modelClass)
    }

    companion object {
        @JvmField
        val DEFAULT = ViewModelProviderHelper()

        operator fun <T : ViewModel> get(owner: ViewModelStoreOwner, modelClass: Class<T>): T =
            DEFAULT.getViewModel(owner, modelClass, null, null)
    }
}
