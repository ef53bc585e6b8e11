/*
 * Pairs a field name with its typed value; whole-string regex rejects names like "api-key" or
 * "1x".
 */
package dev.calvelor.nzb720.service.ecosystem.arr

internal data class ProwlarrIndexerField(
    val name: String,
    val value: ProwlarrFieldValue,
) {
    init {
        require(name.matches(Regex("[A-Za-z][A-Za-z0-9_]*"))) { "Invalid Prowlarr field name" }
    }
}
