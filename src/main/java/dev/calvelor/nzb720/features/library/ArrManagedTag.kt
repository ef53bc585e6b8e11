/*
 * Holds an id with its text label; data class equality compares both fields.
 */
package dev.calvelor.nzb720.features.library

data class ArrManagedTag(val id: Long, val label: String)
