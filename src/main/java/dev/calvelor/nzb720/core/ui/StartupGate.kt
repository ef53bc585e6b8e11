/*
 * Decides which startup gate applies and draws the full-screen cards shown while startup is
 * blocked. resolveStartupGate picks a gate from whether a design theme exists and whether app
 * unlock is required. The public composables render progress, migration authorization, credential
 * re-entry and recovery screens, and each passes its content to the private StartupGateFrame,
 * which centres a card on a backdrop. These screens hold no state of their own: user actions go
 * straight to the callbacks the caller supplies.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The order of branches sets priority, so a missing theme wins even when unlock is required:
 * (null, true) gives REQUIRE_DESIGN, (theme, true) gives REQUIRE_APP_UNLOCK, and (theme, false)
 * gives READY.
 */
fun resolveStartupGate(
    designTheme: DesignTheme?,
    appUnlockRequired: Boolean,
): Nzb720StartupGate = when {
    designTheme == null -> Nzb720StartupGate.REQUIRE_DESIGN
    appUnlockRequired -> Nzb720StartupGate.REQUIRE_APP_UNLOCK
    else -> Nzb720StartupGate.READY
}

@Composable
fun StartupProgressGate(
    title: String,
    detail: String,
    modifier: Modifier = Modifier,
    testTag: String = "startup-migrating",
) {
    // The test tag is a parameter with a default, so the same progress layout can be exposed under
    // a different tag when a caller needs to tell two progress states apart.
    StartupGateFrame(modifier.testTag(testTag), liveRegion = true) {
        NzbProgressIndicator(Modifier.size(28.dp), strokeWidth = 3.dp)
        // Heading semantics let accessibility navigation jump straight to the title of the gate.
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun StartupMigrationAuthorizationGate(
    safeMessage: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    StartupGateFrame(modifier.testTag("startup-migration-auth"), liveRegion = true) {
        // The icon is decorative, so it has no content description; the heading text below carries
        // the meaning for screen readers.
        Icon(SignalDeckIcons.unlock, contentDescription = null, modifier = Modifier.size(32.dp))
        Text(
            text = "Credential migration needs confirmation",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = safeMessage,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        NzbButton(
            text = "Confirm and retry",
            onClick = onRetry,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
        )
    }
}

@Composable
fun StartupMigrationReentryGate(
    safeMessage: String,
    onRetry: () -> Unit,
    onDefer: () -> Unit,
    modifier: Modifier = Modifier,
) {
    StartupGateFrame(modifier.testTag("startup-migration-reentry"), liveRegion = true) {
        Icon(
            SignalDeckIcons.statusWarning,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
        Text(
            text = "A credential needs attention",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = safeMessage,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both buttons take weight 1f, so each gets half the row width. The minimum height of 48dp
        // keeps them at a usable touch-target size even with short labels.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Deferring uses the secondary style so that retrying reads as the main action.
            NzbButton(
                text = "Re-enter later",
                onClick = onDefer,
                kind = NzbButtonKind.SECONDARY,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            )
            NzbButton(
                text = "Retry safely",
                onClick = onRetry,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            )
        }
    }
}

@Composable
fun StartupMigrationRecoveryGate(
    safeMessage: String,
    retryable: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    StartupGateFrame(modifier.testTag("startup-migration-recovery"), liveRegion = true) {
        Icon(SignalDeckIcons.statusError, contentDescription = null, modifier = Modifier.size(32.dp))
        Text(
            text = "Startup maintenance paused",
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = safeMessage,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // When the failure is not retryable, no button is drawn, and the screen offers only the
        // message with no action.
        if (retryable) {
            NzbButton(
                text = "Try again",
                onClick = onRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
            )
        }
    }
}

/**
 * Shared layout for every gate: a backdrop holds a padded, full-size column that centres one
 * full-width card, and the caller's content is placed inside that card.
 */
@Composable
private fun StartupGateFrame(
    modifier: Modifier,
    liveRegion: Boolean,
    content: @Composable () -> Unit,
) {
    NzbBackdrop(modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NzbCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        // The live region is applied only when requested. Polite mode lets screen
                        // readers announce changed card content after current speech, instead of
                        // interrupting it.
                        if (liveRegion) this.liveRegion = LiveRegionMode.Polite
                    },
            ) {
                content()
            }
        }
    }
}
