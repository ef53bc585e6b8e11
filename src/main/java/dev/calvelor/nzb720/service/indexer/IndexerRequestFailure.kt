package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceFailure

/**
 * The request itself failed; [failure] keeps the typed reason so a probe can report it as is.
 */
class IndexerRequestFailure(val failure: ServiceFailure) : IndexerReleaseException(failure.safeMessage)
