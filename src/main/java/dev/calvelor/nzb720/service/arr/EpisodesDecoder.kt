/*
 * Turns ArrJson into a list of ArrEpisode values via decoders.episodes.
 */
package dev.calvelor.nzb720.service.arr

internal class EpisodesDecoder(private val decoders: ArrDecoders) : (ArrJson) -> List<ArrEpisode> {
    override fun invoke(json: ArrJson): List<ArrEpisode> = decoders.episodes(json)
}
