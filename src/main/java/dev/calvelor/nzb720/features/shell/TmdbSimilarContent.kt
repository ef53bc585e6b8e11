/*
 * Composable content that shows the similar-titles panel of the integrated TMDB panel for one
 * title; it differs from the reviews content only in the panel kind.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import dev.calvelor.nzb720.core.model.ItemKind
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.integration.IntegratedRadarrTmdbPanel
import dev.calvelor.nzb720.integration.OperationalUiDependencies
import dev.calvelor.nzb720.integration.TmdbMoviePanelKind
import dev.calvelor.nzb720.service.discovery.TmdbMediaType

internal class TmdbSimilarContent(
    private val dependencies: OperationalUiDependencies,
    private val tmdbId: Long,
    private val actualRef: ItemRef,
) {
    @Composable
    operator fun invoke() {
        // MOVIE items map to the movie media type, and every other ItemKind falls back to TV.
        IntegratedRadarrTmdbPanel(dependencies.legacyGraph, tmdbId, if (actualRef.kind == ItemKind.MOVIE) TmdbMediaType.MOVIE else TmdbMediaType.TV, TmdbMoviePanelKind.SIMILAR)
    }
}
