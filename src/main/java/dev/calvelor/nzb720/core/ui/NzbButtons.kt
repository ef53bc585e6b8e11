package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * The look of each button kind in the current profile: primary is filled with the accent,
 * secondary is outlined, quiet is text only, destructive is filled with the error colour.
 */
@Composable
internal fun NzbButtonKind.visual(): NzbButtonVisual {
    val design = Nzb720Design.current
    val colors = MaterialTheme.colorScheme
    val outline = BorderStroke(design.borders.structuralRule.coerceAtLeast(1.dp), colors.outline)
    return when (this) {
        NzbButtonKind.PRIMARY -> NzbButtonVisual(colors.primary, colors.onPrimary, null, design.depth.card)
        NzbButtonKind.SECONDARY -> NzbButtonVisual(Color.Transparent, colors.primary, outline, 0.dp)
        NzbButtonKind.QUIET -> NzbButtonVisual(Color.Transparent, colors.primary, null, 0.dp)
        NzbButtonKind.DESTRUCTIVE -> NzbButtonVisual(colors.error, colors.onError, null, design.depth.card)
    }
}

/** The frame every text button shares; disabled buttons use the profile's disabled pair. */
@Composable
private fun NzbButtonFrame(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    kind: NzbButtonKind,
    content: @Composable RowScope.() -> Unit,
) {
    val design = Nzb720Design.current
    val visual = kind.visual()
    Button(
        onClick = onClick,
        modifier = modifier.defaultMinSize(minHeight = design.spacing.minimumTouchTarget),
        enabled = enabled,
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.buttonColors(
            containerColor = visual.container,
            contentColor = visual.content,
            disabledContainerColor = if (visual.container == Color.Transparent) Color.Transparent else design.semantic.disabled.container,
            disabledContentColor = design.semantic.disabled.onContainer,
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = visual.elevation, pressedElevation = visual.elevation),
        border = visual.border?.let { if (enabled) it else BorderStroke(it.width, design.semantic.disabled.accent) },
        content = content,
    )
}

/**
 * A labelled button of the given [kind]. A disabled button tells why through [disabledReason]
 * in its state description; [supportingText] stands under it as a hint.
 */
@Composable
fun NzbButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    kind: NzbButtonKind = NzbButtonKind.PRIMARY,
    icon: ImageVector? = null,
    disabledReason: String? = null,
    supportingText: String? = null,
) {
    val reason = if (!enabled) disabledReason else null
    val button = @Composable { buttonModifier: Modifier ->
        NzbButtonFrame(
            onClick = onClick,
            modifier = buttonModifier.semantics { if (reason != null) stateDescription = reason },
            enabled = enabled,
            kind = kind,
        ) {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(text)
        }
    }
    if (supportingText == null) {
        button(modifier)
    } else {
        Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            button(Modifier)
            Text(
                supportingText,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** The filled button with caller content, for the screen's main action. */
@Composable
fun NzbPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = NzbButtonFrame(onClick, modifier, enabled, NzbButtonKind.PRIMARY, content)

/** The outlined button with caller content, for actions beside the main one. */
@Composable
fun NzbOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = NzbButtonFrame(onClick, modifier, enabled, NzbButtonKind.SECONDARY, content)

/** The text-only button with caller content, for dialog actions and links. */
@Composable
fun NzbTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = NzbButtonFrame(onClick, modifier, enabled, NzbButtonKind.QUIET, content)

/**
 * An icon-only button; [contentDescription] is its spoken name. The state description is
 * [disabledReason] while disabled and [stateDescription] otherwise; [extraSemantics] adds the
 * caller's own properties.
 */
@Composable
fun NzbIconButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    kind: NzbButtonKind = NzbButtonKind.QUIET,
    disabledReason: String? = null,
    stateDescription: String? = null,
    testTag: String? = null,
    extraSemantics: SemanticsPropertyReceiver.() -> Unit = {},
) {
    val design = Nzb720Design.current
    val visual = kind.visual()
    val state = if (!enabled && disabledReason != null) disabledReason else stateDescription
    IconButton(
        onClick = onClick,
        modifier = modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .semantics {
                if (state != null) this.stateDescription = state
                extraSemantics()
            },
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = visual.container,
            contentColor = visual.content,
            disabledContainerColor = Color.Transparent,
            disabledContentColor = design.semantic.disabled.onContainer,
        ),
    ) {
        Icon(icon, contentDescription = contentDescription)
    }
}

/** A quiet labelled action for toolbars inside cards. */
@Composable
fun NzbToolbarAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) = NzbButton(label, onClick, kind = NzbButtonKind.QUIET, icon = icon)

/** Actions laid side by side, wrapping onto further rows when they do not fit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NzbActionGroup(content: @Composable () -> Unit) {
    val spacing = Nzb720Design.current.spacing.relatedRow
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        content()
    }
}

/**
 * A custom selectable surface: the whole area is one target with [role], and [selected] and
 * [stateDescription] tell its state.
 */
@Composable
fun NzbInteractive(
    onClick: () -> Unit,
    role: Role,
    modifier: Modifier,
    selected: Boolean,
    stateDescription: String,
    shape: Shape,
    contentAlignment: Alignment,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .clip(shape)
            .selectable(selected = selected, role = role, onClick = onClick)
            .semantics { this.stateDescription = stateDescription },
        contentAlignment = contentAlignment,
        content = content,
    )
}
