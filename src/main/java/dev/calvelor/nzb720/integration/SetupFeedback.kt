/*
 * Models the two kinds of setup feedback: a validation warning that no encrypted connection was
 * saved, and a persistence error noting the local configuration was left unchanged. Only the safe
 * message varies per instance.
 */
package dev.calvelor.nzb720.integration

import dev.calvelor.nzb720.core.ui.NzbStatusTone

internal sealed interface SetupFeedback {
    val title: String
    val safeMessage: String
    val tone: NzbStatusTone
    val followUp: String

    data class Validation(override val safeMessage: String) : SetupFeedback {
        override val title = "Review this connection draft"
        override val tone = NzbStatusTone.WARNING
        override val followUp =
            "No encrypted connection was saved. Correct the field and try again."
    }

    data class Persistence(override val safeMessage: String) : SetupFeedback {
        override val title = "Could not save this connection"
        override val tone = NzbStatusTone.ERROR
        override val followUp = "The existing local configuration was left unchanged."
    }
}
