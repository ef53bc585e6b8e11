/*
 * Builds the Appearance entry of the settings list: a hero-variant card whose body is a
 * DesignThemeSection built from this item's constructor values. The test tag plus
 * testTagsAsResourceId lets UI test tooling find the card by resource id. The MutableState holders
 * for failure, success and the local design target are passed through as the same objects, so the
 * section and whoever created this item read and write shared values.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.NzbCardVariant
import kotlinx.coroutines.CoroutineScope

internal class SettingsAppearanceItem(
    private val designTarget: DesignTheme?,
    private val state: SettingsState,
    private val designSaving: Boolean,
    private val designFailure: MutableState<String?>,
    private val designSuccess: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onDesignThemeChanged: suspend (DesignTheme) -> Result<Unit>,
    private val localDesignTarget: MutableState<DesignTheme?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsCard(
            title = "Appearance",
            modifier =
                Modifier
                    .testTag("settings-appearance")
                    .semantics { testTagsAsResourceId = true },
            cardVariant = NzbCardVariant.HERO,
        ) {
            // The qualified this is required because the invoke parameter named scope shadows the
            // CoroutineScope field, and the section needs the coroutine scope.
            with(DesignThemeSection(
                designTarget,
                state,
                designSaving,
                designFailure,
                designSuccess,
                this@SettingsAppearanceItem.scope,
                onDesignThemeChanged,
                localDesignTarget,
            )) { Content() }
        }
    }
}
