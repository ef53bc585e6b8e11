/*
 * Holds a credential's vault, endpoint scope, usage and versions, and turns them into
 * length-prefixed bytes that serve as authenticated data and as a SHA-256 fingerprint. matches
 * compares the endpoint fields directly, then recomputes the digest so that the remaining fields
 * are checked too.
 */
package dev.calvelor.nzb720.core.security

import dev.calvelor.nzb720.core.network.CredentialFreeEndpoint
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

data class AuthorizationDescriptor(
  val vaultId: VaultId,
  val serviceId: String,
  val endpointId: String,
  val scheme: String,
  val canonicalHost: String,
  val port: Int,
  val basePath: String,
  val cleartextOptIn: Boolean,
  val trustFingerprint: String?,
  val authenticationKind: String,
  val placement: String,
  val purpose: SecretPurpose,
  val sourcePurpose: SecretPurpose,
  val accessClass: VaultAccess,
  val aadVersion: Int,
  val keyVersion: Int,
) {
  /**
   * Construction throws IllegalArgumentException unless aadVersion is at least 2, keyVersion is at
   * least 1 and both ids are non-blank.
   */
  init {
    require(aadVersion >= 2) { "Full authorization descriptors require AAD version 2 or newer" }
    require(keyVersion >= 1) { "Credential key version is invalid" }
    require(serviceId.isNotBlank() && endpointId.isNotBlank()) { "Authorization identity is invalid" }
  }

  fun authenticatedData(): ByteArray {
    val output = ByteArrayOutputStream()
    // The order and contents of these fields are fixed, and changing any field or the order
    // changes the bytes and the digest.
    listOf(
      "nzb720-vault-v2",
      vaultId.value,
      serviceId,
      endpointId,
      scheme,
      canonicalHost,
      port.toString(),
      basePath,
      cleartextOptIn.toString(),
      trustFingerprint ?: "<platform-trust>",
      authenticationKind,
      placement,
      purpose.name,
      sourcePurpose.name,
      accessClass.name,
      aadVersion.toString(),
      keyVersion.toString(),
    ).forEach { field ->
      val bytes = field.toByteArray(StandardCharsets.UTF_8)
      // A four-byte big-endian length before each field keeps boundaries unambiguous:
      // "nzb720-vault-v2" gets 00 00 00 0F, and ("ab","c") encodes differently from ("a","bc").
      output.write(ByteBuffer.allocate(4).putInt(bytes.size).array())
      output.write(bytes)
    }
    return output.toByteArray()
  }

  /**
   * Produces lowercase hex of 64 characters, with "%02x" rendering byte -1 as "ff".
   */
  fun digestSha256(): String =
    MessageDigest.getInstance("SHA-256")
      .digest(authenticatedData())
      .joinToString(separator = "") { byte -> "%02x".format(byte) }

  fun matches(endpoint: CredentialFreeEndpoint, expectedDigest: String): Boolean {
    val scopeMatches =
      serviceId == endpoint.serviceId.value &&
        endpointId == endpoint.endpointId.value &&
        scheme == endpoint.scheme &&
        canonicalHost == endpoint.canonicalHost &&
        port == endpoint.port &&
        basePath == endpoint.basePath &&
        cleartextOptIn == endpoint.cleartextOptIn &&
        trustFingerprint == endpoint.trustFingerprint
    if (!scopeMatches) return false
    // Odd-length or non-hex digests yield false instead of throwing.
    val expected = runCatching { hexBytes(expectedDigest) }.getOrNull() ?: return false
    val actual = MessageDigest.getInstance("SHA-256").digest(authenticatedData())
    // Compares in time independent of where the bytes differ, and a digest of the wrong length is
    // simply unequal.
    return MessageDigest.isEqual(actual, expected)
  }
}

// Decodes a hexadecimal string; throws on malformed input.
internal fun hexBytes(value: String): ByteArray {
  require(value.length % 2 == 0) { "Invalid hex length" }
  // Each pair of characters becomes one byte, wrapping above 127, so "0aff" gives [10, -1].
  return ByteArray(value.length / 2) { index ->
    value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
  }
}
