package dev.calvelor.nzb720

import dev.calvelor.nzb720.integration.OperationalGraphReadiness
import dev.calvelor.nzb720.integration.OperationalUiDependencies

/** Keeps Activity readiness in sync with the operational graph. */
internal suspend fun observeReadiness(
    dependencies: OperationalUiDependencies,
    activity: MainActivity,
) {
    // Collection suspends until the readiness flow completes; every non-Ready value clears the
    // Activity flag.
    dependencies.readiness.collect { readiness ->
        activity.operationalReady.value = readiness is OperationalGraphReadiness.Ready
    }
}
