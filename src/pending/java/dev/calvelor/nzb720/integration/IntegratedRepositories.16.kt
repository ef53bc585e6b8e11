package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.background.BackgroundSyncRunner
import dev.calvelor.nzb720.core.adapter.ActionRepository
import dev.calvelor.nzb720.core.adapter.LibraryRepository
import dev.calvelor.nzb720.core.adapter.TimelineRepository
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.features.dashboard.DashboardRepository
import dev.calvelor.nzb720.features.downloads.DownloadClientRepository
import dev.calvelor.nzb720.features.library.ArrInteractiveRelease
import dev.calvelor.nzb720.features.library.ArrLibraryArtworkRepository
import dev.calvelor.nzb720.features.library.ArrLibraryPreferenceRepository
import dev.calvelor.nzb720.features.library.ArrLibraryRevalidator
import dev.calvelor.nzb720.features.library.ArrManagementRepository
import dev.calvelor.nzb720.features.search.SearchRepository
import dev.calvelor.nzb720.service.arr.ArrServiceAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.LibraryArrAdapter

internal class IntegratedRepositories(
    private val registry: ServiceRegistry,
) : LibraryRepository,
    TimelineRepository,
    ActionRepository,
    DashboardRepository,
    SearchRepository,
    DownloadClientRepository,
    ArrManagementRepository,
    BackgroundSyncRunner,
    WatchingNowLibrarySource,
    ArrLibraryPreferenceRepository,
    ArrLibraryRevalidator,
    ArrLibraryArtworkRepository {

    private companion object

    /**
     * Routes the interactive release search to the Arr adapter for the item's
     * service and maps its results into interactive releases.
     */
    override suspend fun interactiveReleases(
        ref: ItemRef,
    ): Result<List<ArrInteractiveRelease>> {
        val adapter = registry.adapter(ref.serviceId)
        // An adapter that is both types takes this branch, so this check must stay first.
        if (adapter is ArrServiceAdapter) {
            // Only an explicit rejected=true or approved=false marks a release rejected; nulls
            // count as accepted. Example: rejected=null, approved=null gives false and no reason.
            // An indexerId of 3 is labelled "Indexer 3", and a null id gives no label.
            return adapter.interactiveReleases(ref).map { releases ->
                releases.map { (key, release) ->
                    ArrInteractiveRelease(
                        key,
                        release.title,
                        release.indexerId?.let { id -> "Indexer $id" },
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        release.rejected == true || release.approved == false,
                        if (release.rejected == true || release.approved == false) {
                            "Rejected by the selected Arr profile"
                        } else {
                            null
                        },
                    )
                }
            }
        }

        if (adapter is LibraryArrAdapter) {
            // These candidates are never marked rejected and carry no reason. publishedAt is
            // passed on as its string form, or null.
            return adapter.interactiveReleases(ref).map { candidates ->
                candidates.map { candidate ->
                    ArrInteractiveRelease(
                        candidate.key,
                        candidate.title,
                        candidate.indexer,
                        null,
                        candidate.publishedAt?.toString(),
                        null,
                        null,
                        null,
                        null,
                        false,
                    )
                }
            }
        }

        // Any other adapter type yields a failed Result instead of throwing, so callers handle it
        // like an adapter error.
        return Result.failure(
            IllegalStateException("Interactive release search requires a supported Arr service"),
        )
    }
}
