package dev.calvelor.nzb720.features.automation

/** The network a scheduled sync waits for; UNMETERED_NETWORK keeps it off mobile data. */
enum class SyncNetworkRequirement {
    ANY_CONNECTED_NETWORK,
    UNMETERED_NETWORK,
}
