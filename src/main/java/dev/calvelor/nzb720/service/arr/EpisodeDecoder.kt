/*
 * Turns ArrJson into a single ArrEpisode by delegating to decoders.episode.
 */
package dev.calvelor.nzb720.service.arr

internal class EpisodeDecoder(private val decoders: ArrDecoders) : (ArrJson) -> ArrEpisode {
    override fun invoke(json: ArrJson): ArrEpisode = decoders.episode(json)
}
