/*
 * Describes a host by id, name and endpoint policy, with an optional Wake-on-LAN MAC and broadcast
 * address; a blank name or policy throws IllegalArgumentException.
 */
package dev.calvelor.nzb720.core.model

data class HostProfile(
    val id: HostId,
    val name: String,
    val endpointPolicy: String,
    val wakeOnLanMac: String? = null,
    val wakeOnLanBroadcast: String? = null,
) {
    init {
        require(name.isNotBlank()) { "Host name cannot be blank" }
        require(endpointPolicy.isNotBlank()) { "Endpoint policy cannot be blank" }
    }
}
