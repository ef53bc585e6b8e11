/*
 * Turns HTTP status codes and thrown errors into ServiceFailure values that carry a kind and a
 * user-facing message. Status mapping picks both from the code and parses Retry-After. Exception
 * mapping walks the cause chain and takes the first cause that classifies. Failing that, it
 * reports OFFLINE if any cause is an IOException, and otherwise UNKNOWN. A CancellationException
 * anywhere in the chain is rethrown instead of being mapped.
 */
package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import java.io.IOException
import java.net.ConnectException
import java.net.HttpRetryException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

internal object HttpFailureMapper {
    /**
     * 504 matches TIMEOUT before the 500..599 branch because when takes the first match. A code
     * such as 302 becomes UNKNOWN with "returned HTTP 302".
     */
    fun status(statusCode: Int, retryAfter: String?, now: Instant): ServiceFailure = ServiceFailure(
        kind = when (statusCode) {
            401 -> FailureKind.AUTHENTICATION
            403 -> FailureKind.AUTHORIZATION
            404 -> FailureKind.NOT_FOUND
            408, 504 -> FailureKind.TIMEOUT
            429 -> FailureKind.RATE_LIMITED
            in 500..599 -> FailureKind.SERVER
            else -> FailureKind.UNKNOWN
        },
        safeMessage = when (statusCode) {
            401 -> "Authentication was rejected by the service"
            403 -> "This account is not authorized for that operation"
            404 -> "The requested service resource was not found"
            408, 504 -> "The service did not respond in time"
            429 -> "The service asked nzb720 to slow down"
            in 500..599 -> "The service reported a server error"
            else -> "The service returned HTTP $statusCode"
        },
        retryAfter = parseRetryAfter(retryAfter, now),
        statusCode = statusCode,
    )

    fun exception(error: Throwable): ServiceFailure {
        // Outer errors are checked first. For example, an IOException wrapping an
        // UnknownHostException gives DNS, because a plain IOException classifies to null.
        val classified = boundedCauseChain(error).firstNotNullOfOrNull(::classify)
        if (classified != null) return classified
        return if (boundedCauseChain(error).any { it is IOException }) {
            ServiceFailure(FailureKind.OFFLINE, "The connection failed before a response was received")
        } else {
            ServiceFailure(FailureKind.UNKNOWN, "Retry the operation. If it still fails, check the service address and device network settings.")
        }
    }

    /**
     * The identity set stops cause chains that loop back on themselves, and the depth cap limits
     * very long chains to 32 entries.
     */
    private fun boundedCauseChain(error: Throwable): Sequence<Throwable> = sequence {
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        var depth = 0
        while (current != null && depth < MAX_CAUSE_DEPTH && seen.add(current)) {
            yield(current)
            current = current.cause
            depth += 1
        }
    }

    /**
     * A CancellationException is rethrown so cancellation propagates instead of becoming a
     * failure. MalformedURLException and ProtocolException are IOExceptions but map to POLICY
     * here, before the OFFLINE fallback.
     */
    private fun classify(error: Throwable): ServiceFailure? = when (error) {
        is CancellationException -> throw error
        is UnknownHostException -> ServiceFailure(FailureKind.DNS, "The endpoint name could not be resolved. Check VPN or Private DNS routing.")
        is ConnectException, is NoRouteToHostException -> ServiceFailure(
            FailureKind.CONNECTION,
            "A connection to the endpoint could not be established",
        )
        is SocketTimeoutException -> ServiceFailure(FailureKind.TIMEOUT, "The connection timed out")
        is SSLException, is SSLPeerUnverifiedException, is CertificateException -> ServiceFailure(
            FailureKind.TLS,
            "TLS verification failed for this endpoint",
        )
        is CredentialAccessException ->
            ServiceFailure(FailureKind.CREDENTIAL_ACCESS, "The endpoint credential could not be opened on this device")
        is KeyStoreException, is UnrecoverableKeyException, is InvalidKeyException -> ServiceFailure(
            FailureKind.CREDENTIAL_ACCESS,
            "The endpoint credential could not be opened on this device",
        )
        is MalformedURLException, is UnknownServiceException, is ProtocolException, is HttpRetryException,
        is UrlPolicyViolation, is SecurityException, is IllegalArgumentException -> ServiceFailure(
            FailureKind.POLICY,
            "The request was blocked by nzb720 security policy",
        )
        else -> if (isAndroidKeystoreFailure(error)) {
            ServiceFailure(FailureKind.CREDENTIAL_ACCESS, "The endpoint credential could not be opened on this device")
        } else {
            // Returning null lets the walk move on to the next cause.
            null
        }
    }

    // Matched by name so the Android keystore classes are not needed at compile time.
    private fun isAndroidKeystoreFailure(error: Throwable): Boolean = error::class.java.name in setOf(
        "android.security.keystore.UserNotAuthenticatedException",
        "android.security.keystore.KeyPermanentlyInvalidatedException",
    )

    /**
     * Accepts either delta-seconds or an RFC 1123 date. "120" gives now plus 120 s, "999999" is
     * capped at 86400 s, and blank or null gives null. A negative number falls through to date
     * parsing, fails there, and gives null.
     */
    fun parseRetryAfter(value: String?, now: Instant): Instant? {
        val raw = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
        raw.toLongOrNull()?.let { seconds ->
            if (seconds >= 0) return now.plusSeconds(seconds.coerceAtMost(MAX_RETRY_SECONDS))
        }
        return try {
            // A date at or before now returns null, so callers never get a retry time that has
            // already passed.
            ZonedDateTime.parse(raw, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().takeIf { it.isAfter(now) }
        } catch (_: RuntimeException) {
            null
        }
    }

    private const val MAX_CAUSE_DEPTH = 32
    private const val MAX_RETRY_SECONDS = 86_400L
}
