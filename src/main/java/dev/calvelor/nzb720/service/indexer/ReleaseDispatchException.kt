package dev.calvelor.nzb720.service.indexer

import dev.calvelor.nzb720.core.model.ServiceFailure

/**
 * A direct NZB dispatch failed; the message is the failure's safe message, fit for display.
 */
class ReleaseDispatchException(val failure: ServiceFailure) : RuntimeException(failure.safeMessage)
