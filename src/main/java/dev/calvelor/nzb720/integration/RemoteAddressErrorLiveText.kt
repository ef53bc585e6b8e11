/*
 * Shows the current remote address error, if any, as text marked as a polite live region, so
 * accessibility services announce changes without interrupting ongoing speech.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

internal class RemoteAddressErrorLiveText(
    private val remoteAddressError: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null error emits nothing at all.
        remoteAddressError.value?.let { error ->
            Text(
                text = error,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}
