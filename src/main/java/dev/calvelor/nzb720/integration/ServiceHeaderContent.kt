/*
 * Draws a padded, top-start column holding one register heading for an entity snapshot, with
 * padding from the theme profile and index, title and value all taken from the snapshot.
 */
package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import dev.calvelor.nzb720.core.model.EntitySnapshot
import dev.calvelor.nzb720.core.model.EntityValue
import dev.calvelor.nzb720.core.ui.NzbRegisterHeading
import dev.calvelor.nzb720.core.ui.NzbThemeProfile

@Composable
internal fun ColumnScope.ServiceHeaderContent(
    design: NzbThemeProfile,
    snapshot: EntitySnapshot,
) {
    Column(
        modifier = Modifier.padding(design.cardPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A remoteId of "250" gives index 99 and "abc" gives 0; the title prefers a Text "title"
        // payload entry, otherwise a kind named QUEUE becomes "Queue".
        NzbRegisterHeading(
            index = snapshot.ref.remoteId.value.toIntOrNull()?.coerceIn(0, 99) ?: 0,
            title = (snapshot.payload["title"] as? EntityValue.Text)?.value
                ?: snapshot.ref.kind.name.lowercase().replaceFirstChar { it.titlecase() },
            value = snapshot.coarseState,
        )
    }
}
