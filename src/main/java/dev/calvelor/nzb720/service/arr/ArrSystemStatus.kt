/*
 * Holds a parsed system-status response and checks which product reported it.
 */
package dev.calvelor.nzb720.service.arr

import kotlin.text.Regex

data class ArrSystemStatus(
    val appName: String,
    val version: String,
    val instanceName: String?,
    val startupPath: String?,
    val isDebug: Boolean?,
    val raw: ArrJson.Object,
) {
    /**
     * The match trims the app name and ignores case.
     */
    fun identifies(product: ArrProduct): Boolean = appName.trim()
        .equals(product.canonicalAppName, ignoreCase = true)

    /**
     * A version of " 4.0.1" gives 4, while "v4.0" or a value too large for Int gives null.
     */
    val numericMajorVersion: Int?
        get() = version.trim()
            .substringBefore('.')
            .takeIf { it.matches(NUMERIC_MAJOR) }
            ?.toIntOrNull()

    private companion object {
        val NUMERIC_MAJOR = Regex("[0-9]+")
    }
}
