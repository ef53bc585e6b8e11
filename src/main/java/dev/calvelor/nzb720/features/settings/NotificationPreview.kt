/*
 * Lists the two preview modes, generic or count-only, for notification content.
 */
package dev.calvelor.nzb720.features.settings

enum class NotificationPreview { GENERIC, COUNT_ONLY }
