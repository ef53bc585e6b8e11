package dev.calvelor.nzb720

/** Resolves the startup migration once the operational graph is available. */
internal suspend fun MainActivity.runStartupMigration(): StartupMigrationOutcome =
    awaitOperationalGraph().resolveStartupMigration()
