/*
 * Suspends while checking an unsaved setup draft and its credential drafts, then returns one of
 * the verification results.
 */
package dev.calvelor.nzb720.features.settings

internal interface ConnectionDraftVerification {
    suspend fun verify(
        draft: ServiceSetupDraft,
        credentials: List<CredentialDraft>,
    ): ConnectionDraftVerificationResult
}
