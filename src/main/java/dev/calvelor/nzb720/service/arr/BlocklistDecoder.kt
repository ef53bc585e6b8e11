/*
 * Turns ArrJson into a page of blocklist items by calling decoders.blocklist.
 */
package dev.calvelor.nzb720.service.arr

internal class BlocklistDecoder(private val decoders: ArrDecoders) : (ArrJson) -> ArrPage<ArrBlocklistItem> {
    override fun invoke(json: ArrJson): ArrPage<ArrBlocklistItem> = decoders.blocklist(json)
}
