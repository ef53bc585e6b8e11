/*
 * Models user-requested actions on library and download-queue items as immutable commands, each
 * tagged with the service it targets. Several variants check their arguments in init blocks, so a
 * bad combination throws IllegalArgumentException when the command is built rather than later,
 * when it is carried out.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId

/**
 * Because the interface is sealed, a when over a command can cover every variant without an else
 * branch.
 */
sealed interface ArrUiCommand {

    val serviceId: ServiceId

    data class Monitor(
        override val serviceId: ServiceId,
        val target: ItemRef,
        val monitored: Boolean,
    ) : ArrUiCommand

    data class AutomaticSearch(
        override val serviceId: ServiceId,
        val target: ItemRef,
    ) : ArrUiCommand

    data class Rename(override val serviceId: ServiceId, val target: ItemRef) : ArrUiCommand {
        /**
         * Only episodes are rejected, so any other item kind passes this check.
         */
        init { require(target.kind != ItemKind.EPISODE) { "Sonarr episode IDs cannot be used as series rename IDs" } }
    }

    data class Move(
        override val serviceId: ServiceId,
        val target: ItemRef,
        val destinationPath: String,
        val moveFiles: Boolean,
    ) : ArrUiCommand {
        init {
            require(target.kind in setOf(ItemKind.MOVIE, ItemKind.SERIES)) { "Only movies and series have a reviewed move operation" }
            // A 1024-character path passes and a 1025-character one fails, as does a path of only
            // spaces or one containing a tab or newline.
            require(destinationPath.isNotBlank() && destinationPath.length <= 1024 && destinationPath.none(Char::isISOControl)) { "Destination root folder is invalid" }
        }
    }

    data class Edit(override val serviceId: ServiceId, val target: ItemRef, val draft: ArrEditDraft) : ArrUiCommand

    data class Add(override val serviceId: ServiceId, val kind: ItemKind, val draft: ArrEditDraft) : ArrUiCommand

    data class Delete(
        override val serviceId: ServiceId,
        val target: ItemRef,
        val deleteFiles: Boolean = false,
        val addImportExclusion: Boolean = false,
    ) : ArrUiCommand {
        /**
         * This value is computed from the target on each read, so it is not a constructor property
         * and plays no part in equals or copy.
         */
        val supportsImportExclusion: Boolean get() = target.kind in setOf(ItemKind.MOVIE, ItemKind.SERIES)

        init {
            require(target.kind != ItemKind.EPISODE) { "Sonarr episodes cannot be deleted through the series resource" }
            // The kind is checked only when an exclusion is requested, so any non-episode target
            // can still be deleted with the default false.
            if (addImportExclusion) require(supportsImportExclusion) { "Import exclusions are available only for movies and series" }
        }
    }

    data class Import(override val serviceId: ServiceId, val target: ItemRef, val path: String) : ArrUiCommand

    data class ManualImport(
        override val serviceId: ServiceId,
        val target: ItemRef,
        val candidateIds: Set<String>,
    ) : ArrUiCommand {
        init {
            require(candidateIds.isNotEmpty()) { "Select at least one manual import candidate" }
            // An id containing a comma is rejected, so "12,13" fails even though "12" and "13"
            // would each pass alone.
            require(candidateIds.all { it.isNotBlank() && ',' !in it }) { "Manual import candidate id is invalid" }
        }
    }

    data class GrabQueueItem(override val serviceId: ServiceId, val target: ItemRef) : ArrUiCommand {
        init { require(target.kind == ItemKind.DOWNLOAD) { "Queue grab requires a download target" } }
    }

    data class RemoveQueueItem(
        override val serviceId: ServiceId,
        val target: ItemRef,
        val removeFromClient: Boolean = false,
        val blocklist: Boolean = false,
    ) : ArrUiCommand {
        /**
         * As with GrabQueueItem, only download targets can be built, whatever the two flags say.
         */
        init { require(target.kind == ItemKind.DOWNLOAD) { "Queue removal requires a download target" } }
    }

    data class GrabRelease(
        override val serviceId: ServiceId,
        val target: ItemRef,
        val releaseId: String,
    ) : ArrUiCommand
}
