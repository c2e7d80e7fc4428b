/*
 * Fires the view model's upgrade hook with an ExpiryD1(1) trigger on every emission and ignores
 * the emitted value.
 */
package com.melnevio.presentation

import kotlinx.coroutines.flow.FlowCollector

internal class UpgradeHookCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.fireUpgradeHook(MainViewModel.UpgradeHookTrigger.ExpiryD1(1))
    }
}
