/*
 * Holds a folder's id and path; accessible and freeSpace may be null, so callers must handle them
 * being absent.
 */
package dev.calvelor.nzb720.features.library

data class ArrManagedRootFolder(val id: Long, val path: String, val accessible: Boolean?, val freeSpace: Long?)
