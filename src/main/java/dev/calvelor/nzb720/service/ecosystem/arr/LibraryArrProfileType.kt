/*
 * Pairs each profile kind with its API resource name and its capability key.
 */
package dev.calvelor.nzb720.service.ecosystem.arr

enum class LibraryArrProfileType(val resource: String, val capability: String) { QUALITY("qualityprofile", "quality-profiles"), METADATA("metadataprofile", "metadata-profiles") }
