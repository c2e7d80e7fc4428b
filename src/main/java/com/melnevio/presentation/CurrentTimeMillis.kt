/*
 * Supplies the wall-clock time in milliseconds as a no-argument function.
 */
package com.melnevio.presentation

object CurrentTimeMillis : (() -> Long) {
    override fun invoke(): Long = System.currentTimeMillis()
}
