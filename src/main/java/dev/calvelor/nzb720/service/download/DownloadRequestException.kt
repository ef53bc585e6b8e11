/*
 * Unchecked exception that carries a ServiceFailure and uses its safe message as its text.
 */
package dev.calvelor.nzb720.service.download

import dev.calvelor.nzb720.core.model.ServiceFailure

class DownloadRequestException(val failure: ServiceFailure) : RuntimeException(failure.safeMessage)
