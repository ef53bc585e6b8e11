package dev.calvelor.nzb720.service.indexer

/**
 * The downloaders a release can be dispatched to directly.
 */
enum class UsenetDispatchTargetKind { SABNZBD, NZBGET }
