package dev.calvelor.nzb720.service.legacytv

/**
 * Wire API flavours spoken by legacy TV servers.
 */
enum class LegacyTvApi {
    /**
     * SickBeard has only a V1 API; SickRage can expose V1, V2 or both.
     */
    SICKBEARD_V1,
    SICKRAGE_V1,
    SICKRAGE_V2,
}
