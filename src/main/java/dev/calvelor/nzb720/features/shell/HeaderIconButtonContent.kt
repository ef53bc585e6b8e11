/*
 * Wraps the shared icon button for header actions: the label becomes its content description, and
 * the button is fixed at 48 dp on top of whatever modifier the caller supplies.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbIconButton

@Composable
internal fun HeaderIconButtonContent(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: NzbButtonKind,
) {
    NzbIconButton(
        icon = icon,
        contentDescription = label,
        onClick = onClick,
        modifier = modifier.size(48.dp),
        kind = kind,
    )
}
