package dev.calvelor.nzb720.integration

/**
 * Fresh and BackedOff count as automatic skips; other outcomes do not.
 */
private fun FacetOutcome.isAutomaticSkip(): Boolean = this == FacetOutcome.Fresh ||
    this == FacetOutcome.BackedOff
