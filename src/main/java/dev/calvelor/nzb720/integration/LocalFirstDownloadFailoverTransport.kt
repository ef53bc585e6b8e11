/*
 * Wraps another DownloadTransport so that one downloader request tries each endpoint binding in
 * list order, all within one shared time budget. A caller must address the first binding. The
 * wrapper then walks the whole list, stopping at the first success or at any failure that is not
 * connectivity-related, and otherwise returns the last endpoint's failure. Both running out the
 * overall budget and a socket timeout thrown by the delegate become the same TIMEOUT failure.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import dev.calvelor.nzb720.core.network.EndpointBinding
import dev.calvelor.nzb720.core.network.NetworkDeadline
import dev.calvelor.nzb720.service.download.DownloadTransport
import dev.calvelor.nzb720.service.download.DownloadTransportRequest
import dev.calvelor.nzb720.service.download.DownloadTransportResult
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The order of bindings is the preference order, and the delegate performs each single attempt.
 */
class LocalFirstDownloadFailoverTransport(
    private val bindings: List<EndpointBinding>,
    private val delegate: DownloadTransport,
) : DownloadTransport {
    init {
        // An empty list would leave bindings.first() with nothing to return, so construction fails
        // at once.
        require(bindings.isNotEmpty())
    }

    override suspend fun execute(
        binding: EndpointBinding,
        request: DownloadTransportRequest,
    ): DownloadTransportResult {
        // A request addressed to any binding other than the head gets a POLICY failure and reaches
        // no endpoint, so every walk starts from the preferred endpoint.
        if (binding != bindings.first()) {
            return DownloadTransportResult.Failure(
                ServiceFailure(
                    FailureKind.POLICY,
                    "Downloader request is not bound to its preferred endpoint",
                ),
            )
        }
        return try {
            // The limit covers the whole loop, not each attempt; when it runs out, the null result
            // falls through to the TIMEOUT failure below.
            withTimeoutOrNull(request.timeoutMillis) {
                // Each attempt is sent with deadline.remainingMillis() instead of the original
                // timeout, so later endpoints share whatever time earlier ones left.
                val deadline = NetworkDeadline(request.timeoutMillis)
                var lastFailure: DownloadTransportResult.Failure? = null
                // Only these kinds move on to the next endpoint; any other kind, such as POLICY,
                // is returned at once and later endpoints are not tried.
                val retryable = setOf(
                    FailureKind.DNS,
                    FailureKind.CONNECTION,
                    FailureKind.OFFLINE,
                    FailureKind.TIMEOUT,
                    FailureKind.TLS,
                )
                for (candidate in bindings) {
                    // The loop starts again at bindings.first(), which is the binding the caller
                    // passed.
                    val result = delegate.execute(
                        candidate,
                        request.copy(timeoutMillis = deadline.remainingMillis().toLong()),
                    )
                    when (result) {
                        is DownloadTransportResult.Success -> return@withTimeoutOrNull result
                        is DownloadTransportResult.Failure -> {
                            if (result.failure.kind !in retryable) {
                                return@withTimeoutOrNull result
                            }
                            lastFailure = result
                        }
                    }
                }
                // When every endpoint failed with a retryable kind, the last endpoint's failure is
                // what the caller sees.
                lastFailure ?: DownloadTransportResult.Failure(
                    ServiceFailure(FailureKind.OFFLINE, "No downloader endpoint could be reached"),
                )
            } ?: DownloadTransportResult.Failure(
                ServiceFailure(
                    FailureKind.TIMEOUT,
                    "Downloader endpoint attempts exceeded their total time limit",
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation of the caller is rethrown, not turned into a failure result.
            throw e
        } catch (_: SocketTimeoutException) {
            // A socket timeout escaping the delegate ends the walk, and any remaining endpoints
            // are not tried.
            DownloadTransportResult.Failure(
                ServiceFailure(
                    FailureKind.TIMEOUT,
                    "Downloader endpoint attempts exceeded their total time limit",
                ),
            )
        }
    }
}
