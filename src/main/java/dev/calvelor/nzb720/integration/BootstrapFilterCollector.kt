/*
 * Wraps a downstream Boolean collector and forwards values to it selectively.
 */
package dev.calvelor.nzb720.integration

import kotlinx.coroutines.flow.FlowCollector

internal class BootstrapFilterCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False values are dropped, so downstream only ever receives true.
        if (value) downstream.emit(value)
    }
}
