/*
 * Stores each emitted subscription view in the view model's subscription property, so the latest
 * emission overwrites earlier ones.
 */
package ru.calnerio.local

import kotlinx.coroutines.flow.FlowCollector

import ru.calnerio.local.network.SubscriptionView

internal class SubscriptionCollector(private val viewModel: MemoViewModel) :
    FlowCollector<SubscriptionView> {
    override suspend fun emit(view: SubscriptionView) {
        viewModel.subscription = view
    }
}
