package dev.calvelor.nzb720.features.downloads

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.platform.PlatformOpenDocumentContract
import dev.calvelor.nzb720.core.platform.PlatformOpenDocumentRequest
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbActionGroup
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbChip
import dev.calvelor.nzb720.core.ui.NzbDialog
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.features.shell.RouteChromeController
import dev.calvelor.nzb720.features.shell.RouteChromeRegistration
import dev.calvelor.nzb720.features.shell.RouteChromeVisual
import dev.calvelor.nzb720.features.shell.RouteRefreshPhase
import dev.calvelor.nzb720.features.shell.RouteRefreshVisual
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The ACTIVITY tab: [viewModel]'s state drawn by [DownloadsScreen], the selected client's refresh
 * in the deck header through [routeChromeController], and the document picker for a file add.
 */
@Composable
internal fun DownloadsRoute(
    viewModel: DownloadsViewModel,
    routeChromeController: RouteChromeController,
    routeInstanceKey: String,
) {
    val state by viewModel.uiState.collectAsState()
    val client = state.selectedClient
    RouteChromeRegistration(
        controller = routeChromeController,
        ownerToken = routeInstanceKey,
        visual = RouteChromeVisual(refresh = client?.let { snapshot -> refreshVisual(snapshot, state) }),
        onRefresh = viewModel::refresh,
    )
    val resolver = LocalContext.current.contentResolver
    val scope = rememberCoroutineScope()
    val picker = rememberLauncherForActivityResult(PlatformOpenDocumentContract()) { uris ->
        // A cancelled pick returns no URI and leaves the screen as it was.
        val uri = uris.firstOrNull() ?: return@rememberLauncherForActivityResult
        scope.launch {
            val file = withContext(Dispatchers.IO) { runCatching { resolver.readPicked(uri) }.getOrNull() }
            if (file == null) viewModel.fileSelectionFailed() else viewModel.addFile(file.first, file.second)
        }
    }
    val callbacks = remember(viewModel) {
        DownloadsCallbacks(
            onSelectClient = viewModel::selectClient,
            onSelectLane = viewModel::selectLane,
            onSelectItem = viewModel::selectItem,
            onClearItemDetail = viewModel::clearItemDetail,
            onToggleSelection = viewModel::toggleSelection,
            onClearSelection = viewModel::clearSelection,
            onRequestMutation = viewModel::requestMutation,
            onSubmitInput = viewModel::submitInput,
            onCancelInput = viewModel::cancelInput,
            onConfirmMutation = viewModel::confirmMutation,
            onCancelConfirmation = viewModel::cancelConfirmation,
            onUndo = viewModel::undoLastMutation,
            onDismissUndo = viewModel::dismissUndo,
            onDismissError = viewModel::dismissError,
            onSetFilePriority = viewModel::setFilePriority,
            onRemoveTracker = viewModel::removeTracker,
        )
    }
    DownloadsScreen(
        state = state,
        callbacks = callbacks,
        onAddFile = { picker.launch(PlatformOpenDocumentRequest(ADD_FILE_MIME_TYPES)) },
    )
}

/**
 * The list of one client at a time: its chips, lanes and client-wide actions, then the rows of
 * the lane with the open item's detail, and the dialogs the view model asks for.
 */
@Composable
internal fun DownloadsScreen(
    state: DownloadsUiState,
    callbacks: DownloadsCallbacks,
    onAddFile: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val design = Nzb720Design.current
    val client = state.selectedClient
    val entries = client?.entriesFor(state.lane).orEmpty()
    Column(modifier.fillMaxSize()) {
        // Errors, messages and the undo stay above the list, so they show wherever the list is scrolled.
        Column(Modifier.padding(horizontal = design.spacing.pageGutter), verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
            state.errorMessage?.let { error ->
                NzbCard(Modifier.fillMaxWidth().testTag("activity-error"), tone = NzbStatusTone.ERROR) {
                    Text(error)
                    NzbButton("Dismiss", callbacks.onDismissError, kind = NzbButtonKind.QUIET)
                }
            }
            state.message?.let { message -> Text(message, Modifier.testTag("activity-message")) }
            state.undo?.let { undo ->
                Row(horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
                    NzbButton(undo.label, callbacks.onUndo, Modifier.testTag("activity-undo"), kind = NzbButtonKind.SECONDARY)
                    NzbButton("Dismiss", callbacks.onDismissUndo, kind = NzbButtonKind.QUIET)
                }
            }
        }
        LazyColumn(
            Modifier.weight(1f).testTag("download-activity"),
            contentPadding = PaddingValues(design.spacing.pageGutter),
            verticalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
        ) {
            item(key = "clients") {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
                    items(state.clients, key = { it.client.serviceId.value }) { snapshot ->
                        NzbChip(
                            label = snapshot.client.label,
                            selected = snapshot.client.serviceId == state.selectedClientId,
                            onClick = { callbacks.onSelectClient(snapshot.client.serviceId) },
                            modifier = Modifier.testTag("activity-client-${snapshot.client.serviceId.value}"),
                        )
                    }
                }
            }
            if (client == null) {
                item(key = "no-client") { Text("No download client is configured.") }
                return@LazyColumn
            }
            item(key = "status") { ClientStatus(client, state) }
            item(key = "lanes") {
                Row(horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow)) {
                    DownloadLane.entries.forEach { lane ->
                        NzbChip(
                            label = lane.name.lowercase().replaceFirstChar(Char::uppercase),
                            selected = lane == state.lane,
                            onClick = { callbacks.onSelectLane(lane) },
                            modifier = Modifier.testTag("activity-lane-${lane.name.lowercase()}"),
                        )
                    }
                }
            }
            item(key = "client-actions") {
                NzbActionGroup {
                    DownloadsViewModel.globalOperations.filter { it in client.capabilities }.forEach { operation ->
                        NzbButton(
                            operation.label,
                            onClick = {
                                if (operation == DownloadOperation.ADD_FILE) onAddFile() else callbacks.onRequestMutation(operation, emptySet())
                            },
                            modifier = Modifier.testTag("activity-client-action-${operation.name}"),
                            enabled = !state.isMutating,
                            kind = NzbButtonKind.SECONDARY,
                        )
                    }
                }
            }
            if (state.selectedItems.isNotEmpty()) {
                item(key = "selection") { SelectionActions(client, state, callbacks) }
            }
            val history = client.historyCapability
            if (state.lane == DownloadLane.HISTORY && history is HistoryCapability.Unavailable) {
                item(key = "history-unavailable") { Text(history.safeReason) }
            } else if (entries.isEmpty()) {
                item(key = "empty") { Text(if (state.lane == DownloadLane.QUEUE) "The queue is empty." else "No history yet.") }
            }
            items(entries, key = { it.ref.remoteId.value }) { entry ->
                EntryCard(entry, entry.ref == state.selectedItem, entry.ref in state.selectedItems, state.isMutating, callbacks)
            }
        }
    }
    state.confirmation?.let { confirmation ->
        NzbDialog(
            onDismissRequest = callbacks.onCancelConfirmation,
            confirmButton = { NzbButton(confirmation.mutation.operation.label, callbacks.onConfirmMutation, kind = NzbButtonKind.DESTRUCTIVE) },
            dismissButton = { NzbButton("Cancel", callbacks.onCancelConfirmation, kind = NzbButtonKind.QUIET) },
            title = { Text(confirmation.title) },
            text = { Text(confirmation.body) },
        )
    }
    state.inputRequest?.let { request ->
        // Keyed on the request, so a new request starts with an empty field.
        var value by rememberSaveable(request.operation, request.targets.size) { mutableStateOf("") }
        NzbDialog(
            onDismissRequest = callbacks.onCancelInput,
            confirmButton = { NzbButton("Send", { callbacks.onSubmitInput(value) }) },
            dismissButton = { NzbButton("Cancel", callbacks.onCancelInput, kind = NzbButtonKind.QUIET) },
            title = { Text(request.label) },
            text = {
                NzbOutlinedTextField(
                    value,
                    { value = it },
                    Modifier.fillMaxWidth().testTag("activity-input"),
                    label = { Text(request.hint) },
                    singleLine = true,
                )
            },
        )
    }
}

@Composable
private fun ClientStatus(client: DownloadClientSnapshot, state: DownloadsUiState) {
    val connection = when (val current = client.connection) {
        ClientConnection.Online -> "Online"
        ClientConnection.Connecting -> "Connecting"
        is ClientConnection.Offline -> "Offline: ${current.safeReason}"
    }
    val cached = if (client.isCached) " · showing the last saved list" else ""
    Column {
        Text("$connection$cached", style = MaterialTheme.typography.labelMedium)
        state.refreshError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun SelectionActions(client: DownloadClientSnapshot, state: DownloadsUiState, callbacks: DownloadsCallbacks) {
    // Only operations that every selected row offers act on the selection.
    val selected = client.allEntries().filter { it.ref in state.selectedItems }
    val common = selected.map { it.availableOperations }.reduceOrNull { left, right -> left intersect right }.orEmpty()
    NzbCard(Modifier.fillMaxWidth().testTag("activity-selection"), variant = NzbCardVariant.INSET) {
        Text("${state.selectedItems.size} selected")
        NzbActionGroup {
            DownloadOperation.entries.filter { it in common }.forEach { operation ->
                NzbButton(operation.label, { callbacks.onRequestMutation(operation, null) }, kind = NzbButtonKind.SECONDARY, enabled = !state.isMutating)
            }
            NzbButton("Clear", callbacks.onClearSelection, kind = NzbButtonKind.QUIET)
        }
    }
}

@Composable
private fun EntryCard(
    entry: DownloadEntry,
    open: Boolean,
    selected: Boolean,
    mutating: Boolean,
    callbacks: DownloadsCallbacks,
) {
    val context = LocalContext.current
    val tag = entry.ref.remoteId.value
    NzbCard(
        Modifier.fillMaxWidth().testTag("activity-entry-$tag"),
        onClick = { if (open) callbacks.onClearItemDetail() else callbacks.onSelectItem(entry.ref) },
        tone = if (entry.state == DownloadItemState.FAILED) NzbStatusTone.ERROR else null,
    ) {
        Text(entry.title, style = MaterialTheme.typography.titleSmall)
        val size = entry.progress.totalBytes?.let { Formatter.formatShortFileSize(context, it) }
        val rate = entry.progress.rateBytesPerSecond.takeIf { it > 0 }?.let { "${Formatter.formatShortFileSize(context, it)}/s" }
        Text(
            listOfNotNull(entry.state.name.lowercase(), size, rate, entry.category, entry.priority?.name?.lowercase()).joinToString(" · "),
            Modifier.testTag("activity-entry-state-$tag"),
            style = MaterialTheme.typography.bodySmall,
        )
        entry.progress.fraction?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
        entry.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        NzbChip("Select", selected, { callbacks.onToggleSelection(entry.ref) }, Modifier.testTag("activity-select-$tag"))
        if (open) EntryDetail(entry, mutating, callbacks)
    }
}

/** The open row's actions, files and trackers. */
@Composable
private fun EntryDetail(entry: DownloadEntry, mutating: Boolean, callbacks: DownloadsCallbacks) {
    val targets = setOf(entry.ref)
    entry.destination?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    NzbActionGroup {
        DownloadOperation.entries.filter { it in entry.availableOperations }.forEach { operation ->
            NzbButton(
                operation.label,
                { callbacks.onRequestMutation(operation, targets) },
                Modifier.testTag("activity-action-${operation.name}"),
                enabled = !mutating,
                kind = if (operation.destructiveOrFileMutation) NzbButtonKind.DESTRUCTIVE else NzbButtonKind.SECONDARY,
            )
        }
    }
    entry.files.forEach { file -> FileRow(entry.ref, file, callbacks) }
    entry.trackers.forEach { tracker ->
        Row(horizontalArrangement = Arrangement.spacedBy(Nzb720Design.current.spacing.relatedRow)) {
            Text(tracker.url, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            if (DownloadOperation.REMOVE_TRACKER in entry.availableOperations) {
                NzbButton("Remove", { callbacks.onRemoveTracker(entry.ref, tracker.url) }, kind = NzbButtonKind.QUIET)
            }
        }
    }
}

@Composable
private fun FileRow(item: ItemRef, file: DownloadFile, callbacks: DownloadsCallbacks) {
    Column(Modifier.testTag("activity-file-${file.id}")) {
        Text(file.name, style = MaterialTheme.typography.bodySmall)
        if (DownloadOperation.SET_FILE_PRIORITY in file.availableOperations) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(Nzb720Design.current.spacing.relatedRow)) {
                items(DownloadFilePriority.entries) { priority ->
                    NzbChip(
                        priority.name.lowercase().replace('_', ' '),
                        priority == file.priority,
                        { callbacks.onSetFilePriority(item, file.id, priority) },
                        Modifier.testTag("activity-file-${file.id}-${priority.name}"),
                    )
                }
            }
        }
    }
}

private fun refreshVisual(client: DownloadClientSnapshot, state: DownloadsUiState): RouteRefreshVisual =
    RouteRefreshVisual(
        key = "activity:${client.client.serviceId.value}",
        subject = client.client.label,
        phase = when {
            state.isRefreshing -> RouteRefreshPhase.RUNNING
            state.partialRefresh -> RouteRefreshPhase.PARTIAL
            state.refreshError != null -> RouteRefreshPhase.ERROR
            else -> RouteRefreshPhase.IDLE
        },
        enabled = !state.isRefreshing,
        disabledReason = if (state.isRefreshing) "Refresh in progress" else null,
    )

/**
 * The picked file's display name and bytes. Reading stops one byte past the 16 MiB limit, which
 * is enough for [DownloadsViewModel.addFile] to refuse it without holding a larger file.
 */
private fun ContentResolver.readPicked(uri: Uri): Pair<String, ByteArray>? {
    val name = query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "download"
    val bytes = openInputStream(uri)?.use { input ->
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(64 * 1024)
        while (output.size() <= ADD_FILE_READ_LIMIT) {
            val read = input.read(chunk)
            if (read < 0) break
            output.write(chunk, 0, read)
        }
        output.toByteArray()
    } ?: return null
    return name to bytes
}

private const val ADD_FILE_READ_LIMIT = 16 * 1024 * 1024

private val ADD_FILE_MIME_TYPES = listOf("application/x-nzb", "application/x-bittorrent")

