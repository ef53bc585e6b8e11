/*
 * Wraps the service detail content in a full-width card for a lazy list. The item only forwards
 * its fields, unchanged, to a ServiceDetailCardContent and calls that object's Content inside the
 * card. The MutableState fields are the caller's own holders, so changes made in the content show
 * up outside and the reverse. selectedProwlarrSchema is a plain value, fixed when the item is
 * built.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbThemeProfile
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrAdapter
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerSchema
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrIndexerStats

import kotlinx.coroutines.CoroutineScope

/**
 * Every parameter is required except selectedProwlarrSchema, which may be null.
 */
internal class ServiceDetailCardItem(
    private val design: NzbThemeProfile,
    private val scope: CoroutineScope,
    private val prowlarrAdapter: ProwlarrAdapter,
    private val prowlarrSchemas: MutableState<List<ProwlarrIndexerSchema>>,
    private val prowlarrStats: MutableState<List<ProwlarrIndexerStats>>,
    private val selectedSchemaName: MutableState<String>,
    private val prowlarrProtocol: MutableState<String>,
    private val prowlarrFields: MutableState<Map<String, String>>,
    private val selectedProwlarrSchema: ProwlarrIndexerSchema?,
    private val operationMessage: MutableState<String>,
    private val prowlarrIndexerId: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        NzbCard(modifier = Modifier.fillMaxWidth()) {
            // A new content object is built on each recomposition of this item. The labelled this
            // qualifiers bind every argument to this item's fields rather than to any like-named
            // member of the card's receiver.
            with(ServiceDetailCardContent(
                design = this@ServiceDetailCardItem.design,
                scope = this@ServiceDetailCardItem.scope,
                prowlarrAdapter = this@ServiceDetailCardItem.prowlarrAdapter,
                prowlarrSchemas = this@ServiceDetailCardItem.prowlarrSchemas,
                prowlarrStats = this@ServiceDetailCardItem.prowlarrStats,
                selectedSchemaName = this@ServiceDetailCardItem.selectedSchemaName,
                prowlarrProtocol = this@ServiceDetailCardItem.prowlarrProtocol,
                prowlarrFields = this@ServiceDetailCardItem.prowlarrFields,
                selectedProwlarrSchema = this@ServiceDetailCardItem.selectedProwlarrSchema,
                operationMessage = this@ServiceDetailCardItem.operationMessage,
                prowlarrIndexerId = this@ServiceDetailCardItem.prowlarrIndexerId
            )) { Content() }
        }
    }
}
