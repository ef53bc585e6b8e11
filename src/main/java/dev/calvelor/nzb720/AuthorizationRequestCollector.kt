package dev.calvelor.nzb720

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each authorization request to the Activity. */
internal class AuthorizationRequestCollector(private val activity: MainActivity) :
    FlowCollector<AuthorizationRequest> {
    override suspend fun emit(value: AuthorizationRequest) {
        // Suspends this collector until the launch returns, so requests are handled one at a time
        // in order.
        activity.launchAuthorization(value)
    }
}
