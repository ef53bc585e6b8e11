/*
 * Turns raw per-service option pairs into typed public option rows for presentation storage, and
 * only keys listed for a service kind are accepted. project throws on credential-like keys and on
 * invalid text, and returns null for unknown keys and for integers or booleans that do not parse.
 * Rows from project carry blank service id and generation fields. projectForService runs project
 * over a whole map and fills those two fields on each row that survives.
 */
package dev.calvelor.nzb720.core.storage.presentation

object ServiceOptionRegistry {
    private val ARR_SERVICES = setOf("RADARR", "SONARR", "LIDARR", "READARR")
    private val INDEXERS = setOf("PROWLARR", "JACKETT", "NEWZNAB", "NZBHYDRA2")
    private val DOWNLOADERS = setOf("SABNZBD", "NZBGET", "QBITTORRENT", "TRANSMISSION", "DELUGE", "UTORRENT", "RTORRENT")

    /**
     * Each key appears in only one definition, so singleOrNull finds at most one match. Adding a
     * second definition for the same kind and key would make singleOrNull return null, and that
     * option would be dropped.
     */
    private val definitions = listOf(
        PublicOptionDefinition(DOWNLOADERS, "download-category", PublicOptionType.TEXT, 128),
        PublicOptionDefinition(ARR_SERVICES, "quality-profile-id", PublicOptionType.INTEGER),
        PublicOptionDefinition(ARR_SERVICES, "language-profile-id", PublicOptionType.INTEGER),
        PublicOptionDefinition(ARR_SERVICES, "root-folder-id", PublicOptionType.INTEGER),
        PublicOptionDefinition(INDEXERS, "minimum-seeders", PublicOptionType.INTEGER),
        PublicOptionDefinition(DOWNLOADERS, "priority", PublicOptionType.TEXT, 32),
        PublicOptionDefinition(setOf("TRAKT"), "trakt-username", PublicOptionType.TEXT, 80),
        PublicOptionDefinition(DOWNLOADERS, "paused", PublicOptionType.BOOLEAN),
    )

    fun project(serviceKind: String, key: String, rawValue: String): ServiceOptionPublicEntity? {
        // This check runs before the definition lookup, so a credential-like key fails loudly
        // instead of being skipped as an unknown key.
        require(!PresentationIngressPolicy.containsCredentialLikeKey(key)) {
            "Credential-like options cannot enter presentation storage"
        }
        val definition = definitions.singleOrNull { serviceKind in it.serviceKinds && it.key == key }
            ?: return null
        return when (definition.type) {
            PublicOptionType.TEXT -> {
                // The length limit comes from the definition. For example, a 33-character
                // "priority" value throws because that key allows 32.
                require(
                    rawValue.length <= definition.maximumTextLength &&
                        rawValue.all { !it.isISOControl() },
                ) { "Public option is invalid" }
                // The Trakt username is held to a stricter rule of 1 to 80 letters, digits, dots,
                // underscores or hyphens. An empty username passes the general check but fails
                // here.
                if (serviceKind == "TRAKT" && key == "trakt-username") {
                    require(rawValue.matches(Regex("[A-Za-z0-9._-]{1,80}"))) {
                        "Trakt public username is invalid"
                    }
                }
                PresentationIngressPolicy.validateDisplayText(rawValue, "public option")
                ServiceOptionPublicEntity(
                    "",
                    "",
                    key,
                    definition.type.name,
                    textValue = rawValue,
                    integerValue = null,
                    booleanValue = null,
                )
            }
            // A value that does not parse as a Long drops the whole option instead of throwing.
            // For example, "12" becomes 12, while "abc" or "" gives null.
            PublicOptionType.INTEGER -> ServiceOptionPublicEntity(
                "",
                "",
                key,
                definition.type.name,
                textValue = null,
                integerValue = rawValue.toLongOrNull() ?: return null,
                booleanValue = null,
            )
            // Matching ignores case. "TRUE" gives true and "0" gives false, while "yes" drops the
            // option.
            PublicOptionType.BOOLEAN -> ServiceOptionPublicEntity(
                "",
                "",
                key,
                definition.type.name,
                textValue = null,
                integerValue = null,
                booleanValue = when (rawValue.lowercase()) {
                    "true", "1" -> true
                    "false", "0" -> false
                    else -> return null
                },
            )
        }
    }

    /**
     * Exceptions from project are not caught here, so one bad text value or credential-like key
     * stops the projection of the entire map.
     */
    fun projectForService(
        serviceId: String,
        generation: String,
        serviceKind: String,
        options: Map<String, String>,
    ): List<ServiceOptionPublicEntity> =
        options.mapNotNull { (key, value) ->
            project(serviceKind, key, value)?.copy(
                serviceId = serviceId,
                configurationGeneration = generation,
            )
        }
}
