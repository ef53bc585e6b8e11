/*
 * Lists the two roles a linked service can have: Radarr or Sonarr.
 */
package dev.calvelor.nzb720.service.bazarr

enum class BazarrLinkedServiceRole {
    RADARR,
    SONARR,
}
