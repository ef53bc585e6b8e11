/*
 * Shows a full-width button that sends a Wake-on-LAN packet for the configured service and reports
 * the outcome through the caller's message state. A click launches a coroutine in the caller's
 * scope, and the send runs on the IO dispatcher. The success or failure text is written after the
 * send returns.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import dev.calvelor.nzb720.core.network.WakeOnLan
import dev.calvelor.nzb720.core.ui.NzbOutlinedButton
import dev.calvelor.nzb720.features.settings.ConfiguredService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class WakeOnLanItem(
    private val scope: CoroutineScope,
    private val service: ConfiguredService,
    private val operationMessage: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val localService = service
        val scope = scope
        // Remembered so the click handler stays the same instance until the service or scope
        // changes.
        val onSend = remember(localService, scope) {
            ({
                scope.launch {
                    // The packet goes out on the IO dispatcher; any failure becomes a user message.
                    operationMessage.value = runCatching {
                        withContext(Dispatchers.IO) {
                            WakeOnLan.send(checkNotNull(service.wakeOnLanMac), checkNotNull(service.wakeOnLanBroadcast))
                        }
                        "Wake-on-LAN packet sent."
                    }.getOrElse { "Could not send the validated Wake-on-LAN packet." }
                }
            })
        }
        NzbOutlinedButton(
            onClick = { onSend() },
            modifier = Modifier.fillMaxWidth(),
            content = { Text("Send Wake-on-LAN") }
        )
    }
}
