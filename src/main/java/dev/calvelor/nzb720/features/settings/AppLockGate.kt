/*
 * Draws the full-screen lock: a backdrop with one vertically centred card holding a lock icon, a
 * heading, a message and an Unlock button. The gate keeps no state. Whether the app stays locked,
 * and what happens on Unlock, are left to the caller through onUnlock. The message falls back to a
 * default prompt whenever safeMessage is null.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.NzbBackdrop
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.SignalDeckIcons

/**
 * Shown while app lock holds the app: [onUnlock] asks for the device credential; [safeMessage]
 * tells why an earlier attempt did not unlock.
 */
@Composable
internal fun AppLockGate(
    onUnlock: () -> Unit,
    safeMessage: String? = null,
) {
    NzbBackdrop(Modifier.testTag("app-lock-gate")) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NzbCard(Modifier.fillMaxWidth()) {
                // The icon has no content description because it is decorative; the heading text
                // carries the meaning.
                Icon(SignalDeckIcons.lock, contentDescription = null, modifier = Modifier.size(32.dp))
                // Marking the title as a heading lets screen readers jump straight to it.
                Text("nzb720 is locked", Modifier.semantics { heading() }, style = MaterialTheme.typography.headlineSmall)
                Text(
                    safeMessage ?: "Confirm your device credential to continue.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                NzbButton(
                    text = "Unlock",
                    onClick = onUnlock,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("app-lock-unlock"),
                    icon = SignalDeckIcons.unlock,
                )
            }
        }
    }
}
