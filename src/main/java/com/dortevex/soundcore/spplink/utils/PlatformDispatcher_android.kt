/*
 * Creates a dispatcher that runs on one named thread, and later closes it to release that thread.
 */
package com.dortevex.soundcore.spplink.utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.newSingleThreadContext

// JVM 实现
fun createSingleThreadDispatcher(name: String): CoroutineDispatcher {
    return newSingleThreadContext(name)
}

fun closeSingleThreadDispatcher(dispatcher: CoroutineDispatcher) {
        try {
            // Other dispatcher types are ignored, and any exception from close is swallowed.
            if (dispatcher is ExecutorCoroutineDispatcher) {
                dispatcher.close()
            }
        } catch (e: Exception) {
            // failures while closing are ignored
        }
    
}
