/*
 * Holds one fixed string key per manageable area, for code that checks which areas are supported.
 */
package dev.calvelor.nzb720.features.library

/**
 * Each value is a compile-time constant, so uses are inlined where they appear.
 */
object ArrManagementCapabilities {
    const val TAGS = "tags"
    const val QUALITY_PROFILES = "quality-profiles"
    const val METADATA_PROFILES = "metadata-profiles"
    const val LANGUAGE_PROFILES = "language-profiles"
    const val CUSTOM_FORMATS = "custom-formats"
    const val ROOT_FOLDERS = "root-folders"
    const val BLOCKLIST = "blocklist"
    const val COLLECTIONS = "collections"
}
