/*
 * Builds the shell's display snapshot: a repository is created off the main thread, its service
 * list is watched, and each emitted service list has its library and activity rows recombined into
 * one PresentationShellSnapshot. Because flatMapLatest is used, the row flows of an older service
 * list are dropped as soon as a newer list arrives.
 */
package dev.calvelor.nzb720.features.shell

import dev.calvelor.nzb720.core.storage.presentation.PresentationRepository
import dev.calvelor.nzb720.core.storage.presentation.ServicePublicEntity
import dev.calvelor.nzb720.startup.StartupFaultGateway
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

internal class PresentationUiDependencies(private val repositoryFactory: () -> PresentationRepository) {
    /**
     * The factory runs on Dispatchers.IO because flowOn affects only the steps above it, and the
     * startup event is recorded on every snapshot emission, not just the first.
     */
    fun snapshot(): Flow<PresentationShellSnapshot> = flow {
        emit(repositoryFactory.invoke())
    }.flowOn(Dispatchers.IO).flatMapLatest { repository ->
        repository.services().flatMapLatest { services ->
            combine(library(repository, services), activity(repository, services)) { library, activity ->
                PresentationShellSnapshot(services, library, activity)
            }
        }
    }.onEach { StartupFaultGateway.event("first_room_query") }

    internal fun library(repository: PresentationRepository, services: List<ServicePublicEntity>): Flow<List<PresentationMediaRow>> {
        // Only enabled services count, in list order, and at most six of them are queried for
        // eight rows each; rows that toMediaRow turns into null are dropped.
        val pages = services.asSequence().filter { it.enabled }.take(MAX_SERVICES_PER_FACET).map { service ->
            repository.entityPage(service.serviceId, service.configurationGeneration, service.kind.libraryKind(), ROWS_PER_SERVICE)
                .map { rows -> rows.mapNotNull { it.toMediaRow() } }
        }.toList()
        // Rows stay grouped in service order, and the 48-row cap applies after flattening.
        return pages.combineOrEmpty().map { pages -> pages.flatten().take(MAX_VISIBLE_ROWS) }
    }

    internal fun activity(repository: PresentationRepository, services: List<ServicePublicEntity>): Flow<List<PresentationTimelineRow>> {
        val pages = services.asSequence().filter { it.enabled }.take(MAX_SERVICES_PER_FACET).map { service ->
            repository.timelinePage(service.serviceId, service.configurationGeneration, ROWS_PER_SERVICE)
                .map { rows -> rows.mapNotNull { it.toTimelineRow() } }
        }.toList()
        // Unlike the library, rows from all services are merged and sorted newest first by
        // occurredAt before the 48-row cap.
        return pages.combineOrEmpty().map { pages -> pages.flatten().sortedByDescending { it.occurredAt }.take(MAX_VISIBLE_ROWS) }
    }

    private companion object {
        const val ROWS_PER_SERVICE = 8
        const val MAX_SERVICES_PER_FACET = 6
        const val MAX_VISIBLE_ROWS = 48
    }
}
