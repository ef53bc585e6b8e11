/*
 * Models a delete the user can confirm later. Each variant pairs a numeric id with a display
 * label. When executed, it passes only that id to one matching delete method on the supplied
 * ArrManagementActions, so callers can hold, show and run any delete without branching on its
 * kind.
 */
package dev.calvelor.nzb720.features.library

sealed interface ArrManagementDelete {
    val label: String

    /**
     * The label is for display only and never reaches actions; every variant forwards just its id.
     */
    fun execute(actions: ArrManagementActions)

    data class Tag(val id: Long, override val label: String) : ArrManagementDelete {
        override fun execute(actions: ArrManagementActions) {
            actions.deleteTag(id)
        }
    }

    data class RootFolder(val id: Long, override val label: String) : ArrManagementDelete {
        override fun execute(actions: ArrManagementActions) {
            actions.deleteRootFolder(id)
        }
    }

    data class CustomFormat(val id: Long, override val label: String) : ArrManagementDelete {
        override fun execute(actions: ArrManagementActions) {
            actions.deleteCustomFormat(id)
        }
    }

    data class Blocklist(val id: Long, override val label: String) : ArrManagementDelete {
        override fun execute(actions: ArrManagementActions) {
            // This variant calls deleteBlocklistItem rather than a method named after the variant
            // itself.
            actions.deleteBlocklistItem(id)
        }
    }

    data class Collection(val id: Long, override val label: String) : ArrManagementDelete {
        override fun execute(actions: ArrManagementActions) {
            actions.deleteCollection(id)
        }
    }
}
