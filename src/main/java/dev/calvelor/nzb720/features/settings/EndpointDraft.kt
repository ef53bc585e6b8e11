/*
 * Holds the user's unvalidated endpoint input. The role defaults to primary, both cleartext flags
 * default to off, and a reviewed certificate is optional.
 */
package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.model.EndpointId
import dev.calvelor.nzb720.core.model.EndpointRole

data class EndpointDraft(
    val endpointId: EndpointId,
    val address: String,
    val role: EndpointRole = EndpointRole.PRIMARY,
    val allowCleartext: Boolean = false,
    val cleartextWarningAcknowledged: Boolean = false,
    val reviewedCertificate: ReviewedCertificateDraft? = null,
)
