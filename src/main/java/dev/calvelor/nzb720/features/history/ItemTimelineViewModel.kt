/*
 * Loads an item's timeline: a repository stream feeds events continuously, while each load walks
 * the server's paginated history and publishes it only when the last page arrives. Loads run in
 * the class's own scope under a 45-second deadline and a 100-page cap, gathering pages in
 * refreshGenerationEvents. Until a load completes, and after any failure, the events visible
 * before it stay shown.
 */
package dev.calvelor.nzb720.features.history

import androidx.lifecycle.ViewModel
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.EventProvenance
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.PageCursor
import dev.calvelor.nzb720.core.model.TimelineEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

class ItemTimelineViewModel(
    private val repository: TimelineRepository,
    private val item: ItemRef,
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {
    /**
     * This is its own scope rather than viewModelScope, so onCleared and closeForTest must cancel
     * it. SupervisorJob keeps a failed load from cancelling the observer.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val mutableState = MutableStateFlow(ItemTimelineUiState())
    /**
     * Holds the cursor from the last response. It is null once history is complete or after a
     * failure, which makes loadMore do nothing.
     */
    private var nextPage: PageCursor? = null
    /**
     * Collects server events across the pages of the current load; the first page replaces it and
     * each later page merges in.
     */
    private var refreshGenerationEvents: List<TimelineEvent> = emptyList()

    val state: StateFlow<ItemTimelineUiState> = mutableState.asStateFlow()

    init {
        scope.launch {
            // collectLatest writes each emitted list straight into state, so it can replace events
            // while a load is running.
            repository.observe(item).collectLatest { events ->
                mutableState.value = mutableState.value.copy(events = events, isInitialLoading = false)
            }
        }
        refresh()
    }

    /**
     * Only records the filter; the events are neither reloaded nor changed.
     */
    fun setFilter(filter: TimelineFilter) {
        mutableState.value = mutableState.value.copy(filter = filter)
    }

    fun refresh() {
        load(continuation = null, resetFirstPage = true)
    }

    fun loadMore() {
        val continuation = nextPage ?: return
        // Skipped while any load runs, so two loops never add to refreshGenerationEvents at once.
        if (!mutableState.value.isLoadingMore && !mutableState.value.isRefreshing) {
            load(continuation = continuation, resetFirstPage = false)
        }
    }

    private fun load(continuation: PageCursor?, resetFirstPage: Boolean) {
        // A refresh is dropped, not queued, while another load is in progress.
        if (resetFirstPage && (mutableState.value.isRefreshing || mutableState.value.isLoadingMore)) return
        scope.launch {
            // This list is shown while pages are partial and restored on failure.
            val visibleEventsBeforeRefresh = mutableState.value.events
            mutableState.value = if (resetFirstPage) {
                mutableState.value.copy(isRefreshing = true, message = "Loading complete server history…")
            } else {
                mutableState.value.copy(isLoadingMore = true, message = "Loading complete server history…")
            }
            try {
                withTimeout(HISTORY_REFRESH_DEADLINE_MILLIS) {
                    val startedFromFirstPage = resetFirstPage
                    var page = continuation
                    var remainsFirstPage = startedFromFirstPage
                    val requestedPages = mutableSetOf<String>()
                    var pageCount = 0

                    while (true) {
                        // A repeated cursor would loop forever; require throws, and the generic
                        // failure branch handles it.
                        if (page != null && !requestedPages.add(page.opaqueValue)) {
                            require(false) { "History continuation repeated" }
                        }
                        pageCount += 1
                        // With the cap of 100, the 101st request fails here.
                        require(pageCount <= MAX_HISTORY_PAGES) { "History pagination exceeded the screen limit" }
                        val response = repository.refresh(item, page).getOrThrow()
                        // A refresh discards the previous generation, but a page reached through
                        // loadMore merges into it.
                        refreshGenerationEvents = if (remainsFirstPage) {
                            response.events
                        } else {
                            TimelineEventMerger.merge(refreshGenerationEvents, response.events)
                        }
                        remainsFirstPage = false
                        val responseContinuation = if (response.isComplete) null else response.nextPage
                        nextPage = responseContinuation
                        // For example, state [A, B] with B from SERVER_HISTORY and generation [B2,
                        // C] publishes merge([A], [B2, C]), deduplicated by identity and sorted.
                        val publishedEvents = if (response.isComplete) {
                            mutableState.value.events.filterNot { it.provenance == EventProvenance.SERVER_HISTORY }
                                .let { retained -> TimelineEventMerger.merge(retained, refreshGenerationEvents) }
                        } else {
                            visibleEventsBeforeRefresh
                        }
                        mutableState.value = mutableState.value.copy(
                            events = publishedEvents,
                            isInitialLoading = false,
                            isRefreshing = resetFirstPage && responseContinuation != null,
                            isLoadingMore = !resetFirstPage && responseContinuation != null,
                            hasMore = responseContinuation != null,
                            message = responseContinuation?.let { "Loading complete server history…" },
                        )
                        page = responseContinuation ?: break
                    }
                }
            } catch (_: TimeoutCancellationException) {
                // This catch must come before the CancellationException one, because
                // TimeoutCancellationException is a subclass of it and would otherwise be
                // rethrown.
                showBoundedFailure(
                    visibleEvents = visibleEventsBeforeRefresh,
                    message = "History did not finish before the screen deadline. Cached events remain visible; retry later.",
                )
            } catch (cancellation: CancellationException) {
                // Scope cancellation propagates here instead of showing a failure message.
                throw cancellation
            } catch (_: Exception) {
                showBoundedFailure(
                    visibleEvents = visibleEventsBeforeRefresh,
                    message = "Could not load complete history. Cached events remain visible; check the service and retry.",
                )
            }
        }
    }

    /**
     * Clears the generation and the cursor, so loadMore does nothing until another load sets a
     * cursor.
     */
    private fun showBoundedFailure(visibleEvents: List<TimelineEvent>, message: String) {
        refreshGenerationEvents = emptyList()
        nextPage = null
        mutableState.value = mutableState.value.copy(
            events = visibleEvents,
            isInitialLoading = false,
            isRefreshing = false,
            isLoadingMore = false,
            hasMore = false,
            message = message,
        )
    }

    fun closeForTest() {
        scope.cancel()
    }

    /**
     * Cancels the private scope, which stops the observer and any load.
     */
    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    private companion object {
        /**
         * The 45,000 ms limit covers a whole load across all its pages.
         */
        const val HISTORY_REFRESH_DEADLINE_MILLIS = 45L * 1_000L
        const val MAX_HISTORY_PAGES = 100
    }
}
