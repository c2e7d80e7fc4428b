/*
 * Drops false values and forwards each true value downstream unchanged.
 */
package com.melnevio.presentation

import kotlinx.coroutines.flow.FlowCollector

internal class TrueOnlyCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) downstream.emit(value)
    }
}
