/*
 * Identifies one remote item by its service, kind and id, optionally under a parent id.
 */
package dev.calvelor.nzb720.core.model

data class ItemRef(
    val serviceId: ServiceId,
    val kind: ItemKind,
    val remoteId: RemoteId,
    val parentId: RemoteId? = null,
)
