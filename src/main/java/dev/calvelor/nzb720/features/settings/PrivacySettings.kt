/*
 * Privacy choices where the preview defaults to generic and unattended polling is off, while cloud
 * messaging, analytics and advertising are fixed to false.
 */
package dev.calvelor.nzb720.features.settings

data class PrivacySettings(
    val notificationPreview: NotificationPreview = NotificationPreview.GENERIC,
    val unattendedPollingAllowed: Boolean = false
) {
    val cloudMessagingEnabled: Boolean get() = false
    val analyticsEnabled: Boolean get() = false
    val advertisingEnabled: Boolean get() = false
}
