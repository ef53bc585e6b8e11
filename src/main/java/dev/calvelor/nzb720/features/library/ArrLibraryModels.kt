/*
 * Converts each UI command into a generic ServiceAction by choosing an action type, an optional
 * target and a string-keyed parameter map, and by marking deletions, queue removals and
 * file-moving moves as destructive. Add and Edit share toActionParameters, whose keys depend on
 * whether the kind is in LIBRARY_ARR_ITEM_KINDS: those kinds send numeric profile IDs and
 * rootFolderPath, while other kinds send title and text profile and folder values. Move trims the
 * destination path, and ManualImport sorts candidate IDs before joining them so that the same set
 * always produces the same string.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ActionValue
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceAction

/**
 * Several commands share an action type: Import and ManualImport are both IMPORT and differ only
 * in parameter key, RemoveQueueItem is DELETE like Delete, and GrabQueueItem and GrabRelease are
 * both GRAB.
 */
fun ArrUiCommand.toServiceAction(): ServiceAction = when (this) {
    is ArrUiCommand.Add -> ServiceAction(
        type = ActionType.ADD,
        target = null,
        parameters = toActionParameters(draft, kind) + if (kind in LIBRARY_ARR_ITEM_KINDS) {
            emptyMap()
        } else {
            // Add has no target, so kinds outside the set carry their lowercased name instead,
            // e.g. MOVIE becomes "movie".
            mapOf("kind" to ActionValue.Text(kind.name.lowercase()))
        },
    )

    is ArrUiCommand.Edit -> ServiceAction(
        type = ActionType.EDIT,
        target = target,
        parameters = toActionParameters(draft, target.kind),
    )

    is ArrUiCommand.Delete -> ServiceAction(
        type = ActionType.DELETE,
        target = target,
        parameters = buildMap {
            // deleteFiles is always sent, but addImportExclusion is sent only when the command
            // reports support for it.
            put("deleteFiles", ActionValue.Flag(deleteFiles))
            if (supportsImportExclusion) {
                put("addImportExclusion", ActionValue.Flag(addImportExclusion))
            }
        },
        destructive = true,
    )

    is ArrUiCommand.Move -> ServiceAction(
        type = ActionType.MOVE,
        target = target,
        parameters = mapOf(
            "destinationPath" to ActionValue.Text(destinationPath.trim()),
            "moveFiles" to ActionValue.Flag(moveFiles),
        ),
        destructive = moveFiles,
    )

    is ArrUiCommand.AutomaticSearch -> ServiceAction(
        type = ActionType.SEARCH,
        target = target,
    )

    is ArrUiCommand.Monitor -> ServiceAction(
        type = if (monitored) ActionType.MONITOR else ActionType.UNMONITOR,
        target = target,
    )

    is ArrUiCommand.Import -> ServiceAction(
        type = ActionType.IMPORT,
        target = target,
        parameters = mapOf("path" to ActionValue.Text(path)),
    )

    is ArrUiCommand.ManualImport -> ServiceAction(
        type = ActionType.IMPORT,
        target = target,
        parameters = mapOf("manualCandidateIds" to ActionValue.Text(candidateIds.sorted().joinToString(","))),
    )

    is ArrUiCommand.Rename -> ServiceAction(
        type = ActionType.RENAME,
        target = target,
    )

    is ArrUiCommand.GrabQueueItem -> ServiceAction(
        type = ActionType.GRAB,
        target = target,
    )

    is ArrUiCommand.RemoveQueueItem -> ServiceAction(
        type = ActionType.DELETE,
        target = target,
        parameters = mapOf(
            "removeFromClient" to ActionValue.Flag(removeFromClient),
            "blocklist" to ActionValue.Flag(blocklist),
        ),
        destructive = true,
    )

    is ArrUiCommand.GrabRelease -> ServiceAction(
        type = ActionType.GRAB,
        target = target,
        parameters = mapOf("releaseId" to ActionValue.Text(releaseId)),
    )
}

/**
 * Kinds here receive numeric profile IDs and no title or kind parameter in the built action.
 */
private val LIBRARY_ARR_ITEM_KINDS = setOf(
    ItemKind.ARTIST,
    ItemKind.ALBUM,
    ItemKind.AUTHOR,
    ItemKind.BOOK,
)

private fun toActionParameters(draft: ArrEditDraft, kind: ItemKind): Map<String, ActionValue> = buildMap {
    // foreignId is included only when it is non-blank; monitored is always present.
    draft.foreignId.takeIf { it.isNotBlank() }?.let { put("foreignId", ActionValue.Text(it)) }
    put("monitored", ActionValue.Flag(draft.monitored))
    if (kind in LIBRARY_ARR_ITEM_KINDS) {
        draft.rootFolder.takeIf { it.isNotBlank() }?.let { put("rootFolderPath", ActionValue.Text(it)) }
        // The profile text must parse as a Long above zero: "4" gives 4, while "0", "-1" or "HD"
        // drop the key.
        draft.qualityProfile.toPositiveNumberOrNull()?.let { put("qualityProfileId", ActionValue.Number(it)) }
        draft.metadataProfile.toPositiveNumberOrNull()?.let { put("metadataProfileId", ActionValue.Number(it)) }
    } else {
        // Title is sent even when blank, unlike the optional text fields that follow.
        put("title", ActionValue.Text(draft.title))
        draft.qualityProfile.takeIf { it.isNotBlank() }?.let { put("qualityProfile", ActionValue.Text(it)) }
        draft.rootFolder.takeIf { it.isNotBlank() }?.let { put("rootFolder", ActionValue.Text(it)) }
    }
    // Tags are sent as one comma-joined string, e.g. a and b give "a,b", and are omitted when
    // empty.
    if (draft.tags.isNotEmpty()) {
        put("tags", ActionValue.Text(draft.tags.joinToString(",")))
    }
}

private fun String.toPositiveNumberOrNull(): Long? = toLongOrNull()?.takeIf { number -> number > 0L }
