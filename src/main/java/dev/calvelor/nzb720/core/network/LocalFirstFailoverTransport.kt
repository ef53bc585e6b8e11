package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure

/**
 * Local-first routing: routes are tried in order.  A request that was created for
 * another endpoint is not rewritten but rejected.
 *
 * Every attempt is rebound to the endpoint id of its configured route.  Only
 * connectivity failures move on to the next route; any other result is
 * returned as is.
 */
class LocalFirstFailoverTransport(
    routes: List<EndpointTransportRoute>,
) : EndpointBoundTransport {
    private val routes = routes.toList()

    init {
        require(this.routes.isNotEmpty()) { "At least one endpoint route is required" }
        // Duplicate endpoint ids would make a rebound attempt indistinguishable from another
        // route.
        require(this.routes.map { it.binding.endpointId }.distinct().size == this.routes.size) {
            "Failover endpoint IDs must be unique"
        }
        // All routes must serve one service, so switching routes only changes the endpoint.
        require(this.routes.map { it.binding.serviceId }.distinct().size == 1) {
            "Failover endpoints must belong to one service"
        }
    }

    override suspend fun execute(
        binding: EndpointBinding,
        request: TransportRequest,
    ): TransportResult {
        val preferred = routes.first().binding
        // Only the first route's binding is accepted, so callers never pick a fallback directly.
        if (binding.serviceId != preferred.serviceId ||
            binding.endpointId != preferred.endpointId ||
            request.serviceId != preferred.serviceId ||
            request.endpointId != preferred.endpointId
        ) {
            return TransportResult.Failure(
                ServiceFailure(
                    FailureKind.POLICY,
                    "Request is not bound to the preferred endpoint route",
                ),
            )
        }
        var lastRetryable: TransportResult.Failure? = null
        for (route in routes) {
            // The request is rebound to each route's endpoint id, so every attempt is bound to the
            // route actually used.
            val attemptRequest = request.copy(endpointId = route.binding.endpointId)
            when (val result = route.transport.execute(route.binding, attemptRequest)) {
                is TransportResult.Success -> return result
                is TransportResult.Failure -> {
                    // Non-connectivity failures such as auth or policy errors are returned at
                    // once, since another route of the same service would fail the same way.
                    if (result.failure.kind !in RETRYABLE_CONNECTIVITY_FAILURES) return result
                    lastRetryable = result
                }
            }
        }
        // The last connectivity failure is reported; the OFFLINE fallback is only reached when no
        // attempt produced one.
        return lastRetryable
            ?: TransportResult.Failure(
                ServiceFailure(FailureKind.OFFLINE, "No configured endpoint could be reached"),
            )
    }

    private companion object {
        // Failure kinds after which the next route is tried.
        private val RETRYABLE_CONNECTIVITY_FAILURES = setOf(
            FailureKind.DNS, FailureKind.CONNECTION, FailureKind.OFFLINE,
            FailureKind.TIMEOUT, FailureKind.TLS,
        )
    }
}
