/*
 * Decodes the theme selection and maps dashboard card preferences onto the four canonical cards.
 * Legacy cards fold into a canonical replacement before visibility and order are rebuilt.
 */
@file:JvmName("SettingsModelsKt")

package dev.calvelor.nzb720.features.settings

import dev.calvelor.nzb720.core.ui.DesignTheme
import dev.calvelor.nzb720.core.ui.DesignThemeSerializer

fun decodeDesignThemeSelection(value: String?): DesignTheme? = DesignThemeSerializer.decode(value)

internal val canonicalDashboardCards: List<DashboardCard> = listOf(
    DashboardCard.SERVICES,
    DashboardCard.QUEUE,
    DashboardCard.CALENDAR,
    DashboardCard.QUICK_ACTIONS,
)

/**
 * Every card has a non-null result here, because each legacy card maps onto a canonical one.
 */
fun DashboardCard.canonicalOrNull(): DashboardCard? =
    when (this) {
        DashboardCard.SERVICES,
        DashboardCard.QUEUE,
        DashboardCard.CALENDAR,
        DashboardCard.QUICK_ACTIONS,
        -> this

        DashboardCard.SERVICE_HEALTH -> DashboardCard.SERVICES
        DashboardCard.DOWNLOAD_ACTIVITY -> DashboardCard.QUEUE
        DashboardCard.UPCOMING_MEDIA,
        DashboardCard.WANTED_MEDIA,
        -> DashboardCard.CALENDAR

        DashboardCard.STORAGE_STATUS -> DashboardCard.SERVICES
    }

fun normalizeDashboardPreferences(
    visible: Collection<DashboardCard>,
    order: Collection<DashboardCard>,
): DashboardPreferences {
    val rawCards = visible + order
    // Any non-canonical card means the preferences predate the current card set
    val legacyConfiguration = rawCards.any { it.canonicalOrNull() != it }
    val normalizedVisible = visible.mapNotNull { it.canonicalOrNull() }.toSet()
    val normalizedOrder = order.mapNotNull { it.canonicalOrNull() }.distinct()
    // An empty visible set restores all four default cards, and legacy setups also gain
    // QUICK_ACTIONS.
    val effectiveVisible = when {
        normalizedVisible.isEmpty() -> canonicalDashboardCards.toSet()
        legacyConfiguration -> normalizedVisible + DashboardCard.QUICK_ACTIONS
        else -> normalizedVisible
    }
    // Ordered cards that are not visible are dropped, and missing visible cards follow in
    // canonical order. For example, visible {SERVICE_HEALTH, WANTED_MEDIA} with order
    // [WANTED_MEDIA] gives visible {SERVICES, CALENDAR, QUICK_ACTIONS} and order [CALENDAR,
    // SERVICES, QUICK_ACTIONS].
    val effectiveOrder = normalizedOrder.filter { it in effectiveVisible } +
        canonicalDashboardCards.filter { it in effectiveVisible && it !in normalizedOrder }
    return DashboardPreferences(
        visibleCards = effectiveVisible,
        order = effectiveOrder.distinct(),
    )
}
