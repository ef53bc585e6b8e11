/*
 * Value key for one projection: service kind, entity kind and projection version, compared
 * together.
 */
package dev.calvelor.nzb720.core.storage.presentation

data class ProjectionKey(val serviceKind: String, val entityKind: String, val projectionVersion: Int)
