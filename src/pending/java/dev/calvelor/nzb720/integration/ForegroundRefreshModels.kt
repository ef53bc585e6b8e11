package dev.calvelor.nzb720.integration

/** Lower-case facet name with underscores replaced by spaces. */
fun ForegroundFacet.getSafeLabel(): String = name.lowercase().replace('_', ' ')
