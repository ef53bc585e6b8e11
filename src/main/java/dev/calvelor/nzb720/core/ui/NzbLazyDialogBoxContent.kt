/*
 * Renders a dialog body sized from the width of the surrounding BoxWithConstraints: narrow screens
 * get a full-screen sheet, wider ones a bounded card. The sheet holds a title row with a Close
 * button wired to onDismissRequest, a divider, and a lazy list filled by the caller's content
 * lambda.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The supplied modifier is applied only to the list, not to the sheet.
 */
internal class NzbLazyDialogBoxContent(
    private val modifier: Modifier,
    private val content: LazyListScope.() -> Unit,
    private val title: String,
    private val onDismissRequest: () -> Unit,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val width = boxScope.maxWidth
        // At 480dp the sheet fills the screen; at 800dp its width is clamped between 320dp and
        // 680dp, at 90% of the available height.
        val isTiny = width < 600.dp
        val dialogModifier = if (isTiny) Modifier.fillMaxSize() else
            Modifier.widthIn(min = 320.dp, max = 680.dp).fillMaxHeight(0.9f).padding(vertical = 12.dp)

        NzbSheet(dialogModifier, shadow = true) {
            // 头部带分割线
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold)
                NzbButton("Close", onDismissRequest, kind = NzbButtonKind.PRIMARY)
            }
            NzbDivider(Modifier, false)
            // weight(1f) gives the list the space left after the header and divider, so long
            // content scrolls inside the sheet.
            LazyColumn(modifier = modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(Nzb720Design.current.spacing.relatedRow),
                content = content)
        }
    }
}
