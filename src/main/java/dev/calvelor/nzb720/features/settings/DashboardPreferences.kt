/*
 * Keeps the visible dashboard cards and their display order as one immutable value, and init
 * rejects any state where the two disagree. setVisible and move build new values through copy,
 * which runs the init checks again.
 */
package dev.calvelor.nzb720.features.settings

data class DashboardPreferences(
    val visibleCards: Set<DashboardCard> = canonicalDashboardCards.toSet(),
    val order: List<DashboardCard> = canonicalDashboardCards,
) {
    init {
        require(visibleCards.isNotEmpty()) { "At least one dashboard card must remain visible" }
        require(order.distinct().size == order.size) { "Dashboard cards cannot be repeated" }
        // Together with the check above, this means order lists each visible card exactly once, so
        // hidden cards never appear in it.
        require(order.toSet() == visibleCards) { "Dashboard order must include every visible card exactly once" }
    }

    fun setVisible(card: DashboardCard, visible: Boolean): DashboardPreferences {
        val nextVisible = if (visible) visibleCards + card else visibleCards - card
        require(nextVisible.isNotEmpty()) { "At least one dashboard card must remain visible" }
        return copy(
            visibleCards = nextVisible,
            order = if (visible) order + card else order.filterNot { it == card },
        )
    }

    fun move(card: DashboardCard, destinationIndex: Int): DashboardPreferences {
        require(card in visibleCards) { "Only visible cards can be moved" }
        require(destinationIndex in order.indices) { "Destination must be a visible-card index" }
        // Removing and then inserting keeps the list size, so the indices stay valid: order [A, B,
        // C] with move(A, 2) becomes [B, C], then [B, C, A].
        val nextOrder = order.toMutableList().apply {
            remove(card)
            add(destinationIndex, card)
        }
        return copy(order = nextOrder)
    }
}
