/*
 * Carries what a probed legacy TV endpoint supports and turns it into the app's generic Capability
 * set, giving each feature a reason to show when it is off. The supports* properties only read
 * back the matching can* flags. Add-field lookups pass both names through normalizedField before
 * comparing them. An empty api set marks an unprobed endpoint, and then every reason becomes a
 * prompt to probe first.
 */
package dev.calvelor.nzb720.service.legacytv

import dev.calvelor.nzb720.core.model.Capability

/**
 * Family-neutral capability result.
 */
data class LegacyTvCapabilities(
    val api: Set<LegacyTvApi>,
    val addFields: Set<String>,
    val v2EditableFields: Set<String>,
    /** Types of the V2 editable fields; unknown fields default to text. */
    val v2EditableFieldTypes: Map<String, LegacyTvFieldType>,
    val canMonitor: Boolean,
    val canSetQuality: Boolean,
    val canScanDisk: Boolean,
    val canRefreshMetadata: Boolean,
    val canSearchEpisode: Boolean,
) {
    val supportsPause: Boolean get() = canMonitor
    val supportsQuality: Boolean get() = canSetQuality
    val supportsDiskRefresh: Boolean get() = canScanDisk
    val supportsMetadataRefresh: Boolean get() = canRefreshMetadata
    val supportsEpisodeSearch: Boolean get() = canSearchEpisode
    val editableFields: Set<String> get() = v2EditableFields

    /**
     * Builds eight entries. queued-refresh is always available, and its text is a usage hint
     * rather than a reason the feature is missing.
     */
    fun asServiceCapabilities(): Set<Capability> = setOf(
        Capability(
            "legacytv.add",
            addFields.isNotEmpty(),
            unavailable("show.addnew was not advertised by this endpoint"),
        ),
        Capability(
            "legacytv.monitor",
            canMonitor,
            unavailable("show.pause was not advertised by this endpoint"),
        ),
        Capability(
            "legacytv.quality",
            canSetQuality,
            unavailable("show.setquality was not advertised by this endpoint"),
        ),
        Capability(
            "legacytv.scan-disk",
            canScanDisk,
            unavailable("show.refresh was not advertised by this endpoint"),
        ),
        Capability(
            "legacytv.refresh-metadata",
            canRefreshMetadata,
            unavailable("show.update was not advertised by this endpoint"),
        ),
        Capability(
            "legacytv.episode-search",
            canSearchEpisode,
            unavailable("Episode search was not advertised by this endpoint"),
        ),
        Capability(
            "legacytv.v2-edit",
            v2EditableFields.isNotEmpty(),
            unavailable("SickRage V2 PATCH fields were not advertised by Swagger"),
        ),
        Capability(
            "legacytv.queued-refresh",
            true,
            "Accepted operations are queued; refresh the server library after acceptance",
        ),
    )

    /**
     * Both names go through normalizedField before comparing, and an empty addFields set gives
     * false.
     */
    fun supportsAddField(field: String): Boolean =
        addFields.any { normalizedField(it) == normalizedField(field) }

    /**
     * Returns true once any alias is supported, and false when no aliases are passed.
     */
    fun supportsAnyAddField(vararg aliases: String): Boolean = aliases.any(::supportsAddField)

    /**
     * A field absent from the map is treated as TEXT instead of failing.
     */
    fun editableFieldType(field: String): LegacyTvFieldType =
        v2EditableFieldTypes[field] ?: LegacyTvFieldType.TEXT

    /**
     * When api is empty the probe prompt replaces the given message, whatever the capability flag
     * is.
     */
    private fun unavailable(message: String) =
        if (api.isEmpty()) "Probe this service before editing" else message
}
