/*
 * Names the two products, each paired with its canonical app name.
 */
package dev.calvelor.nzb720.service.arr

enum class ArrProduct(val canonicalAppName: String) {
    RADARR(canonicalAppName = "Radarr"),
    SONARR(canonicalAppName = "Sonarr"),
}
