package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

/**
 * A selectable chip with a text label in the profile's label case; [icon] leads the label.
 */
@Composable
fun NzbChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    val labelCase = Nzb720Design.current.composition.labelCase
    NzbFilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(applyToShortLabel(labelCase, label)) },
        modifier = modifier,
        icon = icon,
    )
}

/** A chip that picks one value out of a set, such as an interval. */
@Composable
fun NzbChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) = NzbChip(label, selected, onClick)

/** The chip frame with caller label content, coloured from the profile's selection. */
@Composable
fun NzbFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
) {
    val design = Nzb720Design.current
    val colors = MaterialTheme.colorScheme
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier.defaultMinSize(minHeight = design.spacing.minimumTouchTarget),
        leadingIcon = icon?.let { { Icon(it, contentDescription = null, modifier = Modifier.size(18.dp)) } },
        shape = MaterialTheme.shapes.small,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = colors.primaryContainer,
            selectedLabelColor = colors.onPrimaryContainer,
            selectedLeadingIconColor = colors.onPrimaryContainer,
        ),
    )
}

/** One option of a single choice: a radio row with an optional supporting line. */
@Composable
fun NzbChoice(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    supportingText: String? = null,
) {
    val design = Nzb720Design.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = design.spacing.minimumTouchTarget)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Column {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            if (supportingText != null) {
                Text(
                    supportingText,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** A checkbox with its label; the whole row toggles it. */
@Composable
fun NzbCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    enabled: Boolean = true,
) {
    val design = Nzb720Design.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = design.spacing.minimumTouchTarget)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = if (enabled) MaterialTheme.colorScheme.onSurface else design.semantic.disabled.onContainer,
        )
    }
}

/**
 * The on/off look of a switch without its own target or semantics: the row around it is the
 * control and says its state.
 */
@Composable
fun NzbBinaryControlVisual(checked: Boolean) {
    Switch(checked = checked, onCheckedChange = null, modifier = Modifier.clearAndSetSemantics {})
}
