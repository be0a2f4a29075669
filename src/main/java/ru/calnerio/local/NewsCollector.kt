/*
 * Stores each news view emitted by a flow in the view model's news property, replacing the
 * previous one.
 */
package ru.calnerio.local

import kotlinx.coroutines.flow.FlowCollector

import ru.calnerio.local.network.NewsView

internal class NewsCollector(private val viewModel: MemoViewModel) : FlowCollector<NewsView> {
    override suspend fun emit(view: NewsView) {
        viewModel.news = view
    }
}
