package dev.calvelor.nzb720.core.ui

import java.util.UUID

/**
 * Identifier changes whenever the process restarts, so values never survive a process restart.
 */
internal object ChooserProcessIdentity {
    // Random identifier created once when the object is first loaded in this process.
    val value: String = UUID.randomUUID().toString()
}
