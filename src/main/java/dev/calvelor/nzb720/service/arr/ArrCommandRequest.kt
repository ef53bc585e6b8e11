/*
 * Names a command to send with optional JSON arguments; blank names throw
 * IllegalArgumentException.
 */
package dev.calvelor.nzb720.service.arr

data class ArrCommandRequest(
    val name: String,
    val arguments: Map<String, ArrJson> = emptyMap()
) {
    init {
        require(name.isNotBlank()) { "Command name cannot be blank" }
    }
}
