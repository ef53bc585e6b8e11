/*
 * Turns each emitted readiness state into the Activity's boolean ready flag.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.integration.OperationalGraphReadiness
import kotlinx.coroutines.flow.FlowCollector

/** Mirrors operational graph readiness into Activity-owned state. */
internal class ReadinessCollector(private val activity: MainActivity) :
    FlowCollector<OperationalGraphReadiness> {
    override suspend fun emit(value: OperationalGraphReadiness) {
        // Any state other than Ready, including one that follows Ready, sets the flag back to
        // false.
        activity.operationalReady.value = value is OperationalGraphReadiness.Ready
    }
}
