/*
 * Shared route helpers for the shell: route names taken from the ProductionRoute patterns,
 * Base64url tokens that carry any id as one path segment, the item detail route, root-tab
 * navigation, view model factory wrappers and the choice between rail and bottom bar.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import dev.calvelor.nzb720.core.model.ItemRef
import dev.calvelor.nzb720.core.model.ServiceId
import java.util.Base64

internal val SEARCH_ROUTE = ProductionRoute.SEARCH.pattern
internal val SETUP_ROUTE = ProductionRoute.SERVICE_SETUP.pattern
/**
 * substringBefore keeps the part before the first slash, so a pattern of the form name/{arg} gives
 * name. A pattern without a slash is kept whole.
 */
internal val SERVICE_ROUTE = ProductionRoute.SERVICE_DETAIL.pattern.substringBefore('/')
internal val INDEXER_ROUTE = ProductionRoute.INDEXER_WORKSPACE.pattern.substringBefore('/')
internal val LEGACY_TV_ROUTE = ProductionRoute.LEGACY_TV.pattern.substringBefore('/')

/** Encodes an id as one URL-safe path segment (Base64url without padding), so any id survives the route. */
internal fun String.token(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(toByteArray(Charsets.UTF_8))

/**
 * This is the same token as the service id's text form, so it matches the first segment of
 * itemRoute.
 */
internal fun token(serviceId: ServiceId): String = serviceId.value.token()

/** Reverses [token]; a segment that is not a token gives null. */
internal fun String.untoken(): String? =
    runCatching { String(Base64.getUrlDecoder().decode(this), Charsets.UTF_8) }.getOrNull()

/** The ITEM_DETAIL route for [ref]; "_" stands for no parent. */
internal fun itemRoute(ref: ItemRef): String =
    "item/${ref.serviceId.value.token()}/${ref.kind.name}/${ref.remoteId.value.token()}/" +
        (ref.parentId?.value?.token() ?: "_")

/** Switches to a root tab the way the deck's navigation does: one copy of each tab, state kept. */
internal fun NavHostController.selectRoot(route: String) {
    navigate(route) {
        // Popping to the start destination with saveState stores the stack of the tab being left
        // instead of discarding it.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // When the target tab is already on top, no second copy is pushed.
        launchSingleTop = true
        // The stack saved for this tab when it was last left is brought back.
        restoreState = true
    }
}

/**
 * Both wrappers take a lambda that builds the view model; the second lambda also receives a
 * SavedStateHandle.
 */
internal fun instanceFactory(createViewModel: () -> Any?) = InstanceViewModelFactory(createViewModel)

internal fun savedStateInstanceFactory(createViewModel: (SavedStateHandle) -> Any?) =
    SavedStateInstanceViewModelFactory(createViewModel)

/**
 * A rail on wide windows, and on short landscape ones, else the bottom bar; the width is measured
 * in font-scaled units, so large text keeps the bottom bar longer.
 */
internal fun deckNavigationPlacement(maxWidth: Dp, maxHeight: Dp, fontScale: Float): DeckNavigationPlacement =
    if (maxWidth / fontScale.coerceAtLeast(1f) >= 600.dp || (maxHeight < 480.dp && maxWidth > maxHeight)) {
        // Font scale is floored at 1, so text smaller than default never widens the window. At
        // scale 1.0 a width of 600dp picks the rail. At scale 1.5 a 700dp width counts as about
        // 467, so the rail is used only when the window is landscape and under 480dp tall, for
        // example 800 by 400.
        DeckNavigationPlacement.RAIL
    } else {
        DeckNavigationPlacement.BOTTOM
    }
