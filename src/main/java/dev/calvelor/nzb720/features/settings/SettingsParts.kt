/*
 * Supplies the shared pieces of the settings list: titled section cards, whole-row switches, radio
 * rows, the dashboard card row with its reorder buttons, and the labels for dashboard cards and
 * brightness choices. ToggleRow and ChoiceRow both wrap NzbInteractive and draw their body through
 * ToggleRowContent. They differ in role, in the wording of their state and in whether the row can
 * be disabled. DashboardPreferenceRow is built from a ToggleRow plus two text buttons, and the
 * label functions supply the text those rows show.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.ui.DesignTestTags
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.Nzb720Design
import dev.calvelor.nzb720.core.ui.NzbCard
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import dev.calvelor.nzb720.core.ui.NzbInteractive
import dev.calvelor.nzb720.core.ui.NzbTextButton

/** A block of settings drawn into the card column that holds it. */
internal interface SettingsContent {
    /**
     * Called with the card's column as receiver, so an implementation lays out its children
     * directly in that column.
     */
    @Composable
    fun ColumnScope.Content()
}

/** One whole item of the settings list. */
internal interface SettingsSurfaceItem {
    /**
     * Runs in the lazy item's scope, so an implementation is the whole list item rather than a
     * part of a card.
     */
    @Composable
    fun LazyItemScope.Content()
}

/**
 * A settings section: a titled card whose heading carries the section's test tag, so a test finds
 * a section by its title.
 */
@Composable
internal fun SettingsCard(
    title: String,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    cardVariant: NzbCardVariant = NzbCardVariant.STANDARD,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first and full width is added after it, so every section card
    // spans the list width.
    NzbCard(modifier = modifier.fillMaxWidth(), variant = cardVariant) {
        // The heading semantics let accessibility services move between sections by title.
        Text(
            title,
            modifier = Modifier
                .testTag(DesignTestTags.settingsSectionHeading(title))
                .semantics { heading() },
            style = MaterialTheme.typography.titleLarge,
        )
        // Without supporting text, nothing is drawn between the title and the content.
        if (supporting != null) {
            Text(supporting, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        content()
    }
}

/** A whole-row switch: the row is one target that flips [checked]. */
@Composable
internal fun ToggleRow(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    supportingText: String? = null,
    enabled: Boolean = true,
) {
    // Read once here and handed to ToggleRowContent together with the row's text and state.
    val design = Nzb720Design.current
    // The row stays clickable when disabled, but the click is dropped, so onChange only ever
    // receives the opposite of checked, and only while enabled. Merging descendants makes a screen
    // reader announce the label, the switch role and On or Off as a single node.
    NzbInteractive(
        onClick = { if (enabled) onChange(!checked) },
        role = Role.Switch,
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        selected = checked,
        stateDescription = if (checked) "On" else "Off",
        shape = MaterialTheme.shapes.small,
        contentAlignment = Alignment.CenterStart,
    ) {
        with(ToggleRowContent(label, supportingText, checked, design, enabled)) { Content() }
    }
}

/** One choice of a group, drawn as a radio row. */
@Composable
internal fun ChoiceRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    detail: String? = null,
) {
    val design = Nzb720Design.current
    // Same row as ToggleRow, but with the radio-button role and Selected or Not selected wording.
    // It is always enabled, and it calls onClick on every press, even when the row is already
    // selected.
    NzbInteractive(
        onClick = onClick,
        role = Role.RadioButton,
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        selected = selected,
        stateDescription = if (selected) "Selected" else "Not selected",
        shape = MaterialTheme.shapes.small,
        contentAlignment = Alignment.CenterStart,
    ) {
        with(ToggleRowContent(label, detail, selected, design, enabled = true)) { Content() }
    }
}

/**
 * A visible dashboard card: its switch and the moves up and down. The last visible card cannot be
 * hidden, as DashboardPreferences requires one.
 */
@Composable
internal fun DashboardPreferenceRow(
    card: DashboardCard,
    index: Int,
    count: Int,
    isOnlyVisible: Boolean,
    onVisibleChanged: (Boolean) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
) {
    // Only visible cards reach this row, so the switch is always drawn on and a press always calls
    // onVisibleChanged with false. For the only visible card, the switch is disabled and its text
    // explains why instead of giving the position. Otherwise, index 1 of count 4 reads "Position 2
    // of 4".
    ToggleRow(
        "Show ${dashboardLabel(card)}",
        checked = true,
        onChange = onVisibleChanged,
        supportingText = if (isOnlyVisible) "At least one summary stays visible" else "Position ${index + 1} of $count",
        enabled = !isOnlyVisible,
    )
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.End,
    ) {
        // Move up is disabled on the first card (index 0) and Move down on the last (index count -
        // 1). With count 1, both are off.
        NzbTextButton(onClick = onMoveUp, enabled = index > 0) { Text("Move up") }
        NzbTextButton(onClick = onMoveDown, enabled = index < count - 1) { Text("Move down") }
    }
}

/**
 * Gives the lowercase names that follow "Show " in the row label, e.g. QUEUE yields "Show queue".
 * The when has no else branch, so a new DashboardCard value must get a label here before the code
 * compiles.
 */
internal fun dashboardLabel(card: DashboardCard): String =
    when (card) {
        DashboardCard.SERVICES -> "services"
        DashboardCard.QUEUE -> "queue"
        DashboardCard.CALENDAR -> "calendar"
        DashboardCard.QUICK_ACTIONS -> "quick actions"
        DashboardCard.SERVICE_HEALTH -> "service health"
        DashboardCard.UPCOMING_MEDIA -> "upcoming media"
        DashboardCard.DOWNLOAD_ACTIVITY -> "download activity"
        DashboardCard.WANTED_MEDIA -> "wanted media"
        DashboardCard.STORAGE_STATUS -> "storage status"
    }

/**
 * Gives the label for each brightness choice. brightnessCompatibilityCopy lowercases it, so SYSTEM
 * appears there as "follow system brightness".
 */
internal fun ThemePreference.displayLabel(): String =
    when (this) {
        ThemePreference.SYSTEM -> "Follow system"
        ThemePreference.LIGHT -> "Light"
        ThemePreference.DARK -> "Dark"
    }

/**
 * Gives the detail line shown under each brightness choice.
 */
internal fun ThemePreference.brightnessDetail(): String =
    when (this) {
        ThemePreference.SYSTEM -> "Matches the device's light or dark setting."
        ThemePreference.LIGHT -> "Always light."
        ThemePreference.DARK -> "Always dark."
    }

/** Says how the chosen brightness meets the design's own luminance. */
internal fun brightnessCompatibilityCopy(design: DesignTheme, theme: ThemePreference): String =
    "${design.displayName} keeps its reviewed palette; ${theme.displayLabel().lowercase()} brightness applies to system surfaces around it."
