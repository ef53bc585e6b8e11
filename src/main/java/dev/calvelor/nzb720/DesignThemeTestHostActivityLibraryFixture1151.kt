package dev.calvelor.nzb720

import dev.calvelor.nzb720.features.library.ArrLibraryEntry

/**
 * Returns the same poster bytes for every entry.
 */
internal class DesignThemeTestHostActivityLibraryFixture1151(
    private val activity: DesignThemeTestHostActivity,
) {
    /**
     * The entry is ignored, so every row shows one image; a scenario without one fails the load.
     */
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER") entry: ArrLibraryEntry,
    ): ByteArray = checkNotNull(activity.loadFixturePoster()) { "This fixture has no poster" }
}
