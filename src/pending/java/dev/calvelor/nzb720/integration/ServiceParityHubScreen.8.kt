package dev.calvelor.nzb720.integration

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ActionOutcome
import dev.calvelor.nzb720.core.model.ActionResult
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.service.media.SeerrProfileOption

@Composable
private fun ChoiceRow(
    choices: List<Pair<Long, String>>,
    selected: Long?,
    onSelected: (Long) -> Unit,
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Ids are used as item keys and must be unique within the list, because LazyRow rejects
        // duplicate keys.
        items(choices, key = { it.first }) { (id, label) ->
            Text(
                text = label,
                modifier = Modifier.clickable { onSelected(id) },
            )
        }
    }
}

@Composable
private fun ProfileChoiceRow(profiles: List<SeerrProfileOption>, selected: Long?, onSelected: (Long) -> Unit) =
    ChoiceRow(profiles.map { it.id to it.name }, selected, onSelected)

@Composable
internal fun CapabilityCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    NzbCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(Nzb720Design.current.cardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NzbRegisterHeading(1, title)
            content()
        }
    }
}

@Composable
internal fun HubMessage(message: String) {
    // Messages that mention an accepted, completed or submitted action count as success.
    val success = message.contains("accepted", ignoreCase = true) || message.contains("completed", ignoreCase = true) || message.contains("submitted", ignoreCase = true)
    // This check runs before the success flag is used, so a message starting with "No " always
    // shows as an empty-results panel, even if it also says "accepted".
    if (message.startsWith("No ", ignoreCase = true)) {
        NzbStatePanel(kind = NzbFeedbackKind.EMPTY, title = "No results", message = message)
    } else {
        NzbBanner(
            kind = if (success) NzbFeedbackKind.SUCCESS else NzbFeedbackKind.ERROR,
            title = if (success) "Server operation complete" else "Server operation needs attention",
            message = message,
        )
    }
}

/**
 * These texts are coupled to HubMessage: the ACCEPTED and COMPLETED wording contains "accepted"
 * and "completed", which is what makes them render as success, so rewording them would turn a
 * success into an error banner.
 */
internal fun ActionResult.hubActionMessage(): String = when (outcome) {
    ActionOutcome.ACCEPTED -> "The server accepted the request action."
    ActionOutcome.COMPLETED -> "The request action completed."
    // A failure with no message falls back to text containing none of the success words, so it
    // renders as an error.
    ActionOutcome.REJECTED, ActionOutcome.FAILED, ActionOutcome.UNKNOWN -> failure?.safeMessage ?: "The request action failed."
}
