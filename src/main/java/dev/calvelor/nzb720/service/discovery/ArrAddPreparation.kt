/*
 * Sealed two-way outcome: AlreadyInLibrary carries an ItemRef, Ready carries an ArrAddForm.
 */
package dev.calvelor.nzb720.service.discovery

import dev.calvelor.nzb720.core.model.ItemRef

sealed interface ArrAddPreparation {
    data class AlreadyInLibrary(val target: ItemRef) : ArrAddPreparation
    data class Ready(val form: ArrAddForm) : ArrAddPreparation
}
