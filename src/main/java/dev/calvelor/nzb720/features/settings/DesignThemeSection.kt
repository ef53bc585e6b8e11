/*
 * Renders the design theme part of the settings screen: a heading, an error or success banner, a
 * progress line while a theme is being saved, and a theme picker. When the user picks a different
 * theme, the picker's callback records it in localDesignTarget and clears both banners. It then
 * launches a coroutine that calls onDesignThemeChanged. The outcome fills exactly one banner, and
 * localDesignTarget is cleared again however the save ends. The banner and target states are
 * MutableStates passed in by the caller, while designTarget and designSaving are plain values read
 * at composition.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.testTag
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.DesignThemePicker
import dev.calvelor.nzb720.core.ui.DesignThemePreviewStyle
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbProgress
import dev.calvelor.nzb720.core.ui.NzbSectionHeading
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DesignThemeSection(
    private val designTarget: DesignTheme?,
    private val state: SettingsState,
    private val designSaving: Boolean,
    private val designFailure: MutableState<String?>,
    private val designSuccess: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onDesignThemeChanged: suspend (DesignTheme) -> Result<Unit>,
    private val localDesignTarget: MutableState<DesignTheme?>,
) : SettingsContent {
    @Composable
    override fun ColumnScope.Content() {
        NzbSectionHeading(
            title = "Design theme",
            text = "Live previews switch the complete visual language immediately after it is saved.",
        )
        // Semantics are cleared and replaced so screen readers hear title and message as one
        // description, and the assertive live region announces it as soon as it appears.
        designFailure.value?.let { message ->
            NzbBanner(
                kind = NzbFeedbackKind.ERROR,
                title = "Appearance wasn’t changed",
                message = message,
                modifier = Modifier
                    .clearAndSetSemantics {
                        testTag = "settings-design-theme-save-error"
                        liveRegion = LiveRegionMode.Assertive
                        contentDescription =
                            "Appearance wasn’t changed. $message"
                    },
            )
        }
        designSuccess.value?.let { message ->
            NzbBanner(
                kind = NzbFeedbackKind.SUCCESS,
                title = "Appearance saved",
                message = message,
            )
        }
        // The progress line appears only while designTarget is non-null, and names the theme being
        // saved.
        designTarget?.let {
            NzbProgress(
                label = "Saving ${it.displayName}…",
            )
        }
        DesignThemePicker(
            selected = state.designTheme,
            onSelected = { selected ->
                if (!designSaving && selected != state.designTheme) {
                    localDesignTarget.value = selected
                    designFailure.value = null
                    designSuccess.value = null
                    // The save callback suspends, so it runs in the supplied scope rather than
                    // inside the click handler.
                    scope.launch {
                        try {
                            onDesignThemeChanged(selected)
                                .onSuccess {
                                    designSuccess.value =
                                        "${selected.displayName} is active and saved on this device."
                                }
                                .onFailure {
                                    // A cancelled save propagates instead of being reported as a failure.
                                    if (it is CancellationException) throw it
                                    designFailure.value =
                                        "Couldn’t save appearance. Your previous design is still active."
                                }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            designFailure.value =
                                "Couldn’t save appearance. Your previous design is still active."
                        } finally {
                            // Runs on success, failure and cancellation alike, so the pending
                            // target never outlives the save.
                            localDesignTarget.value = null
                        }
                    }
                }
            },
            enabled = !designSaving,
            previewStyle = DesignThemePreviewStyle.STRIP,
        )
    }
}
