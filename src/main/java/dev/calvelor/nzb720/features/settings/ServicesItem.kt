/*
 * Draws a Services card as one item of a lazy list. With no configured services it shows an
 * empty-state panel explaining that a service must be added. Otherwise it shows how many services
 * are configured, then one full-width quiet button per service. Tapping a button hands that
 * service to onServiceSelected.
 */
package dev.calvelor.nzb720.features.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.ui.NzbButton
import dev.calvelor.nzb720.core.ui.NzbButtonKind
import dev.calvelor.nzb720.core.ui.NzbFactRow
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbStatePanel
import dev.calvelor.nzb720.core.ui.SignalDeckIcons

internal class ServicesItem(
    private val configuredServices: List<ConfiguredService>,
    private val onServiceSelected: (ConfiguredService) -> Unit,
) : SettingsSurfaceItem {
    @Composable
    override fun LazyItemScope.Content() {
            SettingsCard(
                title = "Services",
            ) {
                // An empty list shows only the panel, with no count row and no buttons.
                if (configuredServices.isEmpty()) {
                    NzbStatePanel(
                        kind = NzbFeedbackKind.EMPTY,
                        title = "No services configured",
                        message =
                            "Add a service you control to begin. " +
                                "nzb720 never creates a hosted account.",
                    )
                } else {
                    NzbFactRow(
                        label = "Configured on this device",
                        value = configuredServices.size.toString(),
                        icon = SignalDeckIcons.statusHealthy,
                    )
                    // Buttons follow the list order, each labelled by the service's
                    // presentationName.
                    configuredServices.forEach { service ->
                        val label = service.presentationName()
                        NzbButton(
                            text = label,
                            onClick = { onServiceSelected(service) },
                            modifier = Modifier.fillMaxWidth(),
                            kind = NzbButtonKind.QUIET,
                        )
                    }
                }
            }
    }
}
