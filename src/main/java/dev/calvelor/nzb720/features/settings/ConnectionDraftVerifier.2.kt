package dev.calvelor.nzb720.features.settings

/** Maps a connection test outcome onto the result reported for a setup draft. */
internal fun ConnectionTestResult.toDraftVerificationResult(): ConnectionDraftVerificationResult =
    when (this) {
        is ConnectionTestResult.Compatible -> ConnectionDraftVerificationResult.Compatible(
            version = version,
            capabilities = capabilities,
        )
        is ConnectionTestResult.Incompatible -> ConnectionDraftVerificationResult.Incompatible(safeMessage)
        is ConnectionTestResult.Unreachable -> ConnectionDraftVerificationResult.Failed(failure)
        is ConnectionTestResult.Invalid -> ConnectionDraftVerificationResult.Failed(safeMessage)
    }
