/*
 * Base ViewModel with a Main-dispatcher scope cancelled in onCleared, while lanchOnUi launches
 * blocks in viewModelScope, which the lifecycle library cancels when the ViewModel is cleared.
 */
package com.soldelix.tonot.uibase.mvx.presenter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class BaseViewModel : ViewModel() {
    protected val className = this.javaClass.simpleName
    protected val scope = CoroutineScope(Dispatchers.Main)

    override fun onCleared() {
        super.onCleared()
        scope.cancel()
    }

    fun lanchOnUi(block: suspend CoroutineScope.() -> Unit) {
        viewModelScope.launch { block() }
    }
}
