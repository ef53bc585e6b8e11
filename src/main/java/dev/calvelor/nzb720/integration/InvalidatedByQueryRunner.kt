/*
 * Runs the given suspending query directly in the caller's coroutine, with no dispatcher switch.
 */
package dev.calvelor.nzb720.integration

import kotlinx.coroutines.CoroutineScope

private suspend fun <R> CoroutineScope.runInvalidatedQuery(
  query: suspend () -> R,
): R = query()
