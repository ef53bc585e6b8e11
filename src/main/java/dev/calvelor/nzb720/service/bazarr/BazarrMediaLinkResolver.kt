/*
 * Decides whether an item reference belongs to a Radarr or Sonarr backend linked to this Bazarr
 * service, and turns it into the ids Bazarr records are keyed by. The target methods check the
 * item kind and the link, then read the remote and parent ids. The resolve methods run the same
 * target check first. They then keep only records whose Sonarr or Radarr ids match, copying title
 * and subtitles and taking the service id from the item. The link set is checked once at
 * construction and never changes after that.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.RemoteId
import dev.calvelor.nzb720.core.model.ServiceId

internal class BazarrMediaLinkResolver(
    private val bazarrServiceId: ServiceId,
    links: Collection<BazarrServiceLink>,
) {
    /**
     * Converting to a set drops duplicates before the role check, so passing the same link twice
     * still counts as one.
     */
    private val links: Set<BazarrServiceLink> = links.toSet()

    init {
        // Any link whose source is a different Bazarr service makes construction throw
        // IllegalArgumentException.
        require(this.links.all { it.sourceServiceId == bazarrServiceId }) {
            "A Bazarr resolver can only use links owned by its Bazarr service"
        }
        // Counts links per role; two distinct SONARR links give a count of 2 and construction
        // fails, so each role has at most one backend.
        require(this.links.groupingBy(BazarrServiceLink::role).eachCount().values.all { it == 1 }) {
            "Bazarr can link only one backend for each Arr role"
        }
    }

    /**
     * Returns null unless the item is a MOVIE served by the linked Radarr backend.
     */
    fun movieTarget(movie: ItemRef): RemoteId? =
        movie.remoteId.takeIf {
            movie.kind == ItemKind.MOVIE &&
                isLinked(BazarrLinkedServiceRole.RADARR, movie.serviceId)
        }

    fun episodeTarget(episode: ItemRef): EpisodeTarget? {
        if (
            episode.kind != ItemKind.EPISODE ||
            !isLinked(BazarrLinkedServiceRole.SONARR, episode.serviceId)
        ) {
            return null
        }
        return EpisodeTarget(
            episodeId = episode.remoteId,
            seriesId = episode.parentId ?: return null,
            serviceId = episode.serviceId,
        )
    }

    fun seriesTarget(series: ItemRef): RemoteId? =
        series.remoteId.takeIf {
            series.kind == ItemKind.SERIES &&
                isLinked(BazarrLinkedServiceRole.SONARR, series.serviceId)
        }

    /**
     * The remote id must parse to an integer in 0..100: "7" gives 7, while "101", "-1" or "S1"
     * give null.
     */
    fun seasonTarget(season: ItemRef): SeasonTarget? {
        if (
            season.kind != ItemKind.SEASON ||
            !isLinked(BazarrLinkedServiceRole.SONARR, season.serviceId)
        ) {
            return null
        }
        // A season's remote id holds its season number.
        val number = season.remoteId.value.toIntOrNull()
            ?.takeIf { it in 0..100 }
            ?: return null
        return SeasonTarget(
            seriesId = season.parentId ?: return null,
            seasonNumber = number,
            serviceId = season.serviceId,
        )
    }

    fun resolveMovie(movie: ItemRef, record: BazarrMovieRecord): BazarrMovieSubtitle? {
        val expectedMovieId = movieTarget(movie) ?: return null
        // A record for another movie gives null, so subtitles are never attached to the wrong
        // movie.
        if (record.radarrId != expectedMovieId) return null
        return BazarrMovieSubtitle(
            radarrMovieId = record.radarrId,
            radarrServiceId = movie.serviceId,
            title = record.title,
            subtitles = record.subtitles,
        )
    }

    fun resolveEpisode(
        episode: ItemRef,
        record: BazarrEpisodeRecord,
    ): BazarrEpisodeSubtitle? {
        val target = episodeTarget(episode) ?: return null
        // Both ids must match, so an episode id found under another series is rejected.
        if (
            record.sonarrEpisodeId != target.episodeId ||
            record.sonarrSeriesId != target.seriesId
        ) {
            return null
        }
        return BazarrEpisodeSubtitle(
            sonarrEpisodeId = record.sonarrEpisodeId,
            sonarrSeriesId = record.sonarrSeriesId,
            sonarrServiceId = target.serviceId,
            title = record.title,
            subtitles = record.subtitles,
        )
    }

    fun resolveSeriesEpisodes(
        series: ItemRef,
        records: Collection<BazarrEpisodeRecord>,
    ): List<BazarrEpisodeSubtitle> {
        // Filters by series id only, keeping every matching record in input order; an unlinked
        // series or no matches gives an empty list.
        val seriesId = seriesTarget(series) ?: return emptyList()
        return records
            .asSequence()
            .filter { it.sonarrSeriesId == seriesId }
            .map { record ->
                BazarrEpisodeSubtitle(
                    sonarrEpisodeId = record.sonarrEpisodeId,
                    sonarrSeriesId = record.sonarrSeriesId,
                    sonarrServiceId = series.serviceId,
                    title = record.title,
                    subtitles = record.subtitles,
                )
            }.toList()
    }

    fun resolveSeasonEpisodes(
        season: ItemRef,
        records: Collection<BazarrEpisodeRecord>,
    ): BazarrSeasonSubtitle? {
        // Null only when the season target fails; a valid season with no matching records gives an
        // empty episodes list.
        val target = seasonTarget(season) ?: return null
        return BazarrSeasonSubtitle(
            sonarrSeriesId = target.seriesId,
            seasonNumber = target.seasonNumber,
            sonarrServiceId = target.serviceId,
            episodes = records.asSequence()
                .filter {
                    it.sonarrSeriesId == target.seriesId &&
                        it.seasonNumber == target.seasonNumber
                }
                .map { record ->
                    BazarrEpisodeSubtitle(
                        sonarrEpisodeId = record.sonarrEpisodeId,
                        sonarrSeriesId = record.sonarrSeriesId,
                        sonarrServiceId = target.serviceId,
                        title = record.title,
                        subtitles = record.subtitles,
                    )
                }.toList(),
        )
    }

    /**
     * Set membership, so only a link with this Bazarr id, this role and this exact backend counts.
     */
    private fun isLinked(role: BazarrLinkedServiceRole, serviceId: ServiceId): Boolean =
        BazarrServiceLink(bazarrServiceId, role, serviceId) in links

    data class EpisodeTarget(
        val episodeId: RemoteId,
        val seriesId: RemoteId,
        val serviceId: ServiceId,
    )

    /**
     * seasonNumber has already been checked to lie in 0..100 by seasonTarget.
     */
    data class SeasonTarget(
        val seriesId: RemoteId,
        val seasonNumber: Int,
        val serviceId: ServiceId,
    )

}
