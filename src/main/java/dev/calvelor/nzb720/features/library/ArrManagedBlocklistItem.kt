/*
 * Holds a blocklist entry's id and title, with a date kept as nullable text rather than a parsed
 * time.
 */
package dev.calvelor.nzb720.features.library

data class ArrManagedBlocklistItem(val id: Long, val title: String, val date: String?)
