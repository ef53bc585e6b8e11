package dev.calvelor.nzb720.core.security

enum class VaultAccess {
    // Backed by a key that requires user authentication.
    FOREGROUND_AUTHENTICATED,
    // Non-authenticated background reads exist only for a dedicated polling copy.
    UNATTENDED_POLLING,

    // Not bound to user authentication; never used for polling copies.
    OPERATIONAL_SERVICE,
}
