/*
 * Shows a saved service's connection-test button and, once a test has run, a banner for the
 * result. The banner's feedback kind follows the result: success for compatible, partial for
 * incompatible, error for invalid and offline for unreachable. A compatible result also lists the
 * names of the capabilities marked available.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind

/**
 * A saved service's connection test: the action, then the last result with the version and the
 * capabilities the server reported.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ConnectionTestPanel(
    result: ConnectionTestResult?,
    onTest: () -> Unit,
    expectedClientCount: Int,
) {
    NzbButton(
        text = "Test connection",
        onClick = onTest,
        modifier = Modifier.fillMaxWidth().testTag("connection-test"),
        kind = NzbButtonKind.SECONDARY,
    )
    // A null result means no test has run yet, so returning here leaves only the button on screen.
    val (kind, message) = when (result) {
        null -> return
        is ConnectionTestResult.Compatible -> NzbFeedbackKind.SUCCESS to "Connected · version ${result.version}"
        is ConnectionTestResult.Incompatible -> NzbFeedbackKind.PARTIAL to result.safeMessage
        is ConnectionTestResult.Invalid -> NzbFeedbackKind.ERROR to result.safeMessage
        is ConnectionTestResult.Unreachable -> NzbFeedbackKind.OFFLINE to result.safeMessage
    }
    // Every non-compatible case shows the result's own safeMessage as the banner text.
    NzbBanner(kind, "Connection test", message, Modifier.testTag("connection-test-result"))
    if (result is ConnectionTestResult.Compatible) {
        // Joins only the available capabilities with " · ", so two available ones named A and B
        // read "A · B". With none available, the line is empty.
        Text(
            result.capabilities.filter { it.available }.joinToString(" · ") { it.name },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
