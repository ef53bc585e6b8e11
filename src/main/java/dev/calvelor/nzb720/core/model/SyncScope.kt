/*
 * Sealed set of sync scope variants, so a when over it can be exhaustive without an else branch.
 */
package dev.calvelor.nzb720.core.model

sealed interface SyncScope {
    data object Full : SyncScope
    data object Attention : SyncScope
    data class Kinds(val kinds: Set<ItemKind>) : SyncScope {
        /**
         * An empty kinds set throws IllegalArgumentException at construction.
         */
        init { require(kinds.isNotEmpty()) { "At least one kind is required" } }
    }
    data class Item(val ref: ItemRef) : SyncScope
}
