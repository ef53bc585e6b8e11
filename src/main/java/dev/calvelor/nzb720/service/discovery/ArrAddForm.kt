/*
 * Bundles the product, selected lookup result and option lists for one add.
 */
package dev.calvelor.nzb720.service.discovery

data class ArrAddForm(
    val product: ArrAddProduct,
    val lookup: ArrAddLookup,
    val options: ArrAddOptions,
)
