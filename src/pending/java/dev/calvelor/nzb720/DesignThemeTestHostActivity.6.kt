package dev.calvelor.nzb720

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.features.settings.DesignThemeCommitState
import dev.calvelor.nzb720.features.settings.SettingsScreen
import dev.calvelor.nzb720.features.settings.SettingsState

class DesignThemeTestHostActivity : ComponentActivity() {

    @Composable
    private fun AppearanceFixture(
        settings: SettingsState,
        designCommitState: DesignThemeCommitState,
    ) {
        // Renders the full settings screen with route chrome, so appearance checks see the same
        // scaffold as the app-lock fixture.
        SettingsFixture(
            settings = settings,
            designCommitState = designCommitState,
            includeRouteChrome = true,
        )
    }

    @Composable
    private fun AppLockSettingsFixture(
        settings: SettingsState,
        designCommitState: DesignThemeCommitState,
        enabled: Boolean,
    ) {
        // Only the app-lock enabled flag is overridden; every other settings value, including the
        // rest of the app-lock block, comes from the given state unchanged.
        SettingsFixture(
            settings = settings.copy(appLock = settings.appLock.copy(enabled = enabled)),
            designCommitState = designCommitState,
            includeRouteChrome = true,
        )
    }

    @Composable
    private fun SettingsFixture(
        settings: SettingsState,
        designCommitState: DesignThemeCommitState,
        includeRouteChrome: Boolean,
    ) {
        // The scaffold supplies the modifier, so SettingsScreen is laid out within whatever insets
        // or padding the chosen scaffold applies.
        val content: @Composable (Modifier) -> Unit = { safeModifier ->
            val sampleContent = remember(this) { this::fixtureSampleContent }
            // The fixture's callbacks are no-ops.
            SettingsScreen(
                settings = settings,
                services = emptyList(),
                sampleContent = sampleContent,
                onPreferenceChange = { },
                modifier = safeModifier,
                designCommitState = designCommitState,
                onAutoCheckUpdateChange = { },
                onDashboardPreferencesChange = { },
                onNotificationPreviewChange = { },
                onAutoStartMonitorChange = { },
                onServiceEnabledChange = { _, _ -> },
                onCacheSettingsChange = { },
                onClearNzbCache = { },
                onClearLogCache = { },
                onEditService = { },
                onAddService = { },
                onTestNotification = { },
                onAppLockEnabledChange = { },
                onAppLockTimeoutChange = { },
                onAppLockSetupClick = { },
            )
        }

        // Every fixture shown here passes true, so content is always wrapped in the density/device
        // scaffold; the plain scaffold branch is reached only by callers passing false.
        if (includeRouteChrome) {
            DensityDeviceSettingsFixtureScaffold(content)
        } else {
            FixtureScaffold(content = content)
        }
    }

}
