/*
 * Renders the manual import section: a path field, a checkbox row for each import candidate and an
 * optional detail message, all read from and written to MutableState values that the caller
 * supplies. Typing updates importPath, and ticking a checkbox updates selectedImportCandidates
 * through toggleCandidate. The path field is locked while loading or once any candidates are
 * listed.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.calvelor.nzb720.core.ui.NzbCheckbox
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.features.library.ArrManualImportPresentation

internal class ImportSectionContent(
    private val importPath: MutableState<String>,
    private val importLoading: MutableState<Boolean>,
    private val importCandidates: MutableState<List<ArrManualImportPresentation>>,
    private val selectedImportCandidates: MutableState<Set<String>>,
    private val detailMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column {
            Text("Inspect a server-local folder. Auto-matches and rejection reasons come from the selected Arr server.")
            // The field is enabled only when nothing is loading and no candidates are listed, so
            // the path cannot change while a candidate list is on screen.
            NzbOutlinedTextField(
                importPath.value,
                { value: String ->
                    // Path input is capped at 1024 characters.
                    importPath.value = value.take(1024)
                },
                Modifier.fillMaxWidth(),
                enabled = !importLoading.value && importCandidates.value.isEmpty(),
                label = { Text("Import path") },
                singleLine = true,
            )
            for (candidate in importCandidates.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A row is checked when its candidateId is in the selected set. The row is
                    // disabled for candidates that are not selectable and for every row while
                    // loading.
                    NzbCheckbox(
                        selectedImportCandidates.value.contains(candidate.candidateId),
                        { checked: Boolean -> toggleCandidate(candidate, selectedImportCandidates, checked) },
                        "Select " + candidate.path,
                        enabled = candidate.selectable && !importLoading.value,
                    )
                    Column {
                        Text(candidate.path)
                        // Null parts are dropped. For example, with a quality and a score of 35
                        // the line reads "quality · CF 35", and with no score it shows the quality
                        // alone.
                        Text(
                            text = listOfNotNull(
                                candidate.quality,
                                candidate.customFormatScore?.let { score -> "CF $score" },
                            ).joinToString(" \u00b7 "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (candidate.rejections.isNotEmpty()) {
                            // Rejection reasons use joinToString's default ", " separator.
                            Text(
                                text = "Rejected: " + candidate.rejections.joinToString(),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            }
            // The value is copied to a local so the null check smart-casts it.
            val message = detailMessage.value
            if (message != null) {
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
        }
    }

    private fun toggleCandidate(
        candidate: ArrManualImportPresentation,
        selectedImportCandidates: MutableState<Set<String>>,
        checked: Boolean,
    ) {
        val current = selectedImportCandidates.value
        val id = candidate.candidateId
        // A new set is assigned rather than the old one being changed, so the state sees a new
        // value. Adding an id that is already present, or removing one that is absent, leaves the
        // set's contents unchanged.
        selectedImportCandidates.value = if (checked) current + id else current - id
    }
}
