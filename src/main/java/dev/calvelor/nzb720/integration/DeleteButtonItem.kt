/*
 * Renders a full-width outlined "Delete service" button whose click only sets the shared deleting
 * flag to true.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import dev.calvelor.nzb720.core.ui.NzbOutlinedButton

@Composable
internal fun LazyItemScope.DeleteButtonItem(deleting: MutableState<Boolean>) {
    // The remembered lambda is reused across recompositions and stays bound to the state object
    // passed first.
    NzbOutlinedButton(
        onClick = remember { { deleting.value = true } },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Delete service") }
}
