/*
 * Renders a subtitle request form for one item, with a language field, forced and hearing-impaired
 * checkboxes, a request button and a result banner. All state comes from the caller's MutableState
 * holders, so edits here recompose the caller. Clicking the button sends one request per loaded
 * row's repository. If any request succeeds, the panel is reloaded through loadSubtitlePanel.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.ui.NzbBanner
import dev.calvelor.nzb720.core.ui.NzbCheckbox
import dev.calvelor.nzb720.core.ui.NzbFeedbackKind
import dev.calvelor.nzb720.core.ui.NzbOutlinedTextField
import dev.calvelor.nzb720.core.ui.NzbPrimaryButton
import dev.calvelor.nzb720.service.bazarr.BazarrSubtitleRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.SubtitleRowsItemContent(
    item: ItemRef,
    bindings: List<RegisteredBazarrSubtitleRepository>,
    rows: MutableState<List<SubtitleUiRow>>,
    loading: MutableState<Boolean>,
    language: MutableState<String>,
    forced: MutableState<Boolean>,
    hearingImpaired: MutableState<Boolean>,
    message: MutableState<String?>,
    scope: CoroutineScope,
) {
    NzbOutlinedTextField(
        value = language.value,
        onValueChange = { language.value = it.take(32) },
        label = { Text("Language") },
        singleLine = true,
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        NzbCheckbox(
            checked = forced.value,
            onCheckedChange = { forced.value = it },
            label = "Forced subtitles",
        )
        Text("Forced")
        NzbCheckbox(
            checked = hearingImpaired.value,
            onCheckedChange = { hearingImpaired.value = it },
            label = "Hearing impaired subtitles",
        )
        Text("Hearing impaired")
    }
    // Language tag such as "en" or "pt-BR"
    val validLanguage = language.value.matches(Regex("[A-Za-z]{2,8}(?:-[A-Za-z0-9]{2,8}){0,3}"))
    // The button stays disabled until the language text matches the tag pattern above.
    NzbPrimaryButton(
        onClick = {
            scope.launch {
                val request = BazarrSubtitleRequest(language.value, forced.value, hearingImpaired.value)
                // Only rows whose value is non-null get a request. With no such rows, results is
                // empty and the failure message is shown.
                val results = rows.value.filter { it.value != null }.map { row ->
                    if (item.kind == ItemKind.MOVIE) row.binding.repository.requestMovieSubtitle(item, request)
                    else row.binding.repository.requestEpisodeSubtitle(item, request)
                }
                // One successful repository is enough to report acceptance, even if others failed.
                message.value = if (results.any { it.isSuccess }) "Bazarr accepted the subtitle request." else "Bazarr did not accept the subtitle request."
                if (results.any { it.isSuccess }) loadSubtitlePanel(scope, bindings, item, loading, rows)
            }
        },
        enabled = validLanguage,
    ) {
        Text("Request subtitles")
    }
    message.value?.let {
        // The banner kind is chosen by searching the message for "accepted". The failure text
        // contains "accept" but not "accepted", so it maps to ERROR.
        NzbBanner(
            kind = if (it.contains("accepted", true)) NzbFeedbackKind.SUCCESS else NzbFeedbackKind.ERROR,
            title = if (it.contains("accepted", true)) "Subtitle request accepted" else "Subtitle request failed",
            message = it,
        )
    }
}
