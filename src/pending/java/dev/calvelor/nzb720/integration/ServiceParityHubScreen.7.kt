package dev.calvelor.nzb720.integration

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.calvelor.nzb720.core.model.ServiceId
import dev.calvelor.nzb720.core.ui.NzbLinearProgressIndicator
import dev.calvelor.nzb720.features.monitoring.TautulliInsights
import dev.calvelor.nzb720.features.monitoring.homeStatBarDescription
import dev.calvelor.nzb720.features.monitoring.playbackBarDescription
import dev.calvelor.nzb720.features.settings.ConfiguredService

@Composable
internal fun PlaybackChart(data: TautulliInsights) {
    // Largest value scales the bars; never below 1 so the division stays defined.
    val max = data.plays.maxOfOrNull { it.totalPlays }?.coerceAtLeast(1L) ?: 1L
    CapabilityCard(title = "Daily plays · ${data.days} days") {
        // On an empty list the message is the only content, since the loop below draws nothing.
        if (data.plays.isEmpty()) Text("No playback points returned for this range.")
        data.plays.forEach { point ->
            val description = point.playbackBarDescription()
            Text(description)
            NzbLinearProgressIndicator(
                progress = { point.totalPlays.toFloat() / max },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = description },
            )
        }
    }
}

@Composable
internal fun HomeStatsChart(data: TautulliInsights) {
    // Largest value scales the bars; never below 1 so the division stays defined.
    val max = data.homeStats.maxOfOrNull { it.rowCount }?.coerceAtLeast(1) ?: 1
    CapabilityCard(title = "Home statistics") {
        if (data.homeStats.isEmpty()) Text("No home statistics returned.")
        data.homeStats.forEach { stat ->
            val description = stat.homeStatBarDescription()
            Text(description)
            NzbLinearProgressIndicator(
                progress = { stat.rowCount.toFloat() / max },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = description },
            )
        }
    }
}

@Composable
private fun ServiceChoices(
    services: List<ConfiguredService>,
    selected: ServiceId?,
    modifier: Modifier = Modifier,
    onSelected: (ServiceId) -> Unit,
) {
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keys come from the service id, so each button keeps its identity when the list changes;
        // two services with the same id would make LazyRow throw on the duplicate key.
        items(services, key = { it.serviceId.value }) { service ->
            Button(
                onClick = { onSelected(service.serviceId) },
                enabled = service.serviceId != selected,
                modifier = Modifier.semantics {
                    contentDescription = "Select complementary service ${service.spec.displayName}"
                },
            ) {
                Text("${service.spec.displayName} · ${service.spec.capabilities.size}")
            }
        }
    }
}
