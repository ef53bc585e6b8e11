/*
 * Pairs an id and title with a monitored flag; data class equality compares all three fields.
 */
package dev.calvelor.nzb720.features.library

data class ArrManagedCollection(val id: Long, val title: String, val monitored: Boolean)
