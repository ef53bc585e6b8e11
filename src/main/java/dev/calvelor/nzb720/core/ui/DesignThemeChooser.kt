/*
 * Draws the design choosers: a full-screen first-run chooser and a settings picker. Both render
 * every DesignTheme through one private option card that embeds a live preview. The first-run
 * chooser keeps the pending pick in saveable state and reports it only when Continue is pressed.
 * The settings picker holds no state and reports each tap at once. Each preview renders its sample
 * inside that design's own Nzb720Theme, so the surrounding theme does not leak into it.
 */
package dev.calvelor.nzb720.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The pending choice survives recreation within this process only: it is saved with the
 * process's identity and dropped when a restarted process restores it.
 */
private val PendingChoiceSaver = Saver<DesignTheme?, String>(
    save = { theme -> "${ChooserProcessIdentity.value}|${theme?.persistedId.orEmpty()}" },
    restore = { saved ->
        if (saved.substringBefore('|') == ChooserProcessIdentity.value) {
            // The part before the first '|' must equal this process's identity. A saved "p1|x"
            // decodes "x" only while ChooserProcessIdentity.value is "p1".
            DesignThemeSerializer.decode(saved.substringAfter('|'))
        } else {
            // A state saved by another process is dropped, so the chooser restarts with nothing
            // picked and Continue disabled.
            null
        }
    },
)

/**
 * The first-run choice of a design: every design with a live preview in its own theme, and a
 * confirm button that reports the picked one to [onSelected]. Wide windows set the options in
 * three columns.
 */
@Composable
fun FirstRunDesignThemeChooser(onSelected: (DesignTheme) -> Unit) {
    // Starts as null, so no option is selected and Continue stays disabled until a tap. The saver
    // keeps the pick across recreation in the same process.
    var pending by rememberSaveable(stateSaver = PendingChoiceSaver) { mutableStateOf(null) }
    val design = Nzb720Design.current
    NzbBackdrop(Modifier.testTag(DesignTestTags.CHOOSER)) {
        BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // 840dp is the breakpoint: a 900dp-wide window gets three columns, and a 411dp phone
            // gets the stacked list.
            val layout = if (maxWidth >= 840.dp) DesignThemeChooserLayout.THREE_COLUMN else DesignThemeChooserLayout.STACKED
            // The column is capped at 1080dp and centred by the TopCenter box. Padding comes after
            // verticalScroll, so the gutters scroll with the content instead of staying fixed.
            Column(
                modifier = Modifier
                    .widthIn(max = 1080.dp)
                    .fillMaxSize()
                    .testTag(DesignTestTags.CHOOSER_SCROLL)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = design.spacing.pageGutter, vertical = design.spacing.pageVertical),
                verticalArrangement = Arrangement.spacedBy(design.spacing.section),
            ) {
                // Marked as a heading so screen readers can jump to it.
                Text(
                    "Choose a design",
                    modifier = Modifier.testTag(DesignTestTags.CHOOSER_HEADING).semantics { heading() },
                    style = MaterialTheme.typography.headlineMedium,
                )
                Text(
                    "Each design changes the whole app. You can switch later in Settings.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // One builder serves both layouts. A tap only sets pending; onSelected hears
                // nothing until Continue is pressed.
                val option = @Composable { theme: DesignTheme, modifier: Modifier ->
                    DesignThemeOption(
                        theme = theme,
                        selected = pending == theme,
                        enabled = true,
                        onClick = { pending = theme },
                        previewStyle = DesignThemePreviewStyle.FULL,
                        modifier = modifier.testTag(DesignTestTags.startupOption(theme)),
                        previewModifier = Modifier.testTag(DesignTestTags.startupPreview(theme)),
                    )
                }
                if (layout == DesignThemeChooserLayout.THREE_COLUMN) {
                    Row(horizontalArrangement = Arrangement.spacedBy(design.spacing.section)) {
                        // weight(1f) splits the row equally, one column per entry. The
                        // designProfile mapping has exactly three designs, which gives three
                        // columns.
                        DesignTheme.entries.forEach { option(it, Modifier.weight(1f)) }
                    }
                } else {
                    // In the stacked layout each option takes the full width, separated by the
                    // column's section spacing.
                    DesignTheme.entries.forEach { option(it, Modifier.fillMaxWidth()) }
                }
                // Read once into a local so the label, the enabled flag and the click handler all
                // see the same pick, and so Kotlin can smart-cast it to read displayName.
                val chosen = pending
                // Disabled with a spoken reason while nothing is picked; the click handler also
                // does nothing for a null pick.
                NzbButton(
                    text = if (chosen == null) "Continue" else "Continue with ${chosen.displayName}",
                    onClick = { chosen?.let(onSelected) },
                    modifier = Modifier.fillMaxWidth().testTag(DesignTestTags.CONFIRM),
                    enabled = chosen != null,
                    disabledReason = "Choose a design first",
                )
            }
        }
    }
}

/**
 * The settings picker: every design as a selectable option with a preview in [previewStyle];
 * picking reports to [onSelected].
 */
@Composable
fun DesignThemePicker(
    selected: DesignTheme?,
    onSelected: (DesignTheme) -> Unit,
    enabled: Boolean,
    previewStyle: DesignThemePreviewStyle,
) {
    // The picker keeps no state: the highlighted option comes from selected, and a null selected
    // highlights none.
    Column(verticalArrangement = Arrangement.spacedBy(Nzb720Design.current.spacing.relatedRow)) {
        DesignTheme.entries.forEach { theme ->
            DesignThemeOption(
                theme = theme,
                selected = selected == theme,
                enabled = enabled,
                onClick = { onSelected(theme) },
                previewStyle = previewStyle,
                modifier = Modifier.fillMaxWidth().testTag(DesignTestTags.settingsOption(theme)),
                previewModifier = Modifier,
            )
        }
    }
}

/** One design as a radio option: its preview, name and description, outlined when selected. */
@Composable
private fun DesignThemeOption(
    theme: DesignTheme,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    previewStyle: DesignThemePreviewStyle,
    modifier: Modifier,
    previewModifier: Modifier,
) {
    // selectable with the RadioButton role reports the selection state to accessibility services,
    // and a disabled option ignores taps. A selected card takes the information tone; an
    // unselected card passes null.
    NzbCard(
        modifier = modifier.selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick),
        tone = if (selected) NzbStatusTone.INFORMATION else null,
    ) {
        DesignThemePreview(theme, previewStyle, previewModifier)
        Text(theme.displayName, style = MaterialTheme.typography.titleMedium)
        Text(
            theme.shortDescription,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A live sample of [theme] drawn in its own profile: a full preview shows its backdrop with a
 * card, heading and status; a strip shows its colours only. Spoken as one description.
 */
@Composable
private fun DesignThemePreview(theme: DesignTheme, style: DesignThemePreviewStyle, modifier: Modifier) {
    // systemDark and dynamicColor are fixed off so every preview shows the design's own palette.
    // With dynamic colour off, Nzb720Theme never reads systemDark.
    Nzb720Theme(theme, systemDark = false, dynamicColor = false) {
        val design = Nzb720Design.current
        val colors = MaterialTheme.colorScheme
        // clearAndSetSemantics replaces the semantics of the sample's texts. A screen reader
        // therefore hears only the preview description, not the sample "Downloads" and "Online" as
        // real status.
        val described = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .clearAndSetSemantics { contentDescription = "Preview of ${theme.displayName}" }
        when (style) {
            // A fixed height of 156dp keeps full previews the same size side by side.
            DesignThemePreviewStyle.FULL -> NzbBackdrop(described.height(156.dp)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NzbCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(10.dp)) {
                        NzbRegisterHeading(1, "Downloads", "3 active")
                        NzbStatusPill(nzbStatusPresentation(NzbStatusTone.HEALTHY, "Online", stateDescription = "Online"))
                    }
                    // Shows the primary, secondary, ambient accent and warning accent of the
                    // previewed design, in that order.
                    PreviewSwatches(listOf(colors.primary, colors.secondary, design.ambientAccent, design.semantic.warning.accent))
                }
            }
            // The strip paints the design's background behind its swatches, so the background
            // itself is part of the sample.
            DesignThemePreviewStyle.STRIP -> Row(
                described.background(colors.background).padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Shows the surface colour first, then primary, secondary and ambient accent.
                PreviewSwatches(listOf(colors.surface, colors.primary, colors.secondary, design.ambientAccent))
            }
        }
    }
}

@Composable
private fun PreviewSwatches(swatches: List<Color>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each swatch is a 16dp circle filled with one colour.
        swatches.forEach { Box(Modifier.size(16.dp).clip(CircleShape).background(it)) }
    }
}
