package dev.calvelor.nzb720

/** Revalidates visible data on each periodic refresh tick. */
internal suspend fun revalidateOnTick(
    activity: MainActivity,
    @Suppress("UNUSED_PARAMETER") elapsedRealtime: Long,
) {
    // Suspends until the operational graph exists, so early ticks wait rather than skip.
    activity.awaitOperationalGraph().revalidateVisibleData()
}
