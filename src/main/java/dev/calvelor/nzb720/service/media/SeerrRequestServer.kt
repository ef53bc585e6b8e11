/*
 * Describes one server with its default and active flags, its profile choices and an optional root
 * folder.
 */
package dev.calvelor.nzb720.service.media

data class SeerrRequestServer(
    val id: Long,
    val name: String,
    val isDefault: Boolean,
    val isActive: Boolean,
    val profiles: List<SeerrProfileOption>,
    val rootFolder: String?
)
