package dev.calvelor.nzb720.integration

/** Lower-case facet name with underscores replaced by spaces. */
val ForegroundFacet.safeLabel: String get() = name.lowercase().replace('_', ' ')
