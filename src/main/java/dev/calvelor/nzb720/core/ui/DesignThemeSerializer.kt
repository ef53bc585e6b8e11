/*
 * Converts a DesignTheme to and from its persistedId string; decode checks aliases first and
 * returns null for null, empty or unknown input.
 */
package dev.calvelor.nzb720.core.ui

object DesignThemeSerializer {
    private val aliases: Map<String, DesignTheme> = emptyMap()

    fun encode(theme: DesignTheme): String = theme.persistedId

    fun decode(value: String?): DesignTheme? =
        value
            ?.takeIf(String::isNotEmpty)
            ?.let { aliases[it] ?: DesignTheme.entries.firstOrNull { theme -> theme.persistedId == it } }
}
