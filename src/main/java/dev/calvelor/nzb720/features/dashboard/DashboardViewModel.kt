/*
 * Holds the dashboard screen state in one StateFlow and changes it only through updateState. At
 * construction it starts collecting cached dashboard data merged with the card configuration; an
 * empty configuration becomes the defaults. Refreshes run one at a time under a 60-second deadline
 * and turn any failure into a retryable notice. Card toggles and moves are shown at once, saved in
 * the background and rolled back if the save fails. Quick actions need data and an online
 * connection, wait for confirmation when destructive and run one at a time.
 */
package dev.calvelor.nzb720.features.dashboard

import androidx.lifecycle.ViewModel
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ServiceId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.retryWhen

class DashboardViewModel(
    private val dashboardRepository: DashboardRepository,
    private val actionRepository: ActionRepository,
    private val actionIdFactory: () -> ActionId = { ActionId(UUID.randomUUID().toString()) },
    dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
) : ViewModel() {
    // The SupervisorJob keeps one failed child coroutine from cancelling the others, so a crashed
    // refresh does not stop the data observation.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val _uiState = MutableStateFlow(DashboardUiState())

    val uiState: StateFlow<DashboardUiState> = _uiState.asStateFlow()

    init {
        scope.launch {
            // A configuration error is replaced by an empty list, which then maps to the defaults,
            // so only errors from the data side reach retryWhen.
            dashboardRepository.observeDashboard()
                .combine(
                    dashboardRepository.observeCardConfiguration()
                        .catch { emit(emptyList()) },
                ) { data, configuration -> data to configuration.ifEmpty { defaultDashboardCardConfiguration() } }
                .retryWhen { _, _ ->
                    // The storage error itself is never shown; only a fixed notice is.
                    updateState {
                        // Starting a refresh clears this notice, because startRefresh sets notice
                        // to null.
                        it.copy(
                            notice = DashboardNotice(
                                "The encrypted dashboard cache could not be read. Retry to update service data.",
                                isError = true,
                            ),
                        )
                    }
                    // Observation resumes once the next refresh starts.
                    _uiState.first { !it.isRefreshing }
                    // The wait above comes first, so a refresh already running when the error hit
                    // does not count; collection resumes only once a later refresh begins.
                    // Returning true then resubscribes to both flows.
                    _uiState.first { it.isRefreshing }
                    true
                }
                .collect { (data, configuration) ->
                    updateState { it.copy(data = data, cardConfiguration = configuration) }
                }
        }
    }

    fun refresh() = startRefresh(serviceIds = null)

    // A notice with no retry ids, or no notice at all, gives null, which asks for a full refresh
    // rather than a refresh of zero services.
    fun retryFailedRefresh() {
        val fromNotice = _uiState.value.notice?.retryServiceIds.orEmpty()
        startRefresh(serviceIds = fromNotice.takeIf { it.isNotEmpty() })
    }

    private fun startRefresh(serviceIds: Set<ServiceId>?) {
        // A call made while a refresh is running is dropped, not queued.
        if (_uiState.value.isRefreshing) return
        updateState { it.copy(isRefreshing = true, notice = null) }
        scope.launch {
            val result = try {
                // withTimeoutOrNull gives null when the deadline passes, and the code below reads
                // that null as a timeout.
                withTimeoutOrNull(DASHBOARD_REFRESH_DEADLINE_MILLIS) {
                    dashboardRepository.refresh(serviceIds)
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that onCleared can still stop this coroutine instead
                // of having it reported as a refresh failure.
                throw cause
            } catch (_: Exception) {
                // Exceptions thrown straight out of refresh become a plain failure, which is
                // handled below as an unexpected stop.
                Result.failure(IllegalStateException("Dashboard refresh stopped before service work began"))
            }
            updateState { state ->
                val failure = result?.exceptionOrNull()
                val failedServiceIds = when {
                    // On a timeout, every known service is marked for retry. With cached services
                    // "a" and "b", the retry set is {a, b}.
                    result == null -> state.data?.services?.map(DashboardServiceHealth::serviceId)
                        .orEmpty()
                        .toSet()
                    // Only this exception type carries its own list of failed services and its own
                    // message.
                    failure is DashboardRefreshException -> failure.failedServiceIds
                    result.isFailure -> state.data?.services?.map(DashboardServiceHealth::serviceId)
                        .orEmpty()
                        .toSet()
                    else -> emptySet()
                }
                val message = when {
                    result == null -> dashboardDeadlineMessage(state.data)
                    failure is DashboardRefreshException -> failure.message
                    result.isFailure -> unexpectedRefreshMessage(state.data)
                    else -> null
                }
                // On success the message is null, so the notice stays cleared.
                state.copy(
                    isRefreshing = false,
                    notice = message?.let {
                        DashboardNotice(
                            it,
                            isError = true,
                            retryServiceIds = failedServiceIds,
                        )
                    },
                )
            }
        }
    }

    // A key not in the configuration leaves the list unchanged, but that list is still saved.
    fun toggleCard(key: DashboardCardKey) {
        val previous = currentConfiguration()
        val updated = previous.map {
            if (it.key == key) it.copy(enabled = !it.enabled) else it
        }
        saveConfiguration(previous = previous, updated = updated)
    }

    fun moveCard(key: DashboardCardKey, moveEarlier: Boolean) {
        val previous = currentConfiguration()
        val ordered = previous.sortedBy { it.order }.toMutableList()
        val index = ordered.indexOfFirst { it.key == key }
        // In the sorted order [A, B, C], moving B earlier gives index 1 and destination 0. The
        // result is [B, A, C], renumbered 0, 1, 2.
        val destination = index + if (moveEarlier) -1 else 1
        // Moving the first card earlier, or the last card later, does nothing.
        if (index == -1 || destination !in ordered.indices) return
        val card = ordered.removeAt(index)
        ordered.add(destination, card)
        val updated = ordered.mapIndexed { reorderedIndex, configuration ->
            configuration.copy(order = reorderedIndex)
        }
        saveConfiguration(previous = previous, updated = updated)
    }

    fun requestQuickAction(action: DashboardQuickAction) {
        // With no dashboard data loaded yet, the request is ignored and no notice is shown.
        val dashboard = _uiState.value.data ?: return
        if (dashboard.connectionState != DashboardConnectionState.ONLINE) {
            showNotice("Quick actions need an online connection. No action was queued.", isError = true)
            return
        }
        if (!action.available) {
            showNotice("${action.label} is not available for this service.", isError = true)
            return
        }
        // Destructive actions are held in pendingConfirmation until the user confirms or dismisses
        // them.
        if (action.action.destructive) {
            updateState { it.copy(pendingConfirmation = action) }
        } else {
            executeQuickAction(action)
        }
    }

    fun confirmQuickAction() {
        val action = _uiState.value.pendingConfirmation ?: return
        // The pending action is cleared before it is executed, so confirming twice runs it only
        // once.
        updateState { it.copy(pendingConfirmation = null) }
        executeQuickAction(action)
    }

    fun dismissQuickActionConfirmation() {
        updateState { it.copy(pendingConfirmation = null) }
    }

    fun dismissNotice() {
        updateState { it.copy(notice = null) }
    }

    override fun onCleared() {
        // The scope is this class's own and not viewModelScope, so it has to be cancelled here.
        // That stops the observation and any refresh, save or action still in flight.
        scope.cancel()
        super.onCleared()
    }

    private fun saveConfiguration(
        previous: List<DashboardCardConfiguration>,
        updated: List<DashboardCardConfiguration>,
    ) {
        // The UI shows the change at once. The list in previous is kept so it can be put back if
        // the save fails.
        updateState { it.copy(cardConfiguration = updated) }
        scope.launch {
            val result = try {
                dashboardRepository.updateCardConfiguration(updated)
            } catch (_: Exception) {
                // A thrown exception is treated like a failed Result, so both roll back in the
                // same way.
                Result.failure(IllegalStateException())
            }
            if (result.isFailure) {
                updateState {
                    it.copy(
                        cardConfiguration = previous,
                        notice = DashboardNotice("Could not save card settings.", isError = true),
                    )
                }
            }
        }
    }

    private fun executeQuickAction(action: DashboardQuickAction) {
        // While another action is running, this one is dropped without a notice.
        if (_uiState.value.actionInProgressId != null) return
        updateState { it.copy(actionInProgressId = action.id, notice = null) }
        scope.launch {
            val notice = try {
                val result = actionRepository.execute(
                    serviceId = action.serviceId,
                    action = action.action,
                    actionId = actionIdFactory(),
                )
                when (result.outcome) {
                    ActionOutcome.ACCEPTED -> DashboardNotice("${action.label} was accepted by ${action.serviceId}.", isError = false)
                    ActionOutcome.COMPLETED -> DashboardNotice("${action.label} completed.", isError = false)
                    ActionOutcome.REJECTED -> DashboardNotice("${action.label} was rejected by the service.", isError = true)
                    // The failure's safeMessage is shown when there is one; otherwise a fixed
                    // message is used.
                    ActionOutcome.FAILED -> DashboardNotice(
                        result.failure?.safeMessage ?: "${action.label} could not be completed.",
                        isError = true,
                    )
                    ActionOutcome.UNKNOWN -> DashboardNotice("${action.label} has an unknown result. Check the service.", isError = true)
                }
            } catch (_: Exception) {
                // Keep the user-visible message fixed; the exception is never copied into it.
                DashboardNotice("${action.label} could not be sent. No action was queued.", isError = true)
            }
            // This runs for every outcome and for exceptions alike, so the in-progress marker is
            // always cleared once the call ends.
            updateState { it.copy(actionInProgressId = null, notice = notice) }
        }
    }

    // Falling back to the defaults lets toggle and move work before any stored configuration has
    // arrived.
    private fun currentConfiguration(): List<DashboardCardConfiguration> =
        _uiState.value.cardConfiguration.ifEmpty { defaultDashboardCardConfiguration() }

    private fun showNotice(message: String, isError: Boolean) {
        updateState { it.copy(notice = DashboardNotice(message, isError)) }
    }

    private fun unexpectedRefreshMessage(data: DashboardData?): String {
        // One line is made per distinct label. Two services both labelled "Radarr" give one line,
        // not two.
        val services = data?.services?.map(DashboardServiceHealth::label)?.distinct().orEmpty()
        return if (services.isEmpty()) {
            "Dashboard refresh stopped before any service operation began; cached data retained."
        } else {
            services.joinToString(separator = "\n") { label ->
                "$label — refresh stopped before a safe service outcome was available; cached data retained."
            }
        }
    }

    private fun dashboardDeadlineMessage(data: DashboardData?): String {
        // With no cached services, a single generic line is used instead of per-service lines.
        val services = data?.services?.map(DashboardServiceHealth::label)?.distinct().orEmpty()
        return if (services.isEmpty()) {
            "Configured services — refresh did not finish before the dashboard deadline; cached data retained."
        } else {
            services.joinToString(separator = "\n") { label ->
                "$label — refresh did not finish before the dashboard deadline; cached data retained."
            }
        }
    }

    private fun updateState(transform: (DashboardUiState) -> DashboardUiState) {
        // This is a plain read then write, not an atomic update. The coroutines that call it run
        // on the scope's dispatcher, which is the main dispatcher by default.
        _uiState.value = transform(_uiState.value)
    }

    private companion object {
        // Upper bound for a whole refresh; past it, cached data is kept and a notice is shown.
        const val DASHBOARD_REFRESH_DEADLINE_MILLIS = 60_000L
    }
}
