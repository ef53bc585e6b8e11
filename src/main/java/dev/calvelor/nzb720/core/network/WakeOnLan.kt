/*
 * Builds a Wake-on-LAN magic packet and sends it as one UDP datagram. send checks the port, builds
 * the packet from the MAC and validates the broadcast address before it opens a socket, so bad
 * input throws IllegalArgumentException before any network use.
 */
package dev.calvelor.nzb720.core.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import kotlin.text.Regex

object WakeOnLan {
    const val DEFAULT_PORT: Int = 9
    /**
     * 102 bytes in total: six 0xFF sync bytes, then the six-byte MAC repeated sixteen times.
     */
    private const val PACKET_BYTES: Int = 6 + (6 * 16)
    private val MAC_SEPARATOR: Regex = Regex("[:-]")
    private val MAC_OCTET: Regex = Regex("[0-9A-Fa-f]{2}")

    fun magicPacket(macAddress: String): ByteArray {
        val mac = parseMac(macAddress)
        val output = ByteArray(PACKET_BYTES)
        output.fill(0xff.toByte(), fromIndex = 0, toIndex = 6)
        // Repetition r writes the MAC at offset 6 + 6r, so the last copy (r = 15) fills bytes 96
        // to 101 and ends exactly at the buffer size.
        repeat(16) { repetition ->
            mac.copyInto(output, destinationOffset = 6 + (repetition * mac.size))
        }
        return output
    }

    fun validateBroadcast(address: String): Inet4Address {
        val octets = address.split(".")
        val hasValidShape = octets.size == 4 &&
            octets.all { octet -> octet.isNotEmpty() && octet.all(Char::isDigit) }
        require(hasValidShape) { "Wake-on-LAN broadcast must be an IPv4 literal" }
        val bytes = octets.map { octet ->
            val value = octet.toIntOrNull()
            require(value != null && value in 0..255) {
                "Wake-on-LAN broadcast must contain valid IPv4 octets"
            }
            value.toByte()
        }
        val limitedBroadcast = address == "255.255.255.255"
        // Only the last octet is checked, so any address ending in 255 counts as directed,
        // whatever the subnet mask.
        val directedBroadcast = bytes.last() == 0xff.toByte()
        require(limitedBroadcast || directedBroadcast) {
            "Wake-on-LAN destination must be a directed or limited broadcast address"
        }
        // Four raw bytes give an Inet4Address without a DNS lookup, so the cast holds.
        return InetAddress.getByAddress(bytes.toByteArray()) as Inet4Address
    }

    fun send(
        macAddress: String,
        broadcastAddress: String,
        port: Int = DEFAULT_PORT,
    ) {
        require(port in 1..65_535) { "Wake-on-LAN UDP port is invalid" }
        val packetBytes = magicPacket(macAddress)
        val validatedBroadcast = validateBroadcast(broadcastAddress)
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.send(
                DatagramPacket(
                    packetBytes,
                    packetBytes.size,
                    validatedBroadcast,
                    port,
                ),
            )
        }
    }

    private fun parseMac(value: String): ByteArray {
        // Either separator is allowed per group, so mixed input such as "aa:bb-cc:dd-ee:ff" still
        // parses.
        val groups = value.trim().split(MAC_SEPARATOR)
        val isValid = groups.size == 6 && groups.all { group -> MAC_OCTET.matches(group) }
        require(isValid) { "Wake-on-LAN MAC must contain six hexadecimal octets" }
        return groups.map { group -> group.toInt(radix = 16).toByte() }.toByteArray()
    }
}
