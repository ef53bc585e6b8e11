/*
 * Renders the certificate inputs (PEM text and fingerprint) for the primary endpoint. When a
 * remote address has been entered, it also renders a second set for the remote fallback endpoint.
 * Edits are truncated and then written straight into the caller's MutableState holders. The review
 * results and completeness flags are read-only values fixed at construction. Reading
 * remoteAddress.value during composition makes the remote block appear or vanish as that shared
 * state changes.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.ImeAction

import dev.calvelor.nzb720.core.network.EndpointCertificateReview
import dev.calvelor.nzb720.core.ui.NzbRule

/**
 * Implements a composable function type, so an instance can be passed or invoked wherever a
 * composable lambda is expected. Showing updated review or completeness values needs a new
 * instance.
 */
internal class CertificateSection(
    private val primaryCertificateReview: EndpointCertificateReview?,
    private val primaryCertificateComplete: Boolean,
    private val remoteCertificateReview: EndpointCertificateReview?,
    private val remoteCertificateComplete: Boolean,
    private val certificatePem: MutableState<String>,
    private val certificateFingerprint: MutableState<String>,
    private val remoteAddress: MutableState<String>,
    private val remoteCertificatePem: MutableState<String>,
    private val remoteCertificateFingerprint: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Pasting 70000 characters of PEM keeps only the first 65536, and a fingerprint stops at
        // 128 characters.
        CertificateConfiguration(
            title = "Primary endpoint",
            certificatePem = certificatePem.value,
            onCertificatePemChange = { certificatePem.value = it.take(65536) },
            certificateFingerprint = certificateFingerprint.value,
            onCertificateFingerprintChange = { certificateFingerprint.value = it.take(128) },
            certificateReview = primaryCertificateReview,
            certificateSelectionComplete = primaryCertificateComplete,
            imeAction = ImeAction.Next,
            certificatePemTestTag = "service-setup-certificate-pem",
            certificateFingerprintTestTag = "service-setup-certificate-fingerprint",
        )
        // A whitespace-only address counts as blank, so no remote block is drawn for it.
        if (remoteAddress.value.isNotBlank()) {
            NzbRule()
            CertificateConfiguration(
                title = "Remote fallback endpoint",
                certificatePem = remoteCertificatePem.value,
                onCertificatePemChange = {
                    remoteCertificatePem.value = it.take(65536)
                },
                certificateFingerprint = remoteCertificateFingerprint.value,
                onCertificateFingerprintChange = {
                    remoteCertificateFingerprint.value = it.take(128)
                },
                certificateReview = remoteCertificateReview,
                certificateSelectionComplete = remoteCertificateComplete,
                imeAction = ImeAction.Next,
            )
        }
    }
}
