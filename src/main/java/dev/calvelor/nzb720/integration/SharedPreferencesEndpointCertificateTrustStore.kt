/*
 * Persists reviewed endpoint certificates in private SharedPreferences as records, each identified
 * by a random UUID. The string set under "records" acts as the index of ids, and each record's
 * endpoint, fingerprint and PEM are stored under keys of the form "record.<id>.<field>". save
 * validates its input by parsing it before anything is written, then commits, then reads the
 * record back through resolve. resolve rebuilds trust only from indexed, complete and parseable
 * records, and returns null otherwise. All three public methods synchronize on the instance, so
 * they never interleave with each other.
 */
package dev.calvelor.nzb720.integration

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.network.EndpointCertificateTrust
import dev.calvelor.nzb720.core.network.EndpointCertificateTrustStore
import dev.calvelor.nzb720.core.network.parseReviewedEndpointCertificate
import java.util.Base64
import java.util.UUID

internal class SharedPreferencesEndpointCertificateTrustStore(context: Context) : EndpointCertificateTrustStore {

    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    @Synchronized
    override fun resolve(recordId: String): EndpointCertificateTrust? {
        // The id set is authoritative, so field values whose id is missing from it are treated as
        // absent.
        val records = preferences.getStringSet(KEY_RECORDS, emptySet()).orEmpty()
        if (recordId !in records) {
            return null
        }
        // If any one of the three fields is missing, the result is null rather than a partial
        // trust.
        val endpointId = preferences.getString(key(recordId, "endpoint"), null) ?: return null
        val fingerprint = preferences.getString(key(recordId, "fingerprint"), null) ?: return null
        val certificatePem = preferences.getString(key(recordId, "certificate"), null) ?: return null
        // Any exception from parsing or building the EndpointId is caught, so a stored record that
        // no longer parses resolves to null instead of throwing.
        return runCatching {
            parseReviewedEndpointCertificate(
                recordId = recordId,
                endpointId = EndpointId(endpointId),
                certificatePem = certificatePem,
                reviewedSha256Fingerprint = fingerprint,
            )
        }.getOrNull()
    }

    @Synchronized
    override fun save(
        endpointId: EndpointId,
        certificatePem: String,
        reviewedSha256Fingerprint: String,
    ): String {
        // Each call gets a fresh id, so saving the same certificate twice creates two separate
        // records.
        val recordId = UUID.randomUUID().toString()
        // Parsing happens before any write, so input that fails to parse throws and leaves the
        // preferences untouched.
        val trust = parseReviewedEndpointCertificate(
            recordId = recordId,
            endpointId = endpointId,
            certificatePem = certificatePem,
            reviewedSha256Fingerprint = reviewedSha256Fingerprint,
        )
        // The PEM is rebuilt from the parsed DER bytes, wrapped at 64 characters per line with
        // '\n' separators. For example, a 1000-byte certificate encodes to 1336 Base64 characters,
        // which makes 20 full lines plus one line of 56 characters.
        val normalizedPem = buildString {
            appendLine("-----BEGIN CERTIFICATE-----")
            append(
                Base64.getMimeEncoder(64, byteArrayOf('\n'.code.toByte()))
                    .encodeToString(trust.certificate.encoded),
            )
            append("\n-----END CERTIFICATE-----")
        }
        // The set is copied because the set returned by getStringSet must not be modified.
        val records = preferences.getStringSet(KEY_RECORDS, emptySet()).orEmpty().toMutableSet()
        records += recordId
        // With commit = true, the index and all three fields are written together in one
        // synchronous edit.
        preferences.edit(commit = true) {
            putStringSet(KEY_RECORDS, records)
            putString(key(recordId, "endpoint"), endpointId.value)
            putString(key(recordId, "fingerprint"), trust.sha256Fingerprint)
            putString(key(recordId, "certificate"), normalizedPem)
        }
        // The read-back works inside this synchronized method because monitors are reentrant. If
        // the record does not resolve, an IllegalStateException is thrown instead of returning the
        // id.
        check(resolve(recordId) != null) { "Could not persist the reviewed endpoint certificate" }
        return recordId
    }

    @Synchronized
    override fun remove(recordId: String): Boolean {
        val records = preferences.getStringSet(KEY_RECORDS, emptySet()).orEmpty().toMutableSet()
        // An unknown id returns false and writes nothing.
        if (!records.remove(recordId)) {
            return false
        }
        preferences.edit(commit = true) {
            putStringSet(KEY_RECORDS, records)
            remove(key(recordId, "endpoint"))
            remove(key(recordId, "fingerprint"))
            remove(key(recordId, "certificate"))
        }
        // The result is true only if a fresh read shows the id is gone from the index.
        return recordId !in preferences.getStringSet(KEY_RECORDS, emptySet()).orEmpty()
    }

    private fun key(recordId: String, field: String): String = "record.$recordId.$field"

    private companion object {
        const val PREFERENCES_NAME = "endpoint_certificate_trust_v1"
        const val KEY_RECORDS = "records"
    }
}
