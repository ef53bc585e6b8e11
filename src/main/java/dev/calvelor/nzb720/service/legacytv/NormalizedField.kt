package dev.calvelor.nzb720.service.legacytv

/**
 * Servers spell one field several ways ("tvdb_id", "tvdbId", "TVDBID"), so names are compared in
 * lowercase with everything but letters and digits dropped; all three give "tvdbid".
 */
internal fun normalizedField(name: String): String = name.lowercase().filter(Char::isLetterOrDigit)
