/*
 * Lists the two legacy TV products, SICKBEARD and SICKRAGE, as a closed choice.
 */
package dev.calvelor.nzb720.service.legacytv

enum class LegacyTvProduct { SICKBEARD, SICKRAGE }
