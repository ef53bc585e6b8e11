/*
 * Holds only an id and a name; two instances are equal when both match.
 */
package dev.calvelor.nzb720.features.library

data class ArrManagedCustomFormat(val id: Long, val name: String)
