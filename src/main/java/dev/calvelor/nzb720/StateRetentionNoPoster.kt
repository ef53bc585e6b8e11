/*
 * Suspending loader that ignores the library entry and always returns null instead of poster
 * bytes.
 */
package dev.calvelor.nzb720

import dev.calvelor.nzb720.features.library.ArrLibraryEntry

private class StateRetentionNoPoster {
    suspend operator fun invoke(entry: ArrLibraryEntry): ByteArray? = null
}
