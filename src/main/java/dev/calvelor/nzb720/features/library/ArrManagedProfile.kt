/*
 * Holds an id and name; upgradeAllowed defaults to null, so callers can leave it out.
 */
package dev.calvelor.nzb720.features.library

data class ArrManagedProfile(val id: Long, val name: String, val upgradeAllowed: Boolean? = null)
