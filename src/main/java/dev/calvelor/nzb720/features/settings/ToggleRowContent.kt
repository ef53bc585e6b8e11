/*
 * Renders one settings toggle row in Compose: a label with optional detail text in a column on the
 * left, followed by a status mark showing the toggle state. The class only holds the row's fixed
 * inputs. Content is an extension on BoxScope, so it can only be called from inside a Box. The
 * checked flag both tints the detail text and picks the mark's tone, while enabled affects only
 * the tone.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.NzbStatusMark
import dev.calvelor.nzb720.core.ui.NzbStatusTone
import dev.calvelor.nzb720.core.ui.NzbThemeProfile

internal class ToggleRowContent(
    private val label: String,
    private val detail: String?,
    private val checked: Boolean,
    private val design: NzbThemeProfile,
    private val enabled: Boolean,
) {
    @Composable
    fun BoxScope.Content() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A weight of 1f makes the text column take all width left after the mark, so the mark
            // sits at the row's end however long the label is.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge,
                )
                if (detail != null) {
                    // When checked, the detail uses the theme profile's information color instead
                    // of the usual muted variant color.
                    Text(
                        text = detail,
                        color = if (checked) design.semantic.information.onContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The status mark's own semantics are cleared; it is purely visual here.
            Box(
                modifier = Modifier.clearAndSetSemantics { },
                contentAlignment = Alignment.TopStart,
            ) {
                // The mark's label gets " on" or " off" appended, so "Sync" checked gives "Sync
                // on", but the cleared semantics above keep it out of the accessibility tree.
                NzbStatusMark(
                    tone =
                        when {
                            // Checking enabled first means a disabled row shows NEUTRAL even when
                            // it is checked.
                            !enabled -> NzbStatusTone.NEUTRAL
                            checked -> NzbStatusTone.HEALTHY
                            else -> NzbStatusTone.NEUTRAL
                        },
                    label = label + if (checked) " on" else " off",
                )
            }
        }
    }
}
