/*
 * Helpers for indexer releases: map a service kind to its release source, compute when fetched
 * results expire, and encode or vet strings for URLs and identifiers.
 */
package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceKind
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant

fun ServiceKind.releaseSourceKind(): ReleaseSourceKind = when (this) {
    ServiceKind.PROWLARR -> ReleaseSourceKind.PROWLARR
    ServiceKind.NEWZNAB -> ReleaseSourceKind.NEWZNAB
    ServiceKind.JACKETT -> ReleaseSourceKind.JACKETT
    ServiceKind.NZBHYDRA2 -> ReleaseSourceKind.NZBHYDRA2
    else -> error("$name is not an indexer release source")
}

fun defaultReleaseExpiry(
    source: ReleaseSourceKind,
    fetchedAt: Instant,
): Instant =
    fetchedAt.plus(
        Duration.ofMinutes(
            when (source) {
                // A Prowlarr fetch at 12:00 expires at 12:30; any other source at 12:10.
                ReleaseSourceKind.PROWLARR -> 30L
                else -> 10L
            },
        ),
    )

/**
 * URLEncoder turns spaces into +, so "a b" ends as "a%20b"; a literal + was already %2B.
 */
fun String.queryEncoded(): String =
    URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * Null unless 1 to 120 letters, digits, dots, underscores or hyphens; matches are lowercased.
 */
fun String.asSafeIdentifierOrNull(): String? =
    takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,120}")) }?.lowercase()
