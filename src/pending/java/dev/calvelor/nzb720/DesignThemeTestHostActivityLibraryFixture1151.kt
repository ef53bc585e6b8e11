package dev.calvelor.nzb720

import dev.calvelor.nzb720.features.library.ArrLibraryEntry

/**
 * Returns the same poster bytes for every entry.
 */
internal class DesignThemeTestHostActivityLibraryFixture1151(
    private val activity: DesignThemeTestHostActivity,
) {
    /**
     * The entry is ignored, so every row shows one image.
     */
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER") entry: ArrLibraryEntry,
    ): ByteArray = activity.loadFixturePoster()
}
