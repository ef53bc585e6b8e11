/*
 * Turns ArrJson into a list of ArrRelease values through decoders.releases.
 */
package dev.calvelor.nzb720.service.arr

internal class InteractiveSearchReleases(private val decoders: ArrDecoders) : (ArrJson) -> List<ArrRelease> {
    override fun invoke(json: ArrJson): List<ArrRelease> = decoders.releases(json)
}
