package dev.calvelor.nzb720.core.ui

/** Startup gates: design selection, app unlock, then ready. */
enum class Nzb720StartupGate { REQUIRE_DESIGN, REQUIRE_APP_UNLOCK, READY }
