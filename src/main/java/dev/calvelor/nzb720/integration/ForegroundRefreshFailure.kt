package dev.calvelor.nzb720.integration

/** Refresh failure whose message is safe to surface. */
class ForegroundRefreshFailure(val safeMessage: String) : IllegalStateException(safeMessage)
