/*
 * Runs a block while holding a reentrant lock, so the same thread may nest calls without blocking
 * itself.
 */
package com.dortevex.soundcore.spplink.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * JVM锁实现 - 使用ReentrantLock
 */
class PlatformLock {
    private val lock = ReentrantLock()
    
    fun <T> withLock(block: () -> T): T {
        return lock.withLock {
            block()
        }
    }
}
