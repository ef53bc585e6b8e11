package dev.calvelor.nzb720.core.network

import dev.calvelor.nzb720.core.model.FailureKind
import dev.calvelor.nzb720.core.model.ServiceFailure
import java.net.HttpURLConnection
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job

/**
 * Disconnecting aborts a blocked socket read or write so cancellation takes effect, and
 * invokeImmediately covers a job that is already cancelling.
 */
@OptIn(InternalCoroutinesApi::class)
internal fun Job?.disconnectOnCancellation(connection: HttpURLConnection): DisposableHandle? =
    this?.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
        if (cause is CancellationException) connection.disconnect()
    }

internal fun policyFailure(message: String): ServiceFailure =
    ServiceFailure(FailureKind.POLICY, message)

/**
 * Null header names, such as the status line key, and null value lists are dropped, and matching
 * ignores case.
 */
internal fun Map<String?, List<String>?>.safeResponseHeaders(): Map<String, List<String>> =
    mapNotNull { (name, values) ->
        name?.takeIf { values != null && it.lowercase(Locale.ROOT) !in sensitiveResponseHeaders }
            ?.to(values.orEmpty().toList())
    }.toMap()

/**
 * Adds authentication query parameters, whose names must match a restricted
 * pattern, to a service URL.  Values are encoded here, preventing an
 * authentication parameter from smuggling additional query items or changing
 * the path and fragment.
 */
internal fun URI.withEphemeralQuery(parameters: Map<String, String>): URI {
    if (parameters.isEmpty()) return this
    val query = parameters.entries.joinToString("&") { (name, value) ->
        require(name.matches(Regex("[A-Za-z][A-Za-z0-9._~-]{0,63}"))) {
            "Invalid query authentication parameter"
        }
        "$name=${value.rfc3986()}"
    }
    // An existing query is extended with "&" rather than replaced, so service parameters are kept.
    val separator = if (rawQuery.isNullOrEmpty()) "?" else "&"
    return URI.create("${toASCIIString()}$separator$query")
}

/**
 * Each UTF-8 byte outside the unreserved set is percent-encoded with two uppercase hex digits,
 * e.g. a space becomes %20 and "é" becomes %C3%A9.
 */
private fun String.rfc3986(): String = encodeToByteArray().joinToString("") { byte ->
    val value = byte.toInt() and 0xff
    val char = value.toChar()
    // The 0x80 check keeps non-ASCII letters that isLetterOrDigit accepts from passing through
    // unencoded.
    if (value < 0x80 && (char.isLetterOrDigit() || char in "-._~")) char.toString()
    else "%${value.toString(16).uppercase(Locale.ROOT).padStart(2, '0')}"
}

// Response headers that may carry credentials or session state are dropped.
private val sensitiveResponseHeaders = setOf(
    "authorization",
    "proxy-authorization",
    "cookie",
    "set-cookie",
    "x-api-key",
    "x-auth-token",
)
