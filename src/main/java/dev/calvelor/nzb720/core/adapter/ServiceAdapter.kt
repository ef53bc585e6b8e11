/*
 * Reduces every service kind to four operations keyed by one serviceId.
 */
package dev.calvelor.nzb720.core.adapter

import dev.calvelor.nzb720.core.model.ActionId
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.model.SearchPage
import dev.calvelor.nzb720.core.model.SearchQuery
import dev.calvelor.nzb720.core.model.ServiceAction
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.model.SyncBatch
import dev.calvelor.nzb720.core.model.SyncCursor
import dev.calvelor.nzb720.core.model.SyncScope
import kotlinx.coroutines.flow.Flow

/**
 * One configured service as the rest of the app sees it: ServiceRegistry builds one per service
 * from its kind, and the repositories probe, refresh, search and act through it.
 */
interface ServiceAdapter {
    /**
     * Names the configured service this adapter speaks for.
     */
    val serviceId: ServiceId

    suspend fun probe(context: RequestContext): ProbeResult

    /** A null cursor starts the scope from its first page. */
    suspend fun refresh(scope: SyncScope, cursor: SyncCursor?): SyncBatch

    /**
     * Search returns a flow, so results can arrive page by page.
     */
    fun search(query: SearchQuery): Flow<SearchPage>

    /**
     * The actionId passes through, so the service sees a retry as the same action.
     */
    suspend fun execute(action: ServiceAction, actionId: ActionId): ActionResult
}
