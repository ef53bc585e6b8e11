/*
 * Profile summary; upgradeAllowed is nullable, so absent stays distinct from false.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

data class LibraryArrProfile(val id: Long, val name: String, val upgradeAllowed: Boolean?)
