/*
 * Makes a ServiceFailure throwable, using its safeMessage as the message.
 */
package dev.calvelor.nzb720.service.media

import dev.calvelor.nzb720.core.model.ServiceFailure

internal class MediaServiceException(
    internal val failure: ServiceFailure,
) : RuntimeException(failure.safeMessage)
