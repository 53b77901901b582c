/*
 * Helpers that pick where a block runs: directly on the caller's thread, on an IO coroutine, or on
 * the main thread through MainScope. Each dispatch builds a fresh scope, so the returned Job or
 * Deferred is the only handle for cancelling it.
 */
package com.soldelix.tonot.common.utils

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 协程相关的扩展方法
 */

/**
 * 放在什么线程执行什么方法
 */
fun <R> executeBlock(inBackground: Boolean, f: () -> R): Deferred<R>? {
    return if (inBackground) CoroutineScope(Dispatchers.IO).async {
        f()
    } else {
        f()
        // In the foreground case the result of f is thrown away and null is returned, so only the
        // background path hands the value back.
        null
    }
}


/**
 * 在UI线程执行代码
 */
fun <R> executeBlockOnUiThread(f: () -> R) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f()
    } else {
        MainScope().launch {
            f()
        }
    }
}

/**
 * 总是在UI线程执行代码
 */
fun <R> executeBlockOnUiThreadAlways(f: () -> R) {
    MainScope().launch {
        f()
    }
}


/**
 * 在后台线程执行代码
 */
fun <R> executeBlockOnWorkThread(timeMillis: Long = 0, f: () -> R) = CoroutineScope(Dispatchers.IO).launch {
    if (timeMillis > 0) {
        delay(timeMillis)
    }
    f()
}

/**
 * 指定执行线程
 */
fun <R> executeBlockWith(inBackground: Boolean, f: () -> R): Job? {
    val isMainThread = Looper.getMainLooper() == Looper.myLooper()
    // The result is null whenever f already ran synchronously on the current thread, and a Job
    // only when the work was dispatched elsewhere.
    return if (inBackground) {
        if (isMainThread) {
            CoroutineScope(Dispatchers.IO).launch {
                f()
            }
        } else {
            f()
            null
        }
    } else {
        if (isMainThread) {
            f()
            null
        } else {
            MainScope().launch {
                f()
            }
        }
    }
}
