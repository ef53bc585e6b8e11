/*
 * Declares suspending subtitle lookups, paged history reads and subtitle requests for movies and
 * episodes, each returning a Result.
 */
package dev.calvelor.nzb720.service.bazarr

import dev.calvelor.nzb720.core.model.RemoteId

internal interface BazarrSubtitleGateway {
    /**
     * A successful Result may still hold a null record.
     */
    suspend fun movie(radarrId: RemoteId): Result<BazarrMovieRecord?>

    /**
     * The episode lookup takes both the episode id and its series id.
     */
    suspend fun episode(
        sonarrEpisodeId: RemoteId,
        sonarrSeriesId: RemoteId,
    ): Result<BazarrEpisodeRecord?>

    suspend fun seriesEpisodes(sonarrSeriesId: RemoteId): Result<List<BazarrEpisodeRecord>>

    /**
     * Offset defaults to 0; the returned page's nullable nextOffset gives an offset for a further
     * call.
     */
    suspend fun movieHistory(
        radarrId: RemoteId,
        offset: Int = 0,
    ): Result<BazarrSubtitleHistoryPage>

    suspend fun episodeHistory(
        sonarrEpisodeId: RemoteId,
        offset: Int = 0,
    ): Result<BazarrSubtitleHistoryPage>

    suspend fun requestMovieSubtitle(
        radarrId: RemoteId,
        request: BazarrSubtitleRequest,
    ): Result<Unit>

    /**
     * Episode requests need both the series id and the episode id.
     */
    suspend fun requestEpisodeSubtitle(
        sonarrSeriesId: RemoteId,
        sonarrEpisodeId: RemoteId,
        request: BazarrSubtitleRequest,
    ): Result<Unit>
}
