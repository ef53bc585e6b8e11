/*
 * Runs an adapter's probe against a configured service and turns the outcome into a
 * ConnectionTestResult whose text is cleaned for display. test first rejects an adapter whose
 * serviceId differs from the service's. It then builds a RequestContext from the endpoint, the
 * first credential handle (or null if there are none) and the clock's current instant. A thrown
 * probe exception becomes Unreachable through HttpFailureMapper, and all text in a returned probe
 * result passes through safeText.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.adapter.ServiceAdapter
import dev.calvelor.nzb720.core.model.Capability
import dev.calvelor.nzb720.core.model.ProbeResult
import dev.calvelor.nzb720.core.model.RequestContext
import dev.calvelor.nzb720.core.network.HttpFailureMapper
import java.time.Clock
import java.util.concurrent.CancellationException

/** Executes an adapter-owned probe and returns only neutral, display-safe diagnostic data. */
class ConnectionTester(private val clock: Clock = Clock.systemUTC()) {
    suspend fun test(adapter: ServiceAdapter, service: ConfiguredService): ConnectionTestResult {
        if (adapter.serviceId != service.serviceId) {
            return ConnectionTestResult.Invalid("This service adapter does not match the selected connection.")
        }
        val probe = try {
            adapter.probe(
                RequestContext(
                    service.serviceId,
                    service.endpoint.endpointId,
                    service.credentials.firstOrNull()?.handle,
                    clock.instant(),
                ),
            )
        } catch (exception: CancellationException) {
            // Rethrowing keeps coroutine cancellation working instead of reporting it as an
            // unreachable service, so this catch must stay ahead of the general Exception catch.
            throw exception
        } catch (exception: Exception) {
            return ConnectionTestResult.Unreachable(HttpFailureMapper.exception(exception))
        }
        // Capabilities are listed available first, then by cleaned name, so unavailable b,
        // available c and available a come out as a, c, b.
        return when (probe) {
            is ProbeResult.Compatible -> ConnectionTestResult.Compatible(
                version = safeText(probe.version, 80),
                capabilities = probe.capabilities.map(::capabilityToDisplay)
                    .sortedWith(compareByDescending<CapabilityDisplay> { it.available }.thenBy { it.name }),
            )
            is ProbeResult.Incompatible -> ConnectionTestResult.Incompatible(safeText(probe.reason, 180))
            is ProbeResult.Unreachable -> ConnectionTestResult.Unreachable(
                probe.failure.copy(safeMessage = safeText(probe.failure.safeMessage, 180)),
            )
        }
    }

    private fun capabilityToDisplay(capability: Capability) = CapabilityDisplay(
        name = safeText(capability.key, 80),
        available = capability.available,
        detail = capability.explanation?.let { safeText(it, 180) }?.takeIf(String::isNotBlank),
    )

    /**
     * Control characters are removed, the rest is trimmed and cut to the limit, so a 200-character
     * reason keeps its first 180; a result that ends up blank becomes "Unavailable".
     */
    private fun safeText(value: String, maximumLength: Int): String =
        value.filterNot(Char::isISOControl).trim().take(maximumLength).ifBlank { "Unavailable" }
}
