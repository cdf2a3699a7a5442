/*
 * First-in first-out queue over a list: add appends at the end, and poll takes from the front.
 */
package com.dortevex.soundcore.spplink.utils

class SimpleQueue<T> {
    private val list = mutableListOf<T>()

    fun add(element: T) {
        list.add(element)
    }

    fun addAll(elements: Collection<T>) {
        list.addAll(elements)
    }

    fun clear() = list.clear()
    fun isEmpty() = list.isEmpty()

    /**
     * Returns null when empty; otherwise removeAt(0) shifts every remaining element down by one.
     */
    fun poll() = if (list.isEmpty()) {
        null
    } else {
        list.removeAt(0)
    }

    fun size() = list.size
}
