/*
 * Bundles the management operations on tags, profiles, custom formats, root folders, blocklist
 * entries and collections into one value of function-typed properties. Callers supply every lambda
 * up front. Each returns Unit, so any outcome must be reported some other way.
 */
package dev.calvelor.nzb720.features.library

import dev.calvelor.nzb720.core.model.ServiceId

/**
 * As a data class, equals, hashCode and copy work over every function property, so copy can swap
 * one callback and keep the rest.
 */
data class ArrManagementActions(
    val selectService: (ServiceId) -> Unit,
    val createTag: (String) -> Unit,
    val renameTag: (Long, String) -> Unit,
    val deleteTag: (Long) -> Unit,
    val bulkUpdateMovieTags: (Set<Long>, Set<Long>, Set<Long>) -> Unit,
    val updateQualityProfile: (Long, String, Boolean) -> Unit,
    val updateMetadataProfile: (Long, String) -> Unit,
    val updateLanguageProfile: (Long, String, Boolean) -> Unit,
    val createCustomFormat: (String) -> Unit,
    val renameCustomFormat: (Long, String) -> Unit,
    val deleteCustomFormat: (Long) -> Unit,
    val createRootFolder: (String) -> Unit,
    val updateRootFolder: (Long, String) -> Unit,
    val deleteRootFolder: (Long) -> Unit,
    val deleteBlocklistItem: (Long) -> Unit,
    val createCollection: (String, Boolean) -> Unit,
    val setCollectionMonitored: (Long, Boolean) -> Unit,
    val deleteCollection: (Long) -> Unit,
)
