/*
 * Suspends every invocation until other code completes the shared deferred barrier.
 */
package dev.calvelor.nzb720

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

private class BarrierAwaitAction(private val barrier: CompletableDeferred<Unit>) {
    suspend operator fun invoke(scope: CoroutineScope) {
        barrier.await()
    }
}
