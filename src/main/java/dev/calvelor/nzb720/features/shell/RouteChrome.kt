/*
 * Tags route refresh actions with a classification that can be read back from either a test tag or
 * a semantics property, and binds a route's chrome to a RouteChromeController.
 * RouteChromeRegistration registers the refresh callback when it enters composition or its keys
 * change. It pushes the visual after every composition and clears the owner's entry when it
 * leaves.
 */
package dev.calvelor.nzb720.features.shell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics

internal val RouteRefreshClassificationSemantics = SemanticsPropertyKey<String>("RouteRefreshClassification")

internal var SemanticsPropertyReceiver.routeRefreshClassification by RouteRefreshClassificationSemantics

/**
 * Example: PAGINATION with actionId "load-more" gives
 * "route-refresh-classification:pagination:load-more", and the id keeps tags of the same
 * classification apart.
 */
internal fun routeRefreshClassificationTestTag(
    classification: RouteRefreshClassification,
    actionId: String,
): String {
    require(actionId.isNotBlank()) { "A classified route action needs a stable id" }
    return "route-refresh-classification:" +
            "${classification.semanticsValue}:$actionId"
}

/**
 * Sets the test tag and the semantics property together, so a test can match on either one.
 */
internal fun Modifier.routeRefreshClassification(
    classification: RouteRefreshClassification,
    actionId: String,
): Modifier = testTag(routeRefreshClassificationTestTag(classification, actionId)).semantics {
    routeRefreshClassification = classification.semanticsValue
}

internal fun routeRefreshClassificationFromTag(tag: String?): RouteRefreshClassification? {
    // The plain refresh tag stands for the route's primary data refresh.
    if (tag == RouteChromeTestTags.REFRESH) return RouteRefreshClassification.PRIMARY_DATA_REFRESH
    // Keeps the text between the prefix and the next colon, so the example tag yields
    // "pagination"; a null tag or one without the prefix matches no entry, giving null.
    val encoded = tag
        ?.substringAfter("route-refresh-classification:", "")
        ?.substringBefore(':')
        .orEmpty()
    return RouteRefreshClassification.entries.firstOrNull { it.semanticsValue == encoded }
}

internal val RouteRefreshPhaseSemantics = SemanticsPropertyKey<String>("RouteRefreshPhase")

internal var SemanticsPropertyReceiver.routeRefreshPhase by RouteRefreshPhaseSemantics

@JvmName("applyRouteRefreshClassification")
internal fun SemanticsPropertyReceiver.setRouteRefreshClassification(value: String) { routeRefreshClassification = value }

@JvmName("applyRouteRefreshPhase")
internal fun SemanticsPropertyReceiver.setRouteRefreshPhase(value: String) { routeRefreshPhase = value }

@Composable
internal fun RouteChromeRegistration(
    controller: RouteChromeController,
    ownerToken: String,
    visual: RouteChromeVisual,
    onRefresh: () -> Unit,
) {
    // Keeps the registered callback pointing at the latest onRefresh without re-registering.
    val currentRefresh by rememberUpdatedState(onRefresh)
    val refreshKey = visual.refresh?.key
    // Re-registers only when the controller, owner or refresh key changes, and the old effect's
    // dispose clears the entry first.
    DisposableEffect(controller, ownerToken, refreshKey) {
        controller.registerRefresh(
            ownerToken = ownerToken,
            refreshKey = refreshKey,
            onRefresh = refreshKey?.let { { currentRefresh() } },
        )
        onDispose { controller.clear(ownerToken) }
    }
    // Runs after each successful composition, so the controller gets the new visual even when the
    // refresh key is unchanged.
    SideEffect {
        controller.updateVisual(ownerToken, visual)
    }
}
