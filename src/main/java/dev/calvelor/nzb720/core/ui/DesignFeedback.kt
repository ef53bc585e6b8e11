/*
 * Renders a titled popup sheet whose size depends on the width its parent offers. It stacks a
 * header row with a Close button, a divider, and then the caller's content in a vertically
 * scrolling column. Dismissal is left to the caller through onDismissRequest. The only state kept
 * here is the scroll position.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun NzbPopupSheet(
    modifier: Modifier = Modifier,
    title: String,
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // BoxWithConstraints supplies the incoming maxWidth, so the layout choice follows the space
    // the parent actually gives, not the screen size.
    BoxWithConstraints {
        // Narrow windows get a full-screen sheet; wider ones a bounded floating sheet.
        val compact = maxWidth < 600.dp
        NzbSheet(
            modifier =
                if (compact) {
                    Modifier.fillMaxSize()
                } else {
                    // Example: at 840dp of available width the sheet is held between 320dp and
                    // 560dp wide and takes 84% of the available height, with 12dp above and below.
                    // At 412dp it fills the whole space instead.
                    Modifier
                        .widthIn(min = 320.dp, max = 560.dp)
                        .fillMaxHeight(0.84f)
                        .padding(vertical = 12.dp)
                },
            compact = true,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the title all the width left after the Close button, so the
                // button stays pinned to the trailing edge.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                NzbButton("Close", onClick = onDismissRequest, kind = NzbButtonKind.QUIET)
            }
            NzbDivider(inset = false)
            // Weight 1f makes this body fill the height left under the header and divider, and
            // verticalScroll lets longer content scroll inside it. The caller's modifier is
            // applied here, to the body, rather than to the sheet.
            Column(
                modifier = modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Nzb720Design.current.spacing.relatedRow),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}
