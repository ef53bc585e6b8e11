package dev.calvelor.nzb720.features.library

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * Grid item that shows one fixed notice message and ignores the item scope.
 */
private class NoticeCardItem(
    private val message: String,
) : @Composable LazyGridItemScope.() -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyGridItemScope) {
        NoticeCard(message)
    }
}
