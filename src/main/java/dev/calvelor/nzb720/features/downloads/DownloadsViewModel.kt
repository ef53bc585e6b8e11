/*
 * Drives the downloads screen for a list of download clients. One coroutine collects client
 * snapshots from the repository and folds them into a single immutable DownloadsUiState, keeping
 * the selected client, lane and items consistent with what still exists. User actions take a fixed
 * path: requestMutation or submitInput, then prepareMutation, which either asks for confirmation
 * or calls executeMutation. executeMutation sends ServiceActions through ActionRepository and then
 * refreshes. Refreshes are shared per client through CompletableDeferred flights, and a selection
 * generation counter plus per-client request ids decide whether a finished refresh may still
 * publish errors. The selected client and each client's lane are written to SavedStateHandle after
 * navigation changes and read back at construction.
 */
package dev.calvelor.nzb720.features.downloads

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId
import kotlinx.coroutines.CompletableDeferred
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class DownloadsViewModel(
    private val downloadRepository: DownloadClientRepository,
    private val actionRepository: ActionRepository,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val savedStateHandle: SavedStateHandle = SavedStateHandle(),
) : ViewModel() {
    /**
     * SupervisorJob keeps one failed launch, such as a refresh or an action, from cancelling the
     * snapshot collector or other work; all of it is cancelled together in onCleared.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Must be read before mutableUiState is built, because the initial lane comes from this map.
     */
    private val restoredClientLanes = restoreClientLanes(savedStateHandle)
    private val restoredClientId = savedStateHandle.get<String>(SELECTED_CLIENT_KEY)?.let(::ServiceId)
    /**
     * Only this flow is written, and every change goes through update, so writers on the
     * dispatcher recompute from the latest state instead of overwriting each other.
     */
    private val mutableUiState =
        MutableStateFlow(
            DownloadsUiState(
                selectedClientId = restoredClientId,
                lane = restoredClientId?.let(restoredClientLanes::get) ?: DownloadLane.HISTORY,
                clientLanes = restoredClientLanes,
            ),
        )
    /**
     * Bumped once per delivered client snapshot; resolvePendingQueueTarget waits for it to pass a
     * recorded value to know that a post-refresh snapshot has arrived.
     */
    private val snapshotRevision = MutableStateFlow(0L)
    /**
     * Holds at most one running refresh per client; later callers of startRefresh get the same
     * deferred instead of a second repository call.
     */
    private val refreshFlights = ConcurrentHashMap<ServiceId, CompletableDeferred<Result<DownloadRefreshResult>>>()
    private val refreshRequestIds = AtomicLong(0L)
    /**
     * Holds the id of the newest refresh started for each client, taken from refreshRequestIds, so
     * a finishing refresh can tell whether a later one was started for the same client.
     */
    private val latestRefreshRequest = ConcurrentHashMap<ServiceId, Long>()
    /**
     * Incremented whenever the selected client actually changes; a refresh captures it at start
     * and publishes errors only if it is unchanged when the refresh ends.
     */
    private val selectionGeneration = AtomicLong(0L)
    val uiState: StateFlow<DownloadsUiState> = mutableUiState.asStateFlow()

    /**
     * Declared after all the fields it touches, so they are initialised before the collector can
     * run.
     */
    init {
        scope.launch {
            // Each snapshot keeps the current selection if that client still exists, otherwise
            // falls back to the first client, or to null for an empty list; e.g. selected C with
            // clients [A, B] becomes A. The selected item and multi-selection are pruned to refs
            // still present in that client. The lane comes from the client's remembered lane, then
            // the default for its history capability, then the current lane.
            downloadRepository.observeClients().collect { clients ->
                mutableUiState.update { current ->
                    val selected =
                        current.selectedClientId?.takeIf { id -> clients.any { it.client.serviceId == id } }
                            ?: clients.firstOrNull()?.client?.serviceId
                    // Null when the list is empty, which leaves refs empty and so clears both item
                    // selections.
                    val selectedClient = clients.firstOrNull { it.client.serviceId == selected }
                    val refs = selectedClient?.allEntries()?.map { it.ref }?.toSet().orEmpty()
                    current.copy(
                        clients = clients,
                        selectedClientId = selected,
                        selectedItem = current.selectedItem?.takeIf { it in refs },
                        selectedItems = current.selectedItems.filterTo(mutableSetOf()) { it in refs },
                        lane = selected?.let { current.clientLanes[it] }
                            ?: selectedClient?.let { defaultDownloadLane(it.historyCapability) }
                            ?: current.lane,
                        isRefreshing = selected?.let(refreshFlights::containsKey) == true,
                    )
                }
                // Bumped after the state update, so a waiter that sees the new revision also sees
                // the new clients.
                snapshotRevision.value += 1
                // Runs on every snapshot, so a queue target opened before its client appeared is
                // resolved once that client shows up.
                resolvePendingQueueTarget()
                persistNavigationState()
            }
        }
    }

    /**
     * Ignores ids not in the current client list. Switching resets per-client transient state
     * (selections, dialogs, errors, refresh flags). The undo offer is kept only when the same
     * client is selected again, because executing an undo acts on whichever client is current.
     */
    fun selectClient(serviceId: ServiceId) {
        val client = mutableUiState.value.clients.firstOrNull { it.client.serviceId == serviceId } ?: return
        // Only a real change bumps the generation, so reselecting the current client does not
        // silence its running refresh.
        if (mutableUiState.value.selectedClientId != serviceId) selectionGeneration.incrementAndGet()
        mutableUiState.update { current ->
            val lane = current.clientLanes[serviceId] ?: defaultDownloadLane(client.historyCapability)
            current.copy(
                selectedClientId = serviceId,
                selectedItem = null,
                selectedItems = emptySet(),
                lane = lane,
                isRefreshing = refreshFlights.containsKey(serviceId),
                refreshError = null,
                partialRefresh = false,
                inputRequest = null,
                confirmation = null,
                errorMessage = null,
                undo = if (current.selectedClientId == serviceId) current.undo else null,
            )
        }
        persistNavigationState()
    }

    /**
     * Remembers the lane per selected client, so returning to that client restores it. The
     * multi-selection is cleared because toggleSelection only accepts entries of the current lane.
     * With no client selected, only the visible lane changes.
     */
    fun selectLane(lane: DownloadLane) {
        mutableUiState.update { current ->
            current.copy(
                lane = lane,
                clientLanes = current.selectedClientId?.let { serviceId ->
                    current.clientLanes + (serviceId to lane)
                } ?: current.clientLanes,
                selectedItems = emptySet(),
            )
        }
        persistNavigationState()
    }

    /**
     * The detail selection may point at an entry in any lane, so this checks allEntries rather
     * than the current lane; unknown refs are ignored.
     */
    fun selectItem(item: ItemRef) {
        val client = currentClient() ?: return
        if (client.allEntries().none { it.ref == item }) return
        mutableUiState.update { it.copy(selectedItem = item, errorMessage = null) }
    }

    /**
     * Only entries in the current lane can be toggled. set.add returns false when the ref is
     * already present, so the same call removes it: toggling X on {X, Y} gives {Y}, and on {Y}
     * gives {X, Y}.
     */
    fun toggleSelection(item: ItemRef) {
        val client = currentClient() ?: return
        if (client.entriesFor(uiState.value.lane).none { it.ref == item }) return
        mutableUiState.update { current ->
            current.copy(
                selectedItems = current.selectedItems.toMutableSet().also { set -> if (!set.add(item)) set.remove(item) },
                errorMessage = null,
            )
        }
    }

    fun clearSelection() {
        mutableUiState.update { it.copy(selectedItems = emptySet()) }
    }

    fun clearItemDetail() {
        mutableUiState.update { it.copy(selectedItem = null) }
    }

    /**
     * Does nothing without a selected client; a refresh already running for that client is joined,
     * not restarted.
     */
    fun refresh() {
        currentClient()?.let(::startRefresh)
    }

    /**
     * Set by openQueueTarget and cleared once resolvePendingQueueTarget has placed the selection
     * or given up.
     */
    private var pendingQueueTarget: PendingQueueTarget? = null

    /**
     * Records the target and tries to resolve it at once; if the client is not in the list yet,
     * the next snapshot retries.
     */
    fun openQueueTarget(serviceId: ServiceId, remoteId: String?) {
        pendingQueueTarget = PendingQueueTarget(serviceId, remoteId)
        resolvePendingQueueTarget()
    }

    /**
     * Runs the usual connection and capability checks with no targets, since ADD_FILE is a
     * client-wide operation. The limit is 16 * 1024 * 1024 = 16,777,216 bytes, so a file of
     * exactly that size passes and one byte more is rejected. The name is cut to 200 characters
     * and the bytes are copied, so later changes to the caller's array do not reach the action.
     */
    fun addFile(name: String, bytes: ByteArray) {
        val client = currentClient() ?: return
        if (!canMutate(DownloadOperation.ADD_FILE, emptySet())) return
        if (bytes.isEmpty() || bytes.size > MAX_ADD_FILE_BYTES) {
            showError("Choose a non-empty NZB or torrent file no larger than 16 MiB.")
            return
        }
        // isMutating stays true until the action result is applied below; unlike executeMutation,
        // no refresh follows an added file.
        mutableUiState.update { it.copy(isMutating = true, errorMessage = null, message = null) }
        scope.launch {
            val action = ServiceAction(
                ActionType.ADD,
                null,
                mapOf(
                    "download.operation" to ActionValue.Text(DownloadOperation.ADD_FILE.name),
                    "download.name" to ActionValue.Text(name.take(200)),
                    "download.file" to ActionValue.Bytes(bytes.copyOf()),
                ),
            )
            // The client is captured before launch, so the file goes to the client that was
            // selected when addFile was called, even if the selection changes meanwhile. Each call
            // gets a fresh random ActionId.
            val result = actionRepository.execute(
                client.client.serviceId,
                action,
                ActionId(UUID.randomUUID().toString()),
            )
            mutableUiState.update {
                // ACCEPTED and COMPLETED both count as success; any other outcome shows the
                // failure's safeMessage or a generic text.
                if (result.outcome in setOf(ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED)) {
                    it.copy(isMutating = false, message = "File sent to ${client.client.label}.")
                } else {
                    it.copy(
                        isMutating = false,
                        errorMessage = result.failure?.safeMessage ?: "The file could not be added.",
                    )
                }
            }
        }
    }

    /**
     * Only sets the error for a file the caller could not read; no action is sent.
     */
    fun fileSelectionFailed() {
        showError("The selected file could not be read or exceeded the 16 MiB limit.")
    }

    /**
     * Without explicit targets, the current multi-selection is used. Operations that need a text
     * value are checked now and open an input request; the rest go straight to prepareMutation,
     * which performs the same check.
     */
    fun requestMutation(operation: DownloadOperation, targets: Set<ItemRef>? = null) {
        val resolvedTargets = targets ?: uiState.value.selectedItems
        if (operation.requiresTextValue) {
            if (!canMutate(operation, resolvedTargets)) return
            mutableUiState.update {
                it.copy(
                    inputRequest = MutationInputRequest(
                        operation,
                        resolvedTargets,
                        operation.label,
                        inputHint(operation),
                    ),
                    errorMessage = null,
                )
            }
        } else {
            prepareMutation(DownloadMutation(operation, resolvedTargets))
        }
    }

    /**
     * Input is trimmed, so " 2 " becomes "2", and a blank value keeps the dialog open with an
     * error. The request is closed before prepareMutation, which checks the client again, since it
     * may have gone offline while the dialog was open.
     */
    fun submitInput(value: String) {
        val request = uiState.value.inputRequest ?: return
        val cleanValue = value.trim()
        if (cleanValue.isEmpty()) {
            showError("${request.label} needs a value.")
            return
        }
        if (request.operation == DownloadOperation.MOVE) {
            // Examples: "0" and "5" pass, while "-1" and "1.5" fail. "Top" passes because it is
            // lowercased for the check, though the trimmed original text is what gets sent.
            val position = cleanValue.toIntOrNull()
            // MOVE takes a zero-based position (0 is accepted, negatives and other numbers are
            // rejected before anything is sent) or the named moves that the torrent clients take.
            if ((position == null || position < 0) && cleanValue.lowercase() !in namedPositions) {
                showError("Queue position must be top, bottom, up, down or a whole number starting at 0.")
                return
            }
        }
        mutableUiState.update { it.copy(inputRequest = null) }
        prepareMutation(DownloadMutation(request.operation, request.targets, cleanValue))
    }

    fun cancelInput() {
        mutableUiState.update { it.copy(inputRequest = null) }
    }

    /**
     * Clears the dialog before executing, so a second confirm call finds no confirmation and does
     * nothing.
     */
    fun confirmMutation() {
        val confirmation = uiState.value.confirmation ?: return
        val mutation = confirmation.mutation ?: return
        mutableUiState.update { it.copy(confirmation = null) }
        executeMutation(mutation)
    }

    fun cancelConfirmation() {
        mutableUiState.update { it.copy(confirmation = null) }
    }

    /**
     * The undo is cleared first and executed with isUndo set, so an undo never offers an undo of
     * itself.
     */
    fun undoLastMutation() {
        val undo = uiState.value.undo ?: return
        mutableUiState.update { it.copy(undo = null) }
        executeMutation(undo.mutation, isUndo = true)
    }

    fun dismissUndo() {
        mutableUiState.update { it.copy(undo = null) }
    }

    fun dismissError() {
        mutableUiState.update { it.copy(errorMessage = null) }
    }

    /**
     * Encodes the file and the priority into one text value, the fileId, a colon, then the
     * priority's enum name, and skips the input dialog.
     */
    fun setFilePriority(item: ItemRef, fileId: String, priority: DownloadFilePriority) {
        requestTextMutation(DownloadOperation.SET_FILE_PRIORITY, setOf(item), "$fileId:${priority.name}")
    }

    /**
     * The tracker URL becomes the mutation's value; prepareMutation still asks for confirmation if
     * the operation is flagged destructiveOrFileMutation.
     */
    fun removeTracker(item: ItemRef, trackerUrl: String) {
        requestTextMutation(DownloadOperation.REMOVE_TRACKER, setOf(item), trackerUrl)
    }

    /**
     * Cancels the same scope as onCleared, without going through the ViewModel lifecycle.
     */
    fun closeForTest() {
        scope.cancel()
    }

    /**
     * Cancels the snapshot collector, running refreshes and running actions; a refresh cancelled
     * this way also cancels its flight.
     */
    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    /**
     * Returns the deferred that completes with this client's refresh result. An existing flight is
     * reused, and only isRefreshing is set again if the client is selected. Otherwise a new flight
     * is registered and stamped with a fresh request id and the current selection generation, and
     * the repository call runs in scope.
     */
    private fun startRefresh(client: DownloadClientSnapshot): CompletableDeferred<Result<DownloadRefreshResult>> {
        val serviceId = client.client.serviceId
        refreshFlights[serviceId]?.let { flight ->
            if (mutableUiState.value.selectedClientId == serviceId) {
                mutableUiState.update {
                    it.copy(
                        isRefreshing = true,
                        refreshError = null,
                        partialRefresh = false,
                    )
                }
            }
            return flight
        }
        val flight = CompletableDeferred<Result<DownloadRefreshResult>>()
        // Two callers can both miss the check above; putIfAbsent lets only one install its flight,
        // and the other returns the winner's.
        val existing = refreshFlights.putIfAbsent(serviceId, flight)
        if (existing != null) return existing
        val requestId = refreshRequestIds.incrementAndGet()
        latestRefreshRequest[serviceId] = requestId
        val sourceSelectionToken = selectionGeneration.get()
        // UI flags are touched only for the selected client; refreshing a background client leaves
        // the visible state alone.
        if (mutableUiState.value.selectedClientId == serviceId) {
            mutableUiState.update {
                it.copy(
                    isRefreshing = true,
                    refreshError = null,
                    partialRefresh = false,
                    errorMessage = null,
                )
            }
        }
        scope.launch {
            val result =
                try {
                    downloadRepository.refresh(client.client)
                } catch (exception: CancellationException) {
                    flight.cancel(exception)
                    throw exception
                } catch (exception: Exception) {
                    Result.failure(exception)
                }
            // The flight is passed as the expected value, so a newer flight for the same client is
            // never removed. This runs before the UI update, so isRefreshing, which other code
            // derives from refreshFlights, sees this refresh as finished.
            refreshFlights.remove(serviceId, flight)
            // Example: a refresh of A starts with generation 4, and switching to B and back to A
            // raises it to 6. On completion A is selected but the refresh is not owned, so only
            // isRefreshing is cleared and the newer state's errors stay.
            if (mutableUiState.value.selectedClientId == serviceId) {
                // Only the newest refresh for an unchanged selection may publish its errors.
                val requestStillOwned =
                    selectionGeneration.get() == sourceSelectionToken &&
                        latestRefreshRequest[serviceId] == requestId
                // A failed Result has no value, so its warnings come out empty. A success with
                // warnings sets partialRefresh and shows the warnings one per line as the error.
                val failures = result.getOrNull()?.warnings.orEmpty()
                val message =
                    when {
                        result.exceptionOrNull() != null ->
                            "Refresh failed. Check the client connection and try again."
                        failures.isNotEmpty() -> failures.joinToString("\n")
                        else -> null
                    }
                // The selection is checked again inside update, because it may have changed since
                // the check above.
                mutableUiState.update { current ->
                    if (current.selectedClientId != serviceId) return@update current
                    if (requestStillOwned) {
                        current.copy(
                            isRefreshing = false,
                            refreshError = message,
                            partialRefresh = failures.isNotEmpty(),
                            errorMessage = message,
                        )
                    } else {
                        current.copy(isRefreshing = false)
                    }
                }
            }
            // The flight is completed only after the UI update, so code awaiting it, such as
            // executeMutation restoring its error, runs after this refresh's own errorMessage
            // write.
            if (!flight.isCompleted) flight.complete(result)
            // Removes the entry only if no later refresh replaced it, so the map does not keep ids
            // of finished requests.
            latestRefreshRequest.remove(serviceId, requestId)
        }
        return flight
    }

    /**
     * Called from openQueueTarget and on every snapshot. With the client present, it selects that
     * client's QUEUE lane and the matching queue entry, if any. A target without remoteId, or with
     * a match, is finished at once. A remoteId that is not found triggers one refresh, then a wait
     * of up to 250 ms for a newer snapshot, before a final lookup.
     */
    private fun resolvePendingQueueTarget() {
        val target = pendingQueueTarget ?: return
        // A client not yet listed leaves the target pending for a later snapshot.
        val client = mutableUiState.value.clients.firstOrNull { it.client.serviceId == target.serviceId } ?: return
        val lanes = mutableUiState.value.clientLanes + (target.serviceId to DownloadLane.QUEUE)
        val matching = target.remoteId?.let { remoteId ->
            client.queue.firstOrNull { it.ref.remoteId.value == remoteId }
        }
        // Same rule as selectClient: only a real change of client bumps the generation.
        if (mutableUiState.value.selectedClientId != target.serviceId) selectionGeneration.incrementAndGet()
        mutableUiState.update {
            it.copy(
                selectedClientId = target.serviceId,
                selectedItem = matching?.ref,
                selectedItems = emptySet(),
                lane = DownloadLane.QUEUE,
                clientLanes = lanes,
                refreshError = null,
                partialRefresh = false,
                inputRequest = null,
                confirmation = null,
                errorMessage = null,
            )
        }
        persistNavigationState()
        if (target.remoteId != null && matching == null) {
            // Later snapshots call this again while the refresh runs. The flag limits each target
            // to one refresh, while each call still reselects the queue lane and can still find
            // the entry.
            if (target.attemptStarted) return
            pendingQueueTarget = target.copy(attemptStarted = true)
            // Read before starting the refresh, so a snapshot delivered by that refresh always
            // counts as newer.
            val baselineRevision = snapshotRevision.value
            val flight = startRefresh(client)
            scope.launch {
                val result: Result<DownloadRefreshResult> =
                    runCatching { flight.await() }.getOrElse { Result.failure(it) }
                if (result.isSuccess) {
                    // Give the client stream a short moment to deliver the refreshed snapshot.
                    withTimeoutOrNull(TARGET_HYDRATION_SETTLE_MILLIS) {
                        snapshotRevision.first { it > baselineRevision }
                    }
                }
                // Whether or not the wait timed out, the lookup below uses whatever clients are
                // current. If a later snapshot already found the entry, the target was cleared by
                // a later call of resolvePendingQueueTarget. If openQueueTarget set a different
                // target, that one owns the selection. Either way this waiter stops.
                val pending = pendingQueueTarget
                if (pending == null || pending.serviceId != target.serviceId || pending.remoteId != target.remoteId) {
                    return@launch
                }
                val hydratedClient =
                    mutableUiState.value.clients.firstOrNull { it.client.serviceId == target.serviceId }
                val hydratedEntry = hydratedClient?.queue?.firstOrNull { it.ref.remoteId.value == target.remoteId }
                // Cleared before the update, so the next snapshot does not start another attempt.
                // The entry is selected if it arrived; otherwise the error says the download is
                // gone.
                pendingQueueTarget = null
                mutableUiState.update { state ->
                    state.copy(
                        selectedClientId = target.serviceId,
                        selectedItem = hydratedEntry?.ref,
                        selectedItems = emptySet(),
                        lane = DownloadLane.QUEUE,
                        clientLanes = state.clientLanes + (target.serviceId to DownloadLane.QUEUE),
                        errorMessage =
                            if (hydratedEntry == null) {
                                "This download is no longer available."
                            } else {
                                state.errorMessage
                            },
                    )
                }
                persistNavigationState()
            }
            return
        }
        // Reached when no remoteId was given or the entry was already in the queue, so there is
        // nothing to wait for.
        pendingQueueTarget = null
    }

    /**
     * Stores the selected id, or null when none is selected, and the lane map as two parallel
     * lists sorted by id, so index i of each list belongs to the same client. ArrayList is a list
     * type SavedStateHandle can store.
     */
    private fun persistNavigationState() {
        val state = mutableUiState.value
        savedStateHandle[SELECTED_CLIENT_KEY] = state.selectedClientId?.value
        val ordered = state.clientLanes.entries.sortedBy { it.key.value }
        savedStateHandle[CLIENT_LANE_IDS_KEY] = ArrayList(ordered.map { it.key.value })
        savedStateHandle[CLIENT_LANE_VALUES_KEY] = ArrayList(ordered.map { it.value.name })
    }

    /**
     * Used when the value is already known, so no input dialog is shown.
     */
    private fun requestTextMutation(
        operation: DownloadOperation,
        targets: Set<ItemRef>,
        value: String,
    ) {
        if (!canMutate(operation, targets)) return
        prepareMutation(DownloadMutation(operation, targets, value))
    }

    /**
     * Checks again, since requestTextMutation and submitInput can reach this after the state has
     * changed. Operations flagged destructiveOrFileMutation wait in a confirmation, and the others
     * run at once. The subject reads "this client" for 0 targets, "1 selected download" for 1 and
     * "3 selected downloads" for 3.
     */
    private fun prepareMutation(mutation: DownloadMutation) {
        if (!canMutate(mutation.operation, mutation.targets)) return
        if (mutation.operation.destructiveOrFileMutation) {
            val count = mutation.targets.size
            val subject = if (count == 0) "this client" else "$count selected download${if (count == 1) "" else "s"}"
            mutableUiState.update {
                it.copy(
                    confirmation = MutationConfirmation(
                        mutation,
                        "${mutation.operation.label}?",
                        "${mutation.operation.label} $subject now. This action is sent directly to the configured client and cannot run while offline.",
                    ),
                    errorMessage = null,
                )
            }
        } else {
            executeMutation(mutation)
        }
    }

    /**
     * Uses the client selected at call time and checks it again. A client-wide mutation runs once
     * with a null target. Otherwise each target gets its own action and ActionId, one after
     * another, and every target is sent even after one fails; only the first failure is reported.
     */
    private fun executeMutation(mutation: DownloadMutation, isUndo: Boolean = false) {
        val client = currentClient() ?: return
        if (!canMutate(mutation.operation, mutation.targets)) return
        mutableUiState.update { it.copy(isMutating = true, errorMessage = null, message = null) }
        scope.launch {
            // Client-wide operations carry no item target.
            val targets = if (mutation.targets.isEmpty()) listOf(null) else mutation.targets.toList()
            val results = targets.map { target ->
                actionRepository.execute(
                    client.client.serviceId,
                    toServiceAction(mutation, target),
                    ActionId(UUID.randomUUID().toString()),
                )
            }
            val failed = results.firstOrNull {
                it.outcome !in setOf(ActionOutcome.ACCEPTED, ActionOutcome.COMPLETED)
            }
            val error = failed?.let { it.failure?.safeMessage ?: "The action could not be completed." }
            mutableUiState.update {
                // Undo is offered only for a successful first-time mutation while the same client
                // is still selected, and only for pause and resume kinds, because undoFor returns
                // null for the rest.
                if (failed == null) {
                    it.copy(
                        isMutating = false,
                        undo = if (isUndo || it.selectedClientId != client.client.serviceId) null else undoFor(mutation),
                    )
                } else {
                    it.copy(isMutating = false, errorMessage = error)
                }
            }
            // Refreshes after both success and failure so the list reflects what the client
            // actually did. The refresh clears the error field, so the action's error is put
            // back once it ends.
            val flight = startRefresh(client)
            // Only failures wait for the refresh, and runCatching keeps a failed or cancelled
            // flight from skipping the restore. On success the refresh simply runs on in the
            // background.
            if (error != null) {
                runCatching { flight.await() }
                mutableUiState.update { it.copy(errorMessage = error) }
            }
        }
    }

    /**
     * Returns true only when a client is selected and online and the targets fit the operation.
     * Client-wide operations need an empty target set and the client capability. Item operations
     * need at least one target, every target present in the client's entries, and each entry
     * listing the operation. Each rejection writes its own errorMessage.
     */
    private fun canMutate(operation: DownloadOperation, targets: Set<ItemRef>): Boolean {
        val client = currentClient()
        if (client == null) {
            showError("Choose a download client first.")
            return false
        }
        if (client.connection !is ClientConnection.Online) {
            // The when must cover every ClientConnection case; the Online branch cannot be reached
            // after the check above.
            val state = when (client.connection) {
                ClientConnection.Connecting -> "is still connecting"
                is ClientConnection.Offline -> "is offline"
                ClientConnection.Online -> error("Handled above")
            }
            showError("${client.client.label} $state. Actions are not queued.")
            return false
        }
        val global = operation in globalOperations
        if (global && targets.isNotEmpty()) {
            showError("${operation.label} applies to the client, not selected downloads.")
            return false
        }
        if (!global && targets.isEmpty()) {
            showError("Select at least one download first.")
            return false
        }
        if (!global) {
            // Comparing sizes catches refs that no longer exist: with targets {X, Y} and only X
            // listed, 1 differs from 2 and the operation is refused.
            val selected = client.allEntries().filter { it.ref in targets }
            return if (selected.size == targets.size && selected.all { operation in it.availableOperations }) {
                true
            } else {
                showError("${operation.label} is not supported by this client or selected download phase.")
                false
            }
        }
        return if (operation in client.capabilities) {
            true
        } else {
            showError("${operation.label} is not supported by ${client.client.label}.")
            false
        }
    }

    /**
     * Only pause and resume, per item or client-wide, have an inverse here. The inverse keeps the
     * same targets, and its label is "Undo " followed by the lowercased operation label.
     */
    private fun undoFor(mutation: DownloadMutation): UndoMutation? {
        val operation = when (mutation.operation) {
            DownloadOperation.PAUSE -> DownloadOperation.RESUME
            DownloadOperation.RESUME -> DownloadOperation.PAUSE
            DownloadOperation.GLOBAL_PAUSE -> DownloadOperation.GLOBAL_RESUME
            DownloadOperation.GLOBAL_RESUME -> DownloadOperation.GLOBAL_PAUSE
            else -> null
        } ?: return null
        return UndoMutation(
            DownloadMutation(operation, mutation.targets),
            "Undo ${mutation.operation.label.lowercase()}",
        )
    }

    /**
     * Null when nothing is selected or the selected id is missing from the latest client list.
     */
    private fun currentClient(): DownloadClientSnapshot? {
        val state = mutableUiState.value
        return state.selectedClientId?.let { selected -> state.clients.firstOrNull { it.client.serviceId == selected } }
    }

    /**
     * Writes only errorMessage; other state, such as open dialogs, stays as it is.
     */
    private fun showError(message: String) {
        mutableUiState.update { it.copy(errorMessage = message) }
    }

    /**
     * The coarse ActionType comes from toActionType. The exact operation name, the lane shown when
     * the action is built, the optional value and, for DELETE_WITH_DATA, a removeData flag travel
     * as parameters. The last argument is the same flag that makes prepareMutation ask for
     * confirmation.
     */
    private fun toServiceAction(mutation: DownloadMutation, target: ItemRef?): ServiceAction =
        ServiceAction(
            mutation.operation.toActionType(),
            target,
            buildMap<String, ActionValue> {
                put("download.operation", ActionValue.Text(mutation.operation.name))
                put("download.lane", ActionValue.Text(uiState.value.lane.name))
                mutation.value?.let { put("download.value", ActionValue.Text(it)) }
                if (mutation.operation == DownloadOperation.DELETE_WITH_DATA) {
                    put("download.removeData", ActionValue.Flag(true))
                }
            },
            mutation.operation.destructiveOrFileMutation,
        )

    /**
     * Several operations share one ActionType; e.g. RETRY, REPROCESS, REDOWNLOAD and POST_PROCESS
     * all become RETRY, so the "download.operation" parameter is what tells them apart.
     */
    private fun DownloadOperation.toActionType(): ActionType =
        when (this) {
            DownloadOperation.PAUSE, DownloadOperation.GLOBAL_PAUSE -> ActionType.PAUSE
            DownloadOperation.RESUME, DownloadOperation.GLOBAL_RESUME -> ActionType.RESUME
            DownloadOperation.ADD_URL, DownloadOperation.ADD_FILE -> ActionType.ADD
            DownloadOperation.START, DownloadOperation.FORCE_START -> ActionType.START
            DownloadOperation.RETRY,
            DownloadOperation.REPROCESS,
            DownloadOperation.REDOWNLOAD,
            DownloadOperation.POST_PROCESS -> ActionType.RETRY
            DownloadOperation.RECHECK -> ActionType.RECHECK
            DownloadOperation.REANNOUNCE -> ActionType.REANNOUNCE
            DownloadOperation.DELETE,
            DownloadOperation.DELETE_WITH_DATA,
            DownloadOperation.PURGE,
            DownloadOperation.ARCHIVE -> ActionType.DELETE
            DownloadOperation.MOVE -> ActionType.REORDER
            DownloadOperation.RENAME -> ActionType.RENAME
            DownloadOperation.SET_CATEGORY -> ActionType.SET_CATEGORY
            DownloadOperation.SET_PRIORITY,
            DownloadOperation.SET_FILE_PRIORITY -> ActionType.SET_PRIORITY
            DownloadOperation.MARK_GOOD,
            DownloadOperation.MARK_BAD,
            DownloadOperation.ADD_TRACKER,
            DownloadOperation.REMOVE_TRACKER,
            DownloadOperation.SET_TAGS,
            DownloadOperation.SET_DOWNLOAD_PATH,
            DownloadOperation.SET_SPEED_LIMITS,
            DownloadOperation.SET_CONNECTION_LIMITS,
            DownloadOperation.SET_ALTERNATIVE_SPEED_LIMIT -> ActionType.EDIT
        }

    /**
     * Rebuilds the map from the two parallel lists written by persistNavigationState. zip stops at
     * the shorter list, a pair whose lane name does not parse is skipped, and a repeated id keeps
     * its last lane.
     */
    private fun restoreClientLanes(handle: SavedStateHandle): Map<ServiceId, DownloadLane> {
        val ids = handle.get<List<String>>(CLIENT_LANE_IDS_KEY).orEmpty()
        val lanes = handle.get<List<String>>(CLIENT_LANE_VALUES_KEY).orEmpty()
        return ids.zip(lanes).mapNotNull { (id, lane) ->
            runCatching { ServiceId(id) to DownloadLane.valueOf(lane) }.getOrNull()
        }.toMap()
    }

    /**
     * Gives only placeholder text for the input dialog; it does not limit what submitInput
     * accepts.
     */
    private fun inputHint(operation: DownloadOperation): String = when (operation) {
        DownloadOperation.ADD_URL -> "HTTPS URL or magnet link"
        DownloadOperation.MOVE -> "top, bottom, up, down, or a queue position (0 or greater)"
        DownloadOperation.SET_PRIORITY -> "low, normal, high, or force"
        DownloadOperation.SET_FILE_PRIORITY -> "File priority"
        DownloadOperation.ADD_TRACKER -> "https://tracker.example/announce"
        DownloadOperation.REMOVE_TRACKER -> "Tracker URL"
        DownloadOperation.SET_SPEED_LIMITS -> "download: 0\nupload: 0 (bytes/s, 0 = unlimited)"
        DownloadOperation.SET_CONNECTION_LIMITS -> "Connection limit (0 = client default)"
        DownloadOperation.SET_ALTERNATIVE_SPEED_LIMIT -> "on, off, or a client-defined profile"
        else -> "New value"
    }

    /**
     * attemptStarted records that the single refresh for this target has begun.
     */
    private data class PendingQueueTarget(
        val serviceId: ServiceId,
        val remoteId: String?,
        val attemptStarted: Boolean = false,
    )

    internal companion object {
        /**
         * How long the queue target lookup waits for a newer snapshot after a successful refresh.
         */
        private const val TARGET_HYDRATION_SETTLE_MILLIS = 250L
        private const val MAX_ADD_FILE_BYTES = 16 * 1024 * 1024
        private const val SELECTED_CLIENT_KEY = "activity.selected-client"
        private const val CLIENT_LANE_IDS_KEY = "activity.client-lane-ids"
        private const val CLIENT_LANE_VALUES_KEY = "activity.client-lane-values"
        private val namedPositions = setOf("top", "bottom", "up", "down")
        /**
         * Operations that act on the whole client, so canMutate requires an empty target set for
         * them; GLOBAL_PAUSE and GLOBAL_RESUME are also the only client-wide operations undoFor
         * can invert.
         */
        internal val globalOperations = setOf(
            DownloadOperation.ADD_URL,
            DownloadOperation.ADD_FILE,
            DownloadOperation.GLOBAL_PAUSE,
            DownloadOperation.GLOBAL_RESUME,
            DownloadOperation.SET_SPEED_LIMITS,
            DownloadOperation.SET_CONNECTION_LIMITS,
            DownloadOperation.SET_ALTERNATIVE_SPEED_LIMIT,
        )
    }
}
