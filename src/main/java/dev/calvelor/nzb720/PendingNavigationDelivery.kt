/*
 * Pairs a navigation request with a delivery id, so equal requests with different ids compare as
 * separate deliveries.
 */
package dev.calvelor.nzb720

data class PendingNavigationDelivery(
    val deliveryId: Long,
    val request: PendingNavigationRequest
)
