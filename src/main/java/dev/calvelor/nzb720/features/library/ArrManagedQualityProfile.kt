/*
 * Same fields as ArrManagedProfile, but upgradeAllowed has no default and must be passed, even if
 * null.
 */
package dev.calvelor.nzb720.features.library

data class ArrManagedQualityProfile(val id: Long, val name: String, val upgradeAllowed: Boolean?)
