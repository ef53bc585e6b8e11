/*
 * Sends Bazarr subtitle search requests for one item through every registered Bazarr binding and
 * counts the requests attempted and the ones that succeeded. Each binding is read first to learn
 * the item's missing tracks. One request per language then goes to that binding's movie or episode
 * endpoint.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleRequest
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleTrack

/** How many of the subtitle searches a panel asked for the subtitle services accepted. */
internal data class SubtitleSearchOutcome(
    val requested: Int,
    val total: Int,
)

/** Subtitle commands the item panels send through every Bazarr binding of an item. */
internal object SubtitleCommands {
    /**
     * Asks each binding to search the item's missing subtitles: the one [language] when given,
     * else every language its Bazarr lists as missing. Only movies and episodes carry missing
     * tracks of their own; a binding that cannot read the item counts no request.
     */
    suspend fun searchMissing(
        item: ItemRef,
        language: String?,
        bindings: List<RegisteredBazarrSubtitleRepository>,
        forced: Boolean,
        hearingImpaired: Boolean,
    ): SubtitleSearchOutcome {
        // total counts the requests sent and requested counts those whose Result succeeded, so
        // requested never exceeds total.
        var requested = 0
        var total = 0
        bindings.forEach { binding ->
            val repository = binding.repository
            // A failed read, a null subtitle state, or an item kind other than movie or episode
            // skips the binding without adding to total.
            val missing: List<BazarrSubtitleTrack> = when (item.kind) {
                ItemKind.MOVIE -> repository.movie(item).getOrNull()?.subtitles?.missing
                ItemKind.EPISODE -> repository.episode(item).getOrNull()?.subtitles?.missing
                else -> null
            } ?: return@forEach
            // A given language is requested on every binding whose read succeeded, even one that
            // lists nothing missing. Otherwise duplicates are dropped: missing tracks en, en, fr
            // give two requests.
            val languages = language?.let(::listOf) ?: missing.map { it.language }.distinct()
            languages.forEach { code ->
                total += 1
                val request = BazarrSubtitleRequest(code, forced, hearingImpaired)
                // Only MOVIE and EPISODE items reach this point, so the else branch always handles
                // an episode.
                val result = if (item.kind == ItemKind.MOVIE) {
                    repository.requestMovieSubtitle(item, request)
                } else {
                    repository.requestEpisodeSubtitle(item, request)
                }
                if (result.isSuccess) requested += 1
            }
        }
        return SubtitleSearchOutcome(requested = requested, total = total)
    }
}
