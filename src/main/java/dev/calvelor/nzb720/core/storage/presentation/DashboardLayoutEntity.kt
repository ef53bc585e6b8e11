/*
 * Room row giving each service one dashboard entry, keyed by serviceId.
 */
package dev.calvelor.nzb720.core.storage.presentation

import androidx.room.Entity
import androidx.room.Index

/**
 * Position is unique, so swapping two rows' positions conflicts unless one first moves to an
 * unused value.
 */
@Entity(
    tableName = "dashboard_layout",
    primaryKeys = ["serviceId"],
    indices = [
        Index(value = ["position"], unique = true),
    ],
)
data class DashboardLayoutEntity(
    val serviceId: String,
    val configurationGeneration: String,
    val position: Int,
    val enabled: Boolean,
    val section: String,
)
