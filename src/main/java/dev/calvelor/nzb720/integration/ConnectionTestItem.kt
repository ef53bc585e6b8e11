/*
 * Renders a connection-test panel as a lazy-list item and runs the test on request. The result
 * sits in the caller's MutableState: it is read during composition and written from a coroutine in
 * the caller's scope, so a finished test redraws the panel.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.features.settings.ConfiguredService
import dev.calvelor.nzb720.features.settings.ConnectionTestPanel
import dev.calvelor.nzb720.features.settings.ConnectionTestResult
import dev.calvelor.nzb720.service.ecosystem.arr.ProwlarrAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConnectionTestItem(
    private val graph: AppGraph,
    private val serviceId: ServiceId,
    private val scope: CoroutineScope,
    private val service: ConfiguredService,
    private val prowlarrAdapter: ProwlarrAdapter?,
    private val testResult: MutableState<ConnectionTestResult?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the state here subscribes this item to it, which is what makes the write inside
        // onTest redraw the panel.
        val result = testResult.value
        val localService = service
        val localGraph = graph
        val localServiceId = serviceId
        val scope = scope
        // The keys keep one callback instance across recompositions until the service, graph, id
        // or scope changes.
        val onTest = remember(localService, localGraph, localServiceId, scope) {
            ({
                // No adapter registered for this service: nothing to test.
                val localAdapter = localGraph.registry.adapter(localServiceId)
                if (localAdapter != null) {
                    scope.launch {
                        // Each run replaces the previous result; if two runs overlap, whichever
                        // finishes last is shown.
                        testResult.value = localGraph.connectionTester.test(localAdapter, service)
                    }
                }
            })
        }
        ConnectionTestPanel(
            result = result,
            onTest = onTest,
            expectedClientCount = if (prowlarrAdapter != null) 3 else 2
        )
    }
}
