/*
 * Lays out one automation toggle row: a label and a detail line fill the width, and a status mark
 * sits at the end. The checked flag drives the detail's color and the mark's tone and label, so
 * they change together.
 */
package dev.calvelor.nzb720.features.automation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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

private class AutomationToggleRowContent(
    private val label: String,
    private val checked: Boolean,
    private val design: NzbThemeProfile,
    private val detail: String,
) {
    @Composable
    fun invoke(scope: BoxScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the text column all width left after the mark is measured, so long
            // text wraps rather than pushing the mark off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (checked) {
                        design.semantic.information.onContainer
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
            // The status mark is hidden from accessibility services.
            Box(modifier = Modifier.clearAndSetSemantics {}) {
                NzbStatusMark(
                    tone = if (checked) NzbStatusTone.HEALTHY else NzbStatusTone.NEUTRAL,
                    label = "$label ${if (checked) "on" else "off"}",
                )
            }
        }
    }
}
