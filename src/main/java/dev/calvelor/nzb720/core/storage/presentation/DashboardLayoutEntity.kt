package dev.calvelor.nzb720.core.storage.presentation

/**
 * Layout row for one service within one configuration generation. Position and section are stored
 * as plain values.
 */
data class DashboardLayoutEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val position: Int,
    val enabled: Boolean,
    val section: String,
)
