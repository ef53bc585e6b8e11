/*
 * A Boolean flow that, on each collect, subscribes to the source through BootstrapFilterCollector,
 * so its collectors receive only the source's true emissions.
 */
package dev.calvelor.nzb720.integration

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BootstrapFilteredFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BootstrapFilterCollector(collector))
    }
}
