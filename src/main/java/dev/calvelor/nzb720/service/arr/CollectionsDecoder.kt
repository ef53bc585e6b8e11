/*
 * Turns ArrJson into a list of collections by calling decoders.collections.
 */
package dev.calvelor.nzb720.service.arr

internal class CollectionsDecoder(private val decoders: ArrDecoders) : (ArrJson) -> List<ArrCollection> {
    override fun invoke(json: ArrJson): List<ArrCollection> = decoders.collections(json)
}
