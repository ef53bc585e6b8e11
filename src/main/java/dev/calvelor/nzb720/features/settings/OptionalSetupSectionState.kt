/*
 * Holds whether an optional setup section is on and shown open. Construction throws unless
 * expanded implies enabled.
 */
package dev.calvelor.nzb720.features.settings

data class OptionalSetupSectionState(
    val enabled: Boolean = false,
    val expanded: Boolean = false,
) {
    init {
        require(!expanded || enabled) {
            "A disabled optional setup section cannot be expanded"
        }
    }
}
