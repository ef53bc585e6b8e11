/*
 * Picks which of two Arr products, Radarr or Sonarr, an add targets.
 */
package dev.calvelor.nzb720.service.discovery

enum class ArrAddProduct { RADARR, SONARR }
