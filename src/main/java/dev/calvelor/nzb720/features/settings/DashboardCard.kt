/*
 * Nine dashboard card kinds as plain constants with no properties or behaviour.
 */
package dev.calvelor.nzb720.features.settings

enum class DashboardCard { SERVICES, QUEUE, CALENDAR, QUICK_ACTIONS, SERVICE_HEALTH, UPCOMING_MEDIA, DOWNLOAD_ACTIVITY, WANTED_MEDIA, STORAGE_STATUS }
