/*
 * Groups system status with optional host, naming and media-management JSON objects.
 */
package dev.calvelor.nzb720.service.arr

data class ArrConfiguration(
    val status: ArrSystemStatus,
    val host: ArrJson.Object?,
    val naming: ArrJson.Object?,
    val mediaManagement: ArrJson.Object?
)
