package dev.calvelor.nzb720.features.downloads

import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId

/**
 * The activity screen's events, one for each public action of [DownloadsViewModel], so the screen
 * draws from [DownloadsUiState] alone and a host can answer the events itself.
 */
data class DownloadsCallbacks(
    val onSelectClient: (ServiceId) -> Unit,
    val onSelectLane: (DownloadLane) -> Unit,
    val onSelectItem: (ItemRef) -> Unit,
    val onClearItemDetail: () -> Unit,
    val onToggleSelection: (ItemRef) -> Unit,
    val onClearSelection: () -> Unit,
    /** Null targets mean the current multi-selection; an empty set means the whole client. */
    val onRequestMutation: (DownloadOperation, Set<ItemRef>?) -> Unit,
    val onSubmitInput: (String) -> Unit,
    val onCancelInput: () -> Unit,
    val onConfirmMutation: () -> Unit,
    val onCancelConfirmation: () -> Unit,
    val onUndo: () -> Unit,
    val onDismissUndo: () -> Unit,
    val onDismissError: () -> Unit,
    val onSetFilePriority: (ItemRef, String, DownloadFilePriority) -> Unit,
    val onRemoveTracker: (ItemRef, String) -> Unit,
)
