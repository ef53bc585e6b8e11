/*
 * Decides which actions the UI may offer, based on a service kind, an item kind and a set of
 * capability keys. Each function first narrows by service and library kind, then adds actions only
 * for keys that are present. forService unions forItem over every managed kind and adds ADD when
 * canAdd holds for the primary kind.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ActionType
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ServiceKind

object ArrActionAvailability {
    fun forItem(
        serviceKind: ServiceKind,
        itemKind: ItemKind,
        availableCapabilities: Set<String>,
    ): Set<ActionType> {
        // An item kind outside the service's library kinds, such as EPISODE under RADARR, gets no
        // actions, whatever capabilities are present.
        if (itemKind !in managedLibraryKinds(serviceKind)) return emptySet()

        return buildSet {
            if ("edit" in availableCapabilities) add(ActionType.EDIT)
            // For SONARR, delete is offered only on SERIES, so an EPISODE with the delete
            // capability still lacks DELETE; other services allow it on every managed kind.
            if ("delete" in availableCapabilities && supportsDelete(serviceKind, itemKind)) add(ActionType.DELETE)
            if ("move" in availableCapabilities && supportsMove(serviceKind, itemKind)) add(ActionType.MOVE)
            if ("monitor" in availableCapabilities) {
                add(ActionType.MONITOR)
                add(ActionType.UNMONITOR)
            }
            if ("commands" in availableCapabilities) {
                add(ActionType.SEARCH)
                add(ActionType.IMPORT)
                // RENAME follows the same SONARR series-only rule as delete.
                if (supportsRename(serviceKind, itemKind)) add(ActionType.RENAME)
            }
            if ("release-grab" in availableCapabilities) add(ActionType.GRAB)
        }
    }

    fun forQueue(
        serviceKind: ServiceKind,
        availableCapabilities: Set<String>,
    ): Set<ActionType> {
        // Queue actions exist only for RADARR and SONARR, and they use capability keys separate
        // from the item-level ones.
        if (serviceKind !in setOf(ServiceKind.RADARR, ServiceKind.SONARR)) return emptySet()

        return buildSet {
            if ("queue-grab" in availableCapabilities) add(ActionType.GRAB)
            if ("queue-remove" in availableCapabilities) add(ActionType.DELETE)
        }
    }

    /**
     * Adding is allowed only on the primary kind: SONARR with SERIES and the add key gives true,
     * while SONARR with EPISODE gives false.
     */
    fun canAdd(
        serviceKind: ServiceKind,
        itemKind: ItemKind,
        availableCapabilities: Set<String>,
    ): Boolean = "add" in availableCapabilities && itemKind == primaryLibraryKind(serviceKind)

    fun forService(
        serviceKind: ServiceKind,
        availableCapabilities: Set<String>,
    ): Set<ActionType> = buildSet {
        managedLibraryKinds(serviceKind).forEach { itemKind ->
            addAll(forItem(serviceKind, itemKind, availableCapabilities))
        }
        // primaryLibraryKind returns null for unsupported services, so the comparison with true
        // skips ADD there.
        if (primaryLibraryKind(serviceKind)?.let { canAdd(serviceKind, it, availableCapabilities) } == true) {
            add(ActionType.ADD)
        }
    }

    private fun managedLibraryKinds(serviceKind: ServiceKind): Set<ItemKind> = when (serviceKind) {
        ServiceKind.RADARR -> setOf(ItemKind.MOVIE)
        ServiceKind.SONARR -> setOf(ItemKind.SERIES, ItemKind.EPISODE)
        ServiceKind.LIDARR -> setOf(ItemKind.ARTIST, ItemKind.ALBUM)
        ServiceKind.READARR -> setOf(ItemKind.AUTHOR, ItemKind.BOOK)
        else -> emptySet()
    }

    private fun primaryLibraryKind(serviceKind: ServiceKind): ItemKind? = when (serviceKind) {
        ServiceKind.RADARR -> ItemKind.MOVIE
        ServiceKind.SONARR -> ItemKind.SERIES
        ServiceKind.LIDARR -> ItemKind.ARTIST
        ServiceKind.READARR -> ItemKind.AUTHOR
        else -> null
    }

    private fun supportsDelete(serviceKind: ServiceKind, itemKind: ItemKind): Boolean =
        serviceKind != ServiceKind.SONARR || itemKind == ItemKind.SERIES

    private fun supportsMove(serviceKind: ServiceKind, itemKind: ItemKind): Boolean =
        (serviceKind == ServiceKind.RADARR && itemKind == ItemKind.MOVIE) ||
            (serviceKind == ServiceKind.SONARR && itemKind == ItemKind.SERIES)

    private fun supportsRename(serviceKind: ServiceKind, itemKind: ItemKind): Boolean =
        serviceKind != ServiceKind.SONARR || itemKind == ItemKind.SERIES
}
