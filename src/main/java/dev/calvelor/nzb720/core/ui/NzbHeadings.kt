package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A numbered heading: the register number in the heading strategy's form (a two-digit printed
 * register, a "#" telemetry index, a quiet sentence numeral), the title and an optional value.
 */
@Composable
fun NzbRegisterHeading(
    index: Int,
    title: String,
    value: String? = null,
) {
    val design = Nzb720Design.current
    val numeral = when (design.composition.heading) {
        NzbHeadingStrategy.PRINTED_REGISTER -> index.toString().padStart(2, '0')
        NzbHeadingStrategy.ORBITAL_TELEMETRY -> "#$index"
        NzbHeadingStrategy.SOFT_SENTENCE -> "$index."
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(design.spacing.relatedRow),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            numeral,
            style = MaterialTheme.typography.labelLarge,
            color = if (design.composition.heading == NzbHeadingStrategy.SOFT_SENTENCE) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                MaterialTheme.colorScheme.secondary
            },
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
            if (value != null) {
                Text(value, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** A section heading with an optional line of explanation. */
@Composable
fun NzbSectionHeading(
    title: String,
    text: String? = null,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
        if (text != null) {
            Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A structural rule between sections, at the profile's structural weight. */
@Composable
fun NzbRule() {
    HorizontalDivider(
        thickness = Nzb720Design.current.borders.structuralRule,
        color = MaterialTheme.colorScheme.outline,
    )
}

/** A light divider inside a surface; [inset] starts it at the card inset. */
@Composable
fun NzbDivider(
    modifier: Modifier = Modifier,
    inset: Boolean,
) {
    val design = Nzb720Design.current
    HorizontalDivider(
        modifier = modifier.padding(start = if (inset) design.spacing.cardInset else 0.dp),
        thickness = design.borders.internalRule,
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/** One labelled fact, its value set apart at the end; read as one item. */
@Composable
fun NzbFactRow(
    label: String,
    value: String,
    icon: ImageVector,
) {
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(Nzb720Design.current.spacing.relatedRow),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * The row every top bar shares: leading slot, the title (a heading tagged [headingTag]) over
 * its detail, then the actions. Compact bars use the smaller title style.
 */
@Composable
private fun TopBarRow(
    title: String,
    headingTag: String,
    detail: String?,
    leading: (@Composable () -> Unit)?,
    compact: Boolean,
    actions: @Composable RowScope.() -> Unit,
    padding: Dp,
) {
    val labelCase = Nzb720Design.current.composition.labelCase
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = padding, vertical = padding / 2),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading?.invoke()
        Column(Modifier.weight(1f)) {
            Text(
                title,
                modifier = Modifier.testTag(headingTag).semantics { heading() },
                style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (detail != null) {
                Text(
                    applyToShortLabel(labelCase, detail),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        actions()
    }
}

/** A top bar floating above the backdrop as a raised surface. */
@Composable
private fun FloatingTopBar(
    shape: Shape,
    border: BorderStroke?,
    bar: @Composable () -> Unit,
) {
    val design = Nzb720Design.current
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = design.spacing.pageGutter / 2, vertical = 6.dp),
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        shadowElevation = design.depth.navigation,
        border = border,
        content = bar,
    )
}

/** Orbital chrome: a floating console strip outlined in the ambient signal accent. */
@Composable
internal fun OrbitalTopBarContent(
    title: String,
    headingTag: String,
    detail: String?,
    leading: (@Composable () -> Unit)?,
    compact: Boolean,
    actions: @Composable RowScope.() -> Unit,
) {
    val design = Nzb720Design.current
    FloatingTopBar(MaterialTheme.shapes.large, BorderStroke(design.borders.card, design.ambientAccent.copy(alpha = 0.4f))) {
        TopBarRow(title, headingTag, detail, leading, compact, actions, if (compact) 8.dp else 12.dp)
    }
}

/** Printed chrome: the title set on the paper itself above a hard structural rule. */
@Composable
internal fun PrintedTopBarContent(
    title: String,
    headingTag: String,
    detail: String?,
    leading: (@Composable () -> Unit)?,
    compact: Boolean,
    actions: @Composable RowScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        TopBarRow(title, headingTag, detail, leading, compact, actions, if (compact) 12.dp else 16.dp)
        NzbRule()
    }
}

/** Soft chrome: a rounded tonal bar floating without an outline. */
@Composable
internal fun SoftTopBarContent(
    title: String,
    headingTag: String,
    detail: String?,
    leading: (@Composable () -> Unit)?,
    compact: Boolean,
    actions: @Composable RowScope.() -> Unit,
) {
    FloatingTopBar(MaterialTheme.shapes.extraLarge, null) {
        TopBarRow(title, headingTag, detail, leading, compact, actions, if (compact) 10.dp else 14.dp)
    }
}
