/*
 * Wraps a fixed message as a grid item callable that renders it through NoticeCard.
 */
package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class NoticeCardItem(
    private val message: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        NoticeCard(message)
    }
}
