package dev.calvelor.nzb720

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each pending navigation delivery to the Activity for resolution. */
internal class PendingNavigationCollector(private val activity: MainActivity) :
    FlowCollector<PendingNavigationDelivery> {
    override suspend fun emit(value: PendingNavigationDelivery) {
        // Deliveries are resolved sequentially; the next is not taken until this one returns.
        activity.resolveAndNavigate(value)
    }
}
